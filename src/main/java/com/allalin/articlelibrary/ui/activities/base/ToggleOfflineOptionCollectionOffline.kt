/*
 * Runs the removal off the UI thread. It stops the collection's download jobs, deletes each item's
 * local folder and each offline image file, and writes the collection back with isOffline false.
 * onResult then refreshes either the whole collection screen, when this collection is the one
 * shown, or the menu and the pointing cell, and always reports false to the callback.
 */
package com.allalin.articlelibrary.ui.activities.base

import com.allalin.articlelibrary.data.callbacks.TWXCallbackWithResult
import com.allalin.articlelibrary.data.download.TWXDownloadManager
import com.allalin.articlelibrary.data.room.RoomCallback
import com.allalin.articlelibrary.data.room.TWXDatabase
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXProject
import java.io.File

/**
 * Removes the offline copy of [collection]: stops its download, deletes its items' content and
 * images and clears its offline flag. [contentItem] is the cell that pointed at it, if any.
 */
class ToggleOfflineOptionCollectionOffline(
    private val project: TWXProject,
    private val collection: TWXCollection,
    private val activity: TWXBaseCollectionActivity,
    private val contentItem: TWXContentItem?,
    private val callback: TWXCallbackWithResult<Boolean>
) : RoomCallback<Any> {

    override fun executeQuery(database: TWXDatabase): Any? {
        // The downloads are stopped before any file is deleted.
        TWXDownloadManager.getJobManager(activity)!!.stopDownloadingCollections(project, arrayOf(collection))
        // Items without a local folder skip the folder deletion but still have their images
        // deleted.
        database.itemDao()?.getAll(project.id, collection.id)?.forEach { item ->
            item.localFolder(activity)?.let { File(it).deleteRecursively() }
            // Each URL in imageLibrary maps to an offline image file under the project id, and
            // that file is deleted.
            item.imageLibrary?.values?.forEach { url ->
                TWXDownloadManager.offlineImageFile(activity, project.id, url).delete()
            }
        }
        // The stored row is re-read rather than the constructor's copy, and the change is written
        // back through insert.
        database.collectionsDao()?.getById(collection.id)?.let {
            it.isOffline = false
            database.collectionsDao()?.insert(it)
        }
        return null
    }

    override fun onResult(result: Any?) {
        // Only the collection shown on this screen triggers renewCollectionOffline.
        if (collection.id == activity.collection?.id) {
            activity.renewCollectionOffline(false)
        } else {
            activity.invalidateOptionsMenu()
            // Refreshes the cell so it shows the collection as no longer offline.
            if (contentItem != null) activity.reloadContentItem(contentItem)
        }
        // Always reports false once the removal is done.
        callback.callback(false)
    }
}
