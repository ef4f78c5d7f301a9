/*
 * Plans the download from all of the collection's items off the UI thread. onResult subscribes the
 * given subscriber and hands the plan to startOfflineDownload, which copies the zip, image and
 * total sizes into the activity, resets the downloaded size and adds the progress panel before
 * starting the collection's download job. The panel therefore exists before the first progress
 * update, and a missing plan starts nothing.
 */
package com.allalin.articlelibrary.ui.activities.base

import com.allalin.articlelibrary.data.download.TWXDownloadManager
import com.allalin.articlelibrary.data.download.TWXDownloadSubscribe
import com.allalin.articlelibrary.data.room.RoomCallback
import com.allalin.articlelibrary.data.room.TWXDatabase
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXProject

/**
 * Starts the offline copy of [collection]: the sizes go to the activity (for the progress panel),
 * then the panel is added and the download starts.
 */
class ToggleOfflineOptionCollectionOnline(
    private val project: TWXProject,
    private val collection: TWXCollection,
    private val activity: TWXBaseCollectionActivity,
    private val downloadId: String?,
    private val subscriber: TWXDownloadSubscribe.TWXDownloaderSubscriber
) : RoomCallback<TWXDownloadManager.OfflinePlan> {

    /**
     * A null item list from a missing DAO is passed to plan as it is.
     */
    override fun executeQuery(database: TWXDatabase): TWXDownloadManager.OfflinePlan? =
        TWXDownloadManager.plan(database.itemDao()?.getAll(project.id, collection.id))

    override fun onResult(result: Any?) {
        // Subscribing comes before the download starts.
        TWXDownloadSubscribe.subscribe(subscriber)
        startOfflineDownload(activity, project, collection, downloadId, result as? TWXDownloadManager.OfflinePlan)
    }
}

/** Shared by the online toggles: sizes into the activity, progress panel, download start. */
internal fun startOfflineDownload(
    activity: TWXBaseCollectionActivity,
    project: TWXProject,
    collection: TWXCollection,
    downloadId: String?,
    plan: TWXDownloadManager.OfflinePlan?
) {
    // A finishing activity or a missing plan stops here, before any activity state changes.
    if (activity.isFinishing || plan == null) return
    // The plan's maps are copied into new HashMaps.
    activity.offlineZipFiles = HashMap(plan.zips)
    activity.offlineImages = HashMap(plan.images)
    activity.totalSizeToDownload = plan.total
    // Progress restarts from 0 for every new download.
    activity.sizeDownloaded = 0
    // The panel is added before the job starts, and an existing panel with the same tag is kept.
    activity.setDownloadProgressFragmentFirstTime(project, collection, downloadId)
    TWXDownloadManager.getJobManager(activity)!!.startDownloadingCollections(project, arrayOf(collection))
}
