/*
 * Turns the HTTP result into an alert on the UI thread. With a null activity, nothing is shown.
 */
package com.allalin.articlelibrary.ui

import android.app.Activity
import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.data.retrofit.base.TWXRetroCallback

/**
 * Result of tp-register-test-device, shown to the user on the main thread.
 */
class RegisterTestDeviceRetroCallback(private val context: Activity?) : TWXRetroCallback<Any>() {

    override fun onResponse(code: Int, body: Any?) {
        // Any status outside 200..299, for example 404, goes to onFailure as the error "HTTP 404".
        if (code !in 200..299) return onFailure(Throwable("HTTP $code"))
        context?.runOnUiThread {
            TWXAlerter.showMessage(R.string.settings_register_test_device_title, R.string.settings_register_test_device_done, R.string.ok, context, null)
        }
    }

    override fun onFailure(t: Throwable?) {
        context?.runOnUiThread { TWXAlerter.showError(t?.message, context) }
    }
}
