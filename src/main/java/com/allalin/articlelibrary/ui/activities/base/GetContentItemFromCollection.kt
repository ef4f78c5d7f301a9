/*
 * Queries for the items whose target is this collection, takes the first non-null one and stores
 * it in the activity as both its content item and its clicked content item.
 */
package com.allalin.articlelibrary.ui.activities.base

import com.allalin.articlelibrary.data.room.RoomCallback
import com.allalin.articlelibrary.data.room.TWXDatabase
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXProject

/**
 * Finds the content item that opens the collection (its collection link) and makes it the
 * screen's content item.
 */
class GetContentItemFromCollection(
    private val project: TWXProject,
    private val collection: TWXCollection,
    private val activity: TWXBaseCollectionActivity
) : RoomCallback<TWXContentItem?> {

    /**
     * The DAO list may be null or contain nulls; either way the result is null when no real item
     * exists.
     */
    override fun executeQuery(database: TWXDatabase): TWXContentItem? =
        database.itemDao()!!.getByTargetCollectionId(project.id, collection.id)?.firstOrNull { it != null }

    override fun onResult(result: Any?) {
        // When no item was found, both activity fields keep their previous values.
        val item = result as? TWXContentItem ?: return
        activity.contentItem = item
        activity.clickedContentItem = item
    }
}
