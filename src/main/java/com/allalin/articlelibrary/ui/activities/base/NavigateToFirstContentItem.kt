/*
 * Picks the collection's item with the lowest sortOrder and opens it. Weblink items go to the
 * activity's web link handler, and all other items open in the content screen at page 0 with the
 * activity's launcher.
 */
package com.allalin.articlelibrary.ui.activities.base

import com.allalin.articlelibrary.data.room.RoomCallback
import com.allalin.articlelibrary.data.room.TWXDatabase
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.ui.TWXNavigator

/**
 * Opens the first content item (by sortOrder) of a collection that opens as "detail".
 */
class NavigateToFirstContentItem(
    private val project: TWXProject,
    private val collection: TWXCollection?,
    private val activity: TWXBaseCollectionActivity
) : RoomCallback<TWXContentItem?> {

    /**
     * The comparator puts nulls last, so a null result means the list was empty or held only
     * nulls. For sortOrders 2, 0 and 5, the item with 0 is chosen.
     */
    override fun executeQuery(database: TWXDatabase): TWXContentItem? =
        database.itemDao()!!.getAllFromCollectionId(project.id, collection?.id)
            .sortedWith(ReloadFragmentDataComparator()).firstOrNull()

    override fun onResult(result: Any?) {
        val item = result as? TWXContentItem ?: return
        // Weblink items do not open in the content item screen.
        if (item.contentType == "weblink") {
            activity.navigateToWebLink(item)
        } else {
            TWXNavigator.navigateToContentItem(item, collection, project, 0, activity, activity.launcher)
        }
    }
}
