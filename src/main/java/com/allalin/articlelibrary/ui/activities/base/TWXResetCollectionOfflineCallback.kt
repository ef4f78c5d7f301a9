/*
 * Ignores everything but the signal and rebuilds the options menu on the UI thread.
 */
package com.allalin.articlelibrary.ui.activities.base

import com.allalin.articlelibrary.data.callbacks.TWXCallback

/**
 * Rebuilds the menu once the offline flags were reset (the offline button follows them).
 */
class TWXResetCollectionOfflineCallback(private val activity: TWXBaseCollectionActivity) : TWXCallback {
    override fun callback() {
        activity.runOnUiThread { activity.invalidateOptionsMenu() }
    }
}
