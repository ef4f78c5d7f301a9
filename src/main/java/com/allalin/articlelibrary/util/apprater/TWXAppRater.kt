/*
 * Shows a two-button rating dialog; "Rate" sends the user to this app's store listing, trying the
 * store app first and the web page second.
 */
package com.allalin.articlelibrary.util.apprater

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.data.callbacks.TWXCallback

object TWXAppRater {
    /** Asks the user to rate the app; "Rate" opens the app's store page. [callback] runs when the dialog closes. */
    fun showRateDialog(activity: Activity, callback: TWXCallback? = null) {
        // The dismiss listener fires after either button and after a cancel, so the callback runs
        // however the dialog closes.
        AlertDialog.Builder(activity)
            .setTitle(R.string.rate_title)
            .setMessage(R.string.rate_message)
            .setPositiveButton(R.string.rate_button) { _, _ -> openStore(activity) }
            .setNegativeButton(R.string.rate_later, null)
            .setOnDismissListener { callback?.callback() }
            .show()
    }

    private fun openStore(activity: Activity) {
        val pkg = activity.packageName
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$pkg")))
        } catch (e: ActivityNotFoundException) {
            // Reached when no app handles market: links; if the web link also finds no handler,
            // the tap does nothing.
            try {
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$pkg")))
            } catch (e2: ActivityNotFoundException) {
            }
        }
    }
}
