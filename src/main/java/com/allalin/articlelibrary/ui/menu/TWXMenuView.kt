/*
 * A RecyclerView that shows the project's hamburger menu through a TWXCollectionAdapter.
 * configureMenuView reuses or creates the adapter, points it at a MenuListener, and loads the menu
 * collection and its items on a database task. The result either fills the adapter or is reported
 * as an empty, loaded list. MenuListener passes every adapter event through to the caller's
 * listener except clicks on action links, which it routes to the host activity.
 */
package com.allalin.articlelibrary.ui.menu

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.allalin.articlelibrary.data.room.RoomCallback
import com.allalin.articlelibrary.data.room.TWXDatabase
import com.allalin.articlelibrary.data.room.TWXDatabaseHelper
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.data.room.models.relation.TWXContentItemWithRelation
import com.allalin.articlelibrary.ui.activities.collection.browse.TWXBrowseCollectionActivity
import com.allalin.articlelibrary.ui.activities.collection.search.TWXSearchActivity
import com.allalin.articlelibrary.ui.activities.detail.TWXDetailCollectionActivity
import com.allalin.articlelibrary.ui.collection.TWXCollectionAdapter
import com.allalin.articlelibrary.ui.collection.base.adapter.TWXBaseCollectionAdapter.CollectionAdapterListener
import com.allalin.pageslibrary.models.interfaces.TWXWebViewListener

/**
 * The hamburger menu: the items of the project's hamburger-menu collection, one per row in their
 * own cell styles. Sizes are reported with the tag "menu". A web link `tp-settings://`,
 * `tp-debug://` or `tp-reload://` runs the host screen's launchAction; every other tap goes to the
 * listener's onContentItemClicked.
 */
class TWXMenuView(
    private val activity: AppCompatActivity,
    private val launcher: ActivityResultLauncher<Intent>,
    tag: String,
    private val project: TWXProject,
    private val webViewListener: TWXWebViewListener
) : RecyclerView(activity) {

    init {
        layoutManager = LinearLayoutManager(activity)
        setBackgroundColor(Color.WHITE)
    }

    fun configureMenuView(activity: AppCompatActivity, project: TWXProject?, listener: CollectionAdapterListener) {
        // A null project means the one given to the constructor.
        val p = project ?: this.project
        val menuListener = MenuListener(activity, listener)
        // The existing adapter is kept only for the same project; otherwise a new one replaces it.
        val menuAdapter = (adapter as? TWXCollectionAdapter)?.takeIf { it.projectId == p.id }
            ?: TWXCollectionAdapter(TAG, p, activity, menuListener, webViewListener, launcher).also { adapter = it }
        // Needed for a reused adapter too, so clicks reach the listener passed to this call.
        menuAdapter.changeListener(menuListener)
        // Before layout the width is 0, so the project's menu width in dp is used: 280 at density
        // 2 gives 560 px.
        menuAdapter.columnWidth = if (width > 0) width else (p.hamburgerMenuWidth * resources.displayMetrics.density).toInt()
        TWXDatabaseHelper.executeTask(activity, object : RoomCallback<Pair<TWXCollection, List<TWXContentItemWithRelation>>> {
            override fun executeQuery(database: TWXDatabase): Pair<TWXCollection, List<TWXContentItemWithRelation>>? {
                val menu = database.collectionsDao()!!.getHamburgerMenuCollection(p.id) ?: return null
                return menu to database.browseDao().getItems(menu.id)
            }

            override fun onResult(result: Any?) {
                @Suppress("UNCHECKED_CAST")
                val menu = result as? Pair<TWXCollection, List<TWXContentItemWithRelation>>
                // With no hamburger-menu collection, the menu is reported as 0 rows, already
                // loaded.
                if (menu == null) menuListener.onNewSize(0, true, TAG)
                else menuAdapter.load(menu.first, Color.WHITE, menu.second, false)
            }
        })
    }

    fun refresh() {
        (adapter as? TWXCollectionAdapter)?.refresh()
    }

    /** The list is hidden while it has no rows. */
    fun onSizeResize(count: Int, listLoaded: Boolean) {
        // While the list is still loading it stays visible even at 0 rows; INVISIBLE keeps its
        // space in the layout.
        visibility = if (count > 0 || !listLoaded) View.VISIBLE else View.INVISIBLE
    }

    private class MenuListener(
        private val activity: AppCompatActivity,
        private val listener: CollectionAdapterListener
    ) : CollectionAdapterListener by listener {

        override fun onContentItemClicked(item: TWXContentItem?) {
            val action = if (item?.contentType == "weblink") Uri.parse(item.contentData ?: "").scheme?.lowercase() else null
            val type = ACTIONS[action]
            when {
                // Links without an action, and action links in any other host activity, are
                // handled as ordinary clicks.
                type == null -> listener.onContentItemClicked(item)
                activity is TWXBrowseCollectionActivity -> activity.launchAction(type)
                activity is TWXSearchActivity -> activity.launchAction(type)
                activity is TWXDetailCollectionActivity -> activity.launchAction(type)
                else -> listener.onContentItemClicked(item)
            }
        }
    }

    private companion object {
        const val TAG = "menu"
        /**
         * Maps a link scheme to the action name that launchAction receives.
         */
        val ACTIONS = mapOf("tp-settings" to "settings", "tp-debug" to "debug", "tp-reload" to "reload")
    }
}
