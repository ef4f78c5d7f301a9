/*
 * Resolves a page link in two phases: executeQuery finds the item named by the uri host and that
 * item's own collection, storing both in fields for onResult. An unknown item hands the uri back
 * through isNotUrl. A known item either moves the current screen, when it shows the same item or
 * collection, or opens the item in a new screen. The page index comes from the first path segment.
 */
package com.allalin.articlelibrary.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.result.ActivityResultLauncher
import com.allalin.articlelibrary.data.room.RoomCallback
import com.allalin.articlelibrary.data.room.TWXDatabase
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXProject
import java.util.Locale

/**
 * tp-pagelink://<item>/<page> and navto://<item>/<page> (page 1-based, default 1): jumps to that
 * item and page.
 */
class TpPageLinkRoomCallback(private val currentContentItemId: String?,
                             private val project: TWXProject,
                             private val collection: TWXCollection?,
                             private val uri: Uri,
                             currentPagePosition: Int,
                             private val activity: Activity?,
                             private val tpCollectionCallback: TWXUrlNavigator.TpCollectionCallback?,
                             private val launcher: ActivityResultLauncher<Intent>,
                             private val urlCallback: TWXUrlNavigator.UrlCallback?) : RoomCallback<Any?> {

    /**
     * Converts the 1-based page to a 0-based index. "/3" gives 3 - 1 = 2. A missing or non-numeric
     * segment gives 1 - 1 = 0, and "/0" gives -1, which is raised to 0.
     */
    private val page = ((uri.pathSegments.firstOrNull()?.toIntOrNull() ?: 1) - 1).coerceAtLeast(0)
    private var item: TWXContentItem? = null
    private var itemCollection: TWXCollection? = null

    override fun executeQuery(database: TWXDatabase): Any? {
        // The host is lowercased with the default locale before the lookup; a uri without a host
        // leaves item null.
        item = uri.host?.let { database.itemDao()!!.findByName(it.lowercase(Locale.getDefault())) }
        // Loads the item's own collection so the new screen opens in that collection rather than
        // the current one.
        itemCollection = item?.collectionId?.let { database.collectionsDao()!!.getById(it) }
        return null
    }

    override fun onResult(result: Any?) {
        val target = item
        // An unknown item reports the uri as not handled and returns before finish is called.
        if (target == null) {
            urlCallback?.isNotUrl(uri)
            return
        }
        val callback = tpCollectionCallback
        when {
            // The item already open only moves to the page.
            callback != null && target.id == currentContentItemId -> callback.onUrlLoadIsSameContentItem(page)
            // This needs both a callback and a current collection, and the item must belong to
            // that collection.
            callback != null && collection != null && target.collectionId == collection.id -> callback.onUrlLoadIsSameCollection(target, page)
            // Falls back to the current collection when the item's collection was not found;
            // without an activity no branch runs, but finish still does.
            activity != null -> TWXNavigator.navigateToContentItem(target, itemCollection ?: collection, project, page, activity, launcher)
        }
        TWXUrlNavigator.finish(urlCallback)
    }
}
