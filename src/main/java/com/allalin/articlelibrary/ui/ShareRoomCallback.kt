/*
 * executeQuery reads the item by itemId and then its collection, and keeps the item in loadedItem.
 * onResult needs the item, the collection, the project and the activity to open the share sheet.
 */
package com.allalin.articlelibrary.ui

import android.app.Activity
import android.net.Uri
import com.allalin.articlelibrary.data.room.RoomCallback
import com.allalin.articlelibrary.data.room.TWXDatabase
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXProject

/**
 * tp-share://: loads the current item (into [loadedItem]) and its collection, then opens the share
 * sheet.
 */
class ShareRoomCallback(private val itemId: String?,
                        private val project: TWXProject?,
                        private val activity: Activity?,
                        private val urlCallback: TWXUrlNavigator.UrlCallback?) : RoomCallback<TWXCollection?> {

    private var loadedItem: TWXContentItem? = null

    override fun executeQuery(database: TWXDatabase): TWXCollection? {
        // loadedItem is written here and read in onResult, so one instance serves one query at a
        // time.
        loadedItem = itemId?.let { database.itemDao()!!.getById(it) }
        return loadedItem?.collectionId?.let { database.collectionsDao()!!.getById(it) }
    }

    override fun onResult(result: Any?) {
        val item = loadedItem
        if (item == null || result !is TWXCollection || project == null || activity == null) {
            urlCallback?.isNotUrl(Uri.parse("tp-share://"))
            return
        }
        TWXNavigator.navigateToShare(project, result, item, activity)
        TWXUrlNavigator.finish(urlCallback)
    }
}
