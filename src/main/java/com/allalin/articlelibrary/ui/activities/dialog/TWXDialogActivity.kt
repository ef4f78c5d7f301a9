/*
 * One activity whose only view is a FrameLayout with id dialog_container, into which each dialog
 * screen is placed as a TWXBaseFragment. onCreate places the first fragment, switchTo replaces it
 * and records the change on the back stack, and back or up presses go to the current fragment
 * before the default handling. Below the class are the builder extensions the fragments share: a
 * scrolling column with text rows and buttons, a finish-with-result helper, and purchase
 * restoring.
 */
package com.allalin.articlelibrary.ui.activities.dialog

import android.app.Activity
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.data.purchase.TWXRestorePurchaseRepo
import com.allalin.articlelibrary.kits.TWXActivityKit
import com.allalin.articlelibrary.ui.RestorePurchaseCallbackCompletion
import com.allalin.articlelibrary.ui.TWXUrlNavigator
import com.allalin.articlelibrary.ui.activities.dialog.fragment.TWXBaseFragment
import com.allalin.articlelibrary.ui.activities.dialog.fragment.TWXDownloadsFragment
import com.allalin.articlelibrary.ui.activities.dialog.fragment.TWXLibraryFragment
import com.allalin.articlelibrary.ui.activities.dialog.fragment.TWXPaywallFragment
import com.allalin.articlelibrary.ui.activities.dialog.fragment.TWXReportProblemFragment
import com.allalin.articlelibrary.ui.activities.dialog.fragment.TWXSettingsFragment
import com.allalin.articlelibrary.ui.activities.dialog.fragment.TWXSignInFragment
import com.allalin.articlelibrary.ui.viewmodel.TWXFragmentSwitcher

/**
 * Hosts the dialog screens (paywall, sign-in, settings, report a problem, downloads, library),
 * chosen by the extra "screen"; all extras are handed to the fragment as its arguments.
 */
class TWXDialogActivity : AppCompatActivity(), TWXFragmentSwitcher {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The container is built in code; every replace() targets its id, and the fragment manager
        // needs that id to restore the fragment after recreation.
        setContentView(FrameLayout(this).apply { id = R.id.dialog_container })
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // After recreation the fragment manager has already restored the fragment and back stack,
        // so adding one again would place a duplicate.
        if (savedInstanceState != null) return
        // A missing or unknown "screen" extra finishes the activity without showing anything;
        // return finish() also leaves onCreate.
        val fragment: TWXBaseFragment = when (intent.getStringExtra("screen")) {
            "paywall" -> TWXPaywallFragment()
            "signin" -> TWXSignInFragment()
            "settings" -> TWXSettingsFragment()
            "report" -> TWXReportProblemFragment()
            "downloads" -> TWXDownloadsFragment()
            "library" -> TWXLibraryFragment()
            else -> return finish()
        }
        // Every extra, including "screen", becomes the fragment's arguments; with no extras an
        // empty Bundle is used, so the arguments are never null.
        fragment.arguments = intent.extras ?: Bundle()
        supportFragmentManager.beginTransaction().replace(R.id.dialog_container, fragment).commit()
    }

    override fun switchTo(fragment: TWXBaseFragment) {
        // A fragment that brings its own arguments keeps them; others get this activity's extras.
        if (fragment.arguments == null) fragment.arguments = intent.extras ?: Bundle()
        // Being on the back stack lets back return to the previous screen instead of closing the
        // activity.
        supportFragmentManager.beginTransaction().replace(R.id.dialog_container, fragment).addToBackStack(null).commit()
    }

    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        val current = supportFragmentManager.findFragmentById(R.id.dialog_container) as? TWXBaseFragment
        // A fragment returning true consumes the press. If it returns false, or the fragment is
        // not a TWXBaseFragment, the default runs, which pops the back stack or finishes.
        if (current?.onBackPressed() != true) super.onBackPressed()
    }

    /**
     * Up is routed through onBackPressed, so a fragment's own back handling also applies to the
     * toolbar arrow.
     */
    override fun onSupportNavigateUp(): Boolean {
        @Suppress("DEPRECATION")
        onBackPressed()
        return true
    }
}

// Small view builders and shared actions of the dialog fragments.

/** Returns RESULT_OK with [message] (and REQUEST_CODE [requestCode] when given) and closes the screen. */
internal fun Activity.finishWith(requestCode: Int?, message: Int) =
    TWXActivityKit.finishWithMessage(message, this, null, null, requestCode)

/**
 * Rows default to 16sp.
 */
internal fun LinearLayout.text(value: CharSequence?, sizeSp: Float = 16f): TextView =
    TextView(context).also {
        it.text = value
        it.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp)
        // The vertical padding of 8 is in raw pixels, not dp.
        it.setPadding(0, 8, 0, 8)
        // A null or empty value still adds the view, but GONE, so it takes no space and can be
        // shown later by setting text and visibility.
        if (value.isNullOrEmpty()) it.visibility = View.GONE
        addView(it)
    }

/**
 * The label is a string resource; the button is added to this column before it is returned.
 */
internal fun LinearLayout.button(@StringRes label: Int, onClick: () -> Unit): Button =
    Button(context).also {
        it.setText(label)
        it.setOnClickListener { onClick() }
        addView(it)
    }

/** A padded vertical column inside a ScrollView; returns the column (its parent is the view to show). */
internal fun TWXBaseFragment.column(): LinearLayout {
    val ctx = requireContext()
    // 16dp converted to pixels; for example, density 2.0 gives 32 px on each side.
    val pad = (16 * ctx.resources.displayMetrics.density).toInt()
    val col = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; setPadding(pad, pad, pad, pad) }
    // The ScrollView is not kept; callers reach it through col.parent and return it as the
    // fragment's view.
    ScrollView(ctx).addView(col)
    return col
}

/** Restores Play purchases; [onRestored] runs when something was restored, otherwise a message is shown. */
internal fun TWXBaseFragment.restorePurchases(onRestored: () -> Unit) {
    val activity = requireActivity()
    // Without a project nothing is started, and onRestored never runs.
    val project = project ?: return
    TWXRestorePurchaseRepo(RestorePurchaseCallbackCompletion(activity, project, object : TWXUrlNavigator.FullReloadCallback {
        // onRestored is called through the full-reload hook of RestorePurchaseCallbackCompletion.
        override fun onFullReload() = onRestored()
    }), project, activity).start()
}
