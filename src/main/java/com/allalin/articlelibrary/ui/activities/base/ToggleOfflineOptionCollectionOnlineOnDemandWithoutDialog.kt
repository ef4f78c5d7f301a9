/*
 * Re-reads the collection by id on the database side. On the result, it decides from that fresh
 * copy whether to raise the class-wide on-demand flag before calling back true.
 */
package com.allalin.articlelibrary.ui.activities.base

import com.allalin.articlelibrary.data.callbacks.TWXCallbackWithResult
import com.allalin.articlelibrary.data.room.RoomCallback
import com.allalin.articlelibrary.data.room.TWXDatabase
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXProject

/**
 * Download icon of a cell: [collection] opens on demand, i.e. its screen downloads it first
 * (callback true with [TWXBaseCollectionActivity.isOnDemand] set). A collection that is gone or
 * became offline meanwhile just opens.
 */
class ToggleOfflineOptionCollectionOnlineOnDemandWithoutDialog(
    private val project: TWXProject?,
    private val collection: TWXCollection,
    private val callback: TWXCallbackWithResult<Boolean>,
    private val activity: TWXBaseCollectionActivity
) : RoomCallback<TWXCollection> {

    /**
     * A fresh read instead of the passed collection, so an offline state or a deletion made since
     * the list was drawn is seen.
     */
    override fun executeQuery(database: TWXDatabase): TWXCollection? = database.collectionsDao()?.getById(collection.id)

    override fun onResult(result: Any?) {
        // While the activity is finishing, the callback is skipped entirely.
        if (activity.isFinishing) return
        val current = result as? TWXCollection
        // The flag needs four things: the row still exists, it is still not offline, it is not
        // root, and a project is known.
        if (current != null && !current.isOffline && !current.isRoot && project != null) {
            TWXBaseCollectionActivity.isOnDemand = true
        }
        // Always true here, so the caller always goes on to open the collection.
        callback.callback(true)
    }
}
