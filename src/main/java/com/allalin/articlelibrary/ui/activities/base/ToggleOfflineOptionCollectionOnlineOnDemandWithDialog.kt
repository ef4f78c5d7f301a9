/*
 * Computes the download size of a collection on the database side, then shows an OK/Cancel alert
 * with that size. Both buttons end in callback(true). The only difference is whether the
 * class-wide on-demand flag on TWXBaseCollectionActivity is raised before the caller opens the
 * collection.
 */
package com.allalin.articlelibrary.ui.activities.base

import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.data.callbacks.TWXCallbackCompletion
import com.allalin.articlelibrary.data.callbacks.TWXCallbackWithResult
import com.allalin.articlelibrary.data.download.TWXDownloadManager
import com.allalin.articlelibrary.data.room.RoomCallback
import com.allalin.articlelibrary.data.room.TWXDatabase
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.kits.TWXDiskUsageKit
import com.allalin.articlelibrary.ui.TWXAlerter

/**
 * Asks whether [collection] should be downloaded for offline reading (with its size). Download:
 * the collection opens on demand, i.e. its screen downloads it first (callback true with
 * [TWXBaseCollectionActivity.isOnDemand] set). Just open: callback true without downloading.
 */
class ToggleOfflineOptionCollectionOnlineOnDemandWithDialog(
    private val project: TWXProject?,
    private val collection: TWXCollection,
    private val activity: TWXBaseCollectionActivity,
    private val callback: TWXCallbackWithResult<Boolean>
) : RoomCallback<Long> {

    /**
     * The project id falls back to the collection's projectId and then to an empty string, so the
     * query runs even without a project. total is the size that is shown in the message.
     */
    override fun executeQuery(database: TWXDatabase): Long? =
        TWXDownloadManager.plan(database.itemDao()?.getAll(project?.id ?: collection.projectId ?: "", collection.id)).total

    override fun onResult(result: Any?) {
        // A finishing activity gets no alert, and the callback never fires.
        if (activity.isFinishing) return
        // A null or non-Long result is shown as size 0.
        val message = activity.getString(
            R.string.offline_on_demand_message, collection.title ?: "",
            TWXDiskUsageKit.readableFileSize(result as? Long ?: 0L)
        )
        TWXAlerter.showOkCancel(
            activity.getString(R.string.offline_on_demand_title), message, activity,
            activity.getString(R.string.offline_on_demand_download), activity.getString(R.string.offline_on_demand_open),
            object : TWXCallbackCompletion {
                override fun complete(error: String?) {
                    // Only the exact string "OK" raises the flag; any other value leaves it as it
                    // was. The flag lives on the class, not on this activity instance.
                    if (error == "OK") TWXBaseCollectionActivity.isOnDemand = true
                    callback.callback(true)
                }
            })
    }
}
