/*
 * Maps the restore result to an action: null means success and triggers the full reload, the
 * NO_PURCHASES marker shows a message, and any other string shows an error alert.
 */
package com.allalin.articlelibrary.ui

import android.app.Activity
import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.data.callbacks.TWXCallbackCompletion
import com.allalin.articlelibrary.data.purchase.TWXRestorePurchaseRepo
import com.allalin.articlelibrary.data.room.models.TWXProject

/**
 * End of tp-restore-purchases: a restore triggers the full reload, "nothing restored" and errors
 * are shown to the user. Runs on the main thread.
 */
class RestorePurchaseCallbackCompletion(private val context: Activity?,
                                        project: TWXProject?,
                                        private val fullReloadCallback: TWXUrlNavigator.FullReloadCallback?) : TWXCallbackCompletion {

    override fun complete(error: String?) {
        val done = Runnable {
            when {
                error == null -> fullReloadCallback?.onFullReload()
                // Without an activity no alert can be shown, but a success still reloads, because
                // that branch is checked first.
                context == null -> {}
                error == TWXRestorePurchaseRepo.NO_PURCHASES ->
                    TWXAlerter.showMessage(R.string.restore_previous_purchases, R.string.no_previous_purchases, R.string.ok, context, null)
                else -> TWXAlerter.showError(error, context)
            }
        }
        // With no activity, the Runnable runs on the calling thread instead.
        context?.runOnUiThread(done) ?: done.run()
    }
}
