package com.allalin.articlelibrary.ui.activities.collection.search

import com.allalin.articlelibrary.data.room.RoomCallback
import com.allalin.articlelibrary.data.room.TWXDatabase
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.ui.TWXNavigator
import com.allalin.articlelibrary.ui.TWXUrlNavigator

/**
 * Opens a tapped search result: loads its collection, then follows a web link or opens the item.
 */
class OnContentItemClickedCallback(
    private val item: TWXContentItem?,
    private val activity: TWXSearchActivity
) : RoomCallback<TWXCollection?> {

    override fun executeQuery(database: TWXDatabase): TWXCollection? =
        item?.let { database.collectionsDao()!!.getById(it.collectionId) }

    override fun onResult(result: Any?) {
        val item = item ?: return
        val project = activity.project ?: return
        val collection = result as? TWXCollection
        if (item.contentType == "weblink") {
            val url = item.contentData ?: return
            TWXUrlNavigator(url, activity, activity.launcher, project, collection, item).start()
        } else {
            TWXNavigator.navigateToContentItem(item, collection, project, 0, activity, activity.launcher)
        }
    }
}
