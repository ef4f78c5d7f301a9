/*
 * Loads the collection that the cell's item targets and, in onResult, picks an action. Without a
 * collection or project, or while the activity is finishing, the callback gets true. An offline
 * collection has its copy removed, and otherwise toggleOnline runs, which asks through a dialog
 * here and can be overridden by subclasses.
 */
package com.allalin.articlelibrary.ui.activities.base

import com.allalin.articlelibrary.data.callbacks.TWXCallbackWithResult
import com.allalin.articlelibrary.data.room.RoomCallback
import com.allalin.articlelibrary.data.room.TWXDatabase
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXContentItem

/**
 * Long press on a cell: toggles the offline copy of the collection the cell opens. No target
 * collection: callback true (handled as a tap). Offline: the copy is removed. Otherwise the user
 * is asked whether to download it.
 */
open class ToggleLongPressOfflineCollectionOption(
    protected val item: TWXContentItem,
    protected val activity: TWXBaseCollectionActivity,
    protected val callback: TWXCallbackWithResult<Boolean>
) : RoomCallback<TWXCollection> {

    /**
     * An item without targetCollectionId returns null without querying.
     */
    override fun executeQuery(database: TWXDatabase): TWXCollection? =
        item.targetCollectionId?.let { database.collectionsDao()?.getById(it) }

    override fun onResult(result: Any?) {
        val collection = result as? TWXCollection
        val project = activity.project
        when {
            // A missing project or a finishing activity is reported the same way as a missing
            // target.
            collection == null || project == null || activity.isFinishing -> callback.callback(true)
            // The cell's item is passed along so the activity can refresh that cell afterwards.
            collection.isOffline -> activity.toggleOfflineOptionCollectionOffline(project, collection, item, callback)
            else -> toggleOnline(collection)
        }
    }

    /**
     * The one hook subclasses override; the dialog variant receives the callback to report the
     * outcome.
     */
    protected open fun toggleOnline(collection: TWXCollection) =
        activity.toggleOfflineOptionCollectionOnlineOnDemandWithDialog(activity.project, collection, callback)
}
