/*
 * Builds an offline plan from the items stored for this collection, then starts an in-place
 * download on the hosting collection activity. The query runs first on the database side, and
 * onResult acts on its result. The activity is flagged and subscribed to download events before
 * startOfflineDownload receives the plan and the activity's downloadId.
 */
package com.allalin.articlelibrary.ui.activities.base

import com.allalin.articlelibrary.data.callbacks.TWXCallbackWithResult
import com.allalin.articlelibrary.data.download.TWXDownloadManager
import com.allalin.articlelibrary.data.download.TWXDownloadSubscribe
import com.allalin.articlelibrary.data.room.RoomCallback
import com.allalin.articlelibrary.data.room.TWXDatabase
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXProject

/**
 * Menu 5 on a collection that is not offline: downloads the shown collection in place (its
 * progress panel covers the list); the callback gets false.
 */
class ToggleOfflineOptionCollectionOnlineIconOnDemand(
    private val project: TWXProject,
    private val collection: TWXCollection,
    private val activity: TWXBaseCollectionActivity,
    private val callback: TWXCallbackWithResult<Boolean>
) : RoomCallback<TWXDownloadManager.OfflinePlan> {

    /**
     * When itemDao() returns null, plan() is handed a null list.
     */
    override fun executeQuery(database: TWXDatabase): TWXDownloadManager.OfflinePlan? =
        TWXDownloadManager.plan(database.itemDao()?.getAll(project.id, collection.id))

    override fun onResult(result: Any?) {
        // A root collection never starts a download, but the callback below still runs.
        if (!collection.isRoot) {
            activity.isIconDownloadOnDemand = true
            TWXDownloadSubscribe.subscribe(activity)
            // The result is cast softly, so any result that is not a plan reaches
            // startOfflineDownload as null.
            startOfflineDownload(activity, project, collection, activity.downloadId, result as? TWXDownloadManager.OfflinePlan)
        }
        // The callback gets false even when a download started, because the download happens on
        // the screen already shown.
        callback.callback(false)
    }
}
