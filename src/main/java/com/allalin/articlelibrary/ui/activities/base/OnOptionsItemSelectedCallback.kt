/*
 * Ignores the Boolean result; on the UI thread it re-enables the menu item and rebuilds the
 * options menu.
 */
package com.allalin.articlelibrary.ui.activities.base

import android.view.MenuItem
import com.allalin.articlelibrary.data.callbacks.TWXCallbackWithResult

/**
 * After the offline toggle of menu item 5, rebuilds the menu so the item shows the new state.
 */
class OnOptionsItemSelectedCallback(
    private val menuItem: MenuItem,
    private val activity: TWXBaseCollectionActivity
) : TWXCallbackWithResult<Boolean> {
    override fun callback(result: Boolean) {
        activity.runOnUiThread {
            // The item is enabled again here whatever the toggle's outcome was.
            menuItem.isEnabled = true
            activity.invalidateOptionsMenu()
        }
    }
}
