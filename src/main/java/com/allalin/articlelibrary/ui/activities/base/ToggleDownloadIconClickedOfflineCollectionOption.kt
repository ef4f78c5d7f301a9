/*
 * Reuses the whole long-press flow and changes only the online case: a collection that is not
 * offline starts downloading through the without-dialog variant instead of asking first.
 */
package com.allalin.articlelibrary.ui.activities.base

import com.allalin.articlelibrary.data.callbacks.TWXCallbackWithResult
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXContentItem

/**
 * Download icon of a cell: as the long press, but downloads without asking.
 */
class ToggleDownloadIconClickedOfflineCollectionOption(
    item: TWXContentItem,
    activity: TWXBaseCollectionActivity,
    callback: TWXCallbackWithResult<Boolean>
) : ToggleLongPressOfflineCollectionOption(item, activity, callback) {

    /**
     * The no-target and already-offline cases are inherited unchanged.
     */
    override fun toggleOnline(collection: TWXCollection) =
        activity.toggleOfflineOptionCollectionOnlineOnDemandWithoutDialog(activity.project, collection, callback)
}
