/*
 * Builds username and password fields, a hidden red error line and a sign-in button. The button
 * packs both fields into a tp-entitlements-signin URI and passes it to LoginCalls.signIn. The
 * button stays disabled while the call runs. The callback then either finishes the activity or
 * re-enables the button and shows the error.
 */
package com.allalin.articlelibrary.ui.activities.dialog.fragment

import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.data.retrofit.base.TWXRetroCallback
import com.allalin.articlelibrary.data.retrofit.calls.LoginCalls
import com.allalin.articlelibrary.ui.activities.dialog.button
import com.allalin.articlelibrary.ui.activities.dialog.column
import com.allalin.articlelibrary.ui.activities.dialog.finishWith
import com.allalin.articlelibrary.ui.activities.dialog.text

/** Entitlement sign-in form; success returns REQUEST_CODE 8 with MESSAGE 1, a failure shows the server's text. */
class TWXSignInFragment : TWXBaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)
        requireActivity().setTitle(R.string.sign_in)
        val col = column()
        val username = EditText(requireContext()).apply { setHint(R.string.username); inputType = InputType.TYPE_CLASS_TEXT }
        val password = EditText(requireContext()).apply {
            setHint(R.string.password)
            // The password variation masks the typed characters.
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        col.addView(username)
        col.addView(password)
        // Starts GONE because text(null) hides empty text; a failure makes it visible.
        val error = col.text(null).apply { setTextColor(Color.RED) }
        // lateinit lets the click lambda refer to its own button, which exists only once button()
        // returns.
        lateinit var signIn: View
        signIn = col.button(R.string.sign_in) {
            val project = project ?: return@button
            // Disabled so a second tap cannot send another request while this one runs.
            signIn.isEnabled = false
            error.visibility = View.GONE
            // Uri.Builder encodes the credentials as query parameters; for example, a space in the
            // password becomes %20.
            val uri = Uri.Builder().scheme("tp-entitlements-signin").authority("signin")
                .appendQueryParameter("username", username.text.toString())
                .appendQueryParameter("password", password.text.toString()).build()
            LoginCalls.signIn(requireContext(), project, collection, uri, object : TWXRetroCallback<Any>() {
                override fun onResponse(code: Int, body: Any?) {
                    // Finishes with REQUEST_CODE 8 and MESSAGE 1 on the UI thread; activity? drops
                    // this after detach.
                    activity?.runOnUiThread { activity?.finishWith(8, 1) }
                }

                override fun onFailure(t: Throwable?) {
                    activity?.runOnUiThread {
                        signIn.isEnabled = true
                        // A failure without a message shows the generic error title.
                        error.text = t?.message ?: getString(R.string.error_alert_title)
                        error.visibility = View.VISIBLE
                    }
                }
            })
        }
        return col.parent as View
    }
}
