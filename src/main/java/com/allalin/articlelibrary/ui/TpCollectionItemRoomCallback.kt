/*
 * Resolves a tp-collection link in two phases: executeQuery looks up the collection by name and,
 * if a name was given, the item inside it, storing both in fields; onResult ignores its argument
 * and reads those fields. If no collection matches, the uri is handed back through isNotUrl and
 * nothing else happens. Otherwise the current screen is asked to move when it already shows the
 * item or the collection. Failing that, a new screen is opened for the item or the collection, and
 * TWXUrlNavigator.finish closes the request.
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

/**
 * tp-collection://<collection>[/<item>[/<page>]]: looks up the collection (and item) by name, then
 * moves inside the current screen or opens the target.
 */
class TpCollectionItemRoomCallback(private val collectionName: String,
                                   private val project: TWXProject,
                                   private val contentItemName: String?,
                                   private val urlCallback: TWXUrlNavigator.UrlCallback?,
                                   private val uri: Uri,
                                   private val tpCollectionCallback: TWXUrlNavigator.TpCollectionCallback?,
                                   private val currentContentItemId: String?,
                                   private val pageIndex: Int,
                                   private val currentCollection: TWXCollection?,
                                   extern: Boolean,
                                   private val activity: Activity?,
                                   private val launcher: ActivityResultLauncher<Intent>) : RoomCallback<Any?> {

    /**
     * Set by executeQuery and read by onResult; it stays null when no collection has that name.
     */
    private var collection: TWXCollection? = null
    /**
     * Stays null when no item name was given, no collection was found or no item matched.
     */
    private var item: TWXContentItem? = null

    override fun executeQuery(database: TWXDatabase): Any? {
        // When this is null the item search below is skipped, so an item name alone never
        // resolves. The search is scoped by the collection's projectId and id, compares names
        // ignoring case and takes the first match.
        collection = database.collectionsDao()!!.find(collectionName)
        // by name inside that collection: another collection may have an item of the same name
        item = contentItemName?.let { name -> collection?.let { c -> database.itemDao()!!.getAllFromCollectionId(c.projectId, c.id).firstOrNull { it?.name.equals(name, true) } } }
        // The results travel through the fields, not through the return value.
        return null
    }

    override fun onResult(result: Any?) {
        val target = collection
        // An unknown collection reports the uri as not handled and returns before finish is
        // called.
        if (target == null) {
            urlCallback?.isNotUrl(uri)
            return
        }
        val callback = tpCollectionCallback
        when {
            // The checks run in order. A link to the item already open only changes the page, for
            // example onUrlLoadIsSameContentItem(2) for page index 2.
            callback != null && item != null && item!!.id == currentContentItemId -> callback.onUrlLoadIsSameContentItem(pageIndex)
            // Same collection but another item, or no item: the open screen switches within
            // itself, and the item passed may be null.
            callback != null && target.id == currentCollection?.id -> callback.onUrlLoadIsSameCollection(item, pageIndex)
            // Without an activity nothing is opened, but finish below still runs.
            activity == null -> {}
            // Opens the item at pageIndex; with no item, the collection screen is opened instead.
            item != null -> TWXNavigator.navigateToContentItem(item, target, project, pageIndex, activity, launcher)
            else -> TWXNavigator.navigateToViewControllerForCollection(target, null, project, activity, true, pageIndex, launcher)
        }
        // Reached on every path once a collection was found.
        TWXUrlNavigator.finish(urlCallback)
    }
}
