/*
 * Looks up the collection of a tapped search item away from the main thread. It then hands the
 * item, that collection and the search activity's project to TWXNavigator, together with the
 * activity's launcher.
 */
package com.allalin.articlelibrary.ui.activities.collection.search

import com.allalin.articlelibrary.data.room.RoomCallback
import com.allalin.articlelibrary.data.room.TWXDatabase
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.ui.TWXNavigator

/**
 * Opens a tapped search result: loads its collection, then follows a web link or opens the item.
 */
class OnContentItemClickedCallback(
    private val item: TWXContentItem?,
    private val activity: TWXSearchActivity
) : RoomCallback<TWXCollection?> {

    /**
     * A null item skips the query and yields null; the !! throws if collectionsDao() returns null.
     */
    override fun executeQuery(database: TWXDatabase): TWXCollection? =
        item?.let { database.collectionsDao()!!.getById(it.collectionId) }

    override fun onResult(result: Any?) {
        // Nothing opens without an item or without the activity's project; a collection that was
        // not found is passed on as null.
        val item = item ?: return
        val project = activity.project ?: return
        TWXNavigator.navigateToContentItem(item, result as? TWXCollection, project, 0, activity, activity.launcher)
    }
}
