/*
 * Hosts a RecyclerView and an empty/error view in the same space and drives three kinds of load: a
 * collection's items, a refresh of the shown collection, and a project search. Each load first
 * gets an adapter and grid layout from prepare, then queries the database through
 * TWXDatabaseHelper and passes the rows to the adapter's load in onResult. loadId and the adapter
 * identity check stop a late result of an older load from overwriting a newer one. onSizeResize
 * switches between list and empty view from a row count. A restored scroll position waits in
 * pendingPosition until enough rows exist.
 */
package com.allalin.articlelibrary.ui.collection

import android.content.Intent
import android.graphics.Color
import android.view.View
import android.widget.RelativeLayout
import androidx.activity.result.ActivityResultLauncher
import androidx.annotation.StringRes
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.allalin.articlelibrary.data.callbacks.TWXCallback
import com.allalin.articlelibrary.data.room.RoomCallback
import com.allalin.articlelibrary.data.room.TWXDatabase
import com.allalin.articlelibrary.data.room.TWXDatabaseHelper
import com.allalin.articlelibrary.data.room.interfaces.TWXIStyle
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXCollectionStyle
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.data.room.models.relation.TWXContentItemWithRelation
import com.allalin.articlelibrary.kits.TWXColorKit
import com.allalin.articlelibrary.ui.activities.base.TWXBaseCollectionActivity
import com.allalin.articlelibrary.ui.collection.base.adapter.TWXBaseCollectionAdapter
import com.allalin.articlelibrary.ui.error.TWXErrorWithButtonView
import com.allalin.pageslibrary.models.interfaces.TWXWebViewListener

/**
 * A collection's items as a grid (columns from the collection style, cell widths from the item
 * styles), or an empty/error view when there is nothing to show. Items load off the main thread;
 * each load reports its size to the listener with this view's tag.
 */
class TWXCollectionView(
    tag: String,
    private val activity: TWXBaseCollectionActivity,
    private val launcher: ActivityResultLauncher<Intent>,
    @StringRes emptyTitle: Int,
    @StringRes emptyMessage: Int,
    @StringRes buttonText: Int,
    onButton: TWXCallback
) : RelativeLayout(activity) {

    private val listTag = tag
    private val recyclerView = RecyclerView(activity)
    /**
     * A string resource id of 0 becomes an empty text through text().
     */
    private val emptyView = TWXErrorWithButtonView(activity, text(emptyTitle), text(emptyMessage), text(buttonText), onButton)
    private var collectionAdapter: TWXCollectionAdapter? = null
    /**
     * Describes the current grid (columns, direction, adapter identity); the layout manager is
     * rebuilt only when this changes.
     */
    private var layoutKey: String? = null
    /** Position to scroll to once the items are there (restored state). */
    private var pendingPosition = -1
    /** Number of the newest load; results of older loads are dropped. */
    private var loadId = 0

    val adapter: RecyclerView.Adapter<*>?
        get() = recyclerView.adapter

    /** First visible position. */
    var currentItem: Int
        get() = (recyclerView.layoutManager as? GridLayoutManager)?.findFirstVisibleItemPosition()?.takeIf { it >= 0 }
            ?: maxOf(pendingPosition, 0)
        set(value) {
            // The target is stored first, so a position beyond the current rows is applied later
            // by onSizeResize. For example, 30 set while 10 rows are shown scrolls once 31 or more
            // arrive. Before any layout, the getter falls back to this value, never below 0.
            pendingPosition = value
            if (value < (adapter?.itemCount ?: 0)) recyclerView.scrollToPosition(value)
        }

    init {
        addView(recyclerView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(emptyView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        // Both start hidden; nothing shows until a size reaches onSizeResize.
        recyclerView.visibility = View.GONE
        emptyView.visibility = View.GONE
        // Only width changes matter, because width decides the column width that cells use for
        // their widths and square heights.
        recyclerView.addOnLayoutChangeListener { _, l, _, r, _, oldL, _, oldR, _ -> if (r - l != oldR - oldL) updateColumnWidth() }
    }

    fun configureWithCollection(
        activity: TWXBaseCollectionActivity,
        project: TWXProject?,
        collection: TWXCollection?,
        style: TWXCollectionStyle?,
        listener: TWXBaseCollectionAdapter.CollectionAdapterListener,
        webViewListener: TWXWebViewListener,
        isFullReloadNeeded: Boolean
    ) {
        // Without a project or collection, the view reports an empty, loaded list so the empty
        // state can show.
        if (project == null || collection == null) {
            listener.onNewSize(0, true, listTag)
            return
        }
        setUpEmptyView(project, style)
        val adapter = prepare(project, style, listener, webViewListener, null)
        // Taking a new id here invalidates every earlier pending load, searches included.
        val id = ++loadId
        TWXDatabaseHelper.executeTask(activity, object : RoomCallback<List<TWXContentItemWithRelation>> {
            override fun executeQuery(database: TWXDatabase) = database.browseDao().getItems(collection.id)

            override fun onResult(result: Any?) {
                // isFullReloadNeeded decides whether every cell is redrawn or only changed rows.
                if (id == loadId) adapter.load(collection, background(style), items(result), isFullReloadNeeded)
            }
        })
    }

    /** Re-reads the shown collection; only rows that changed (e.g. [item]) are redrawn. Any thread. */
    fun updateContentItemInCollection(
        activity: TWXBaseCollectionActivity,
        project: TWXProject?,
        item: TWXContentItem?,
        style: TWXCollectionStyle?,
        listener: TWXBaseCollectionAdapter.CollectionAdapterListener,
        webViewListener: TWXWebViewListener
    ) {
        // Only a plain collection list is refreshed: no adapter, a search adapter (fixedStyle set,
        // no collection) or no item means nothing to do.
        val adapter = collectionAdapter ?: return
        val collection = adapter.collection ?: return
        if (project == null || adapter.fixedStyle != null || item == null) return
        adapter.changeListener(listener)
        TWXDatabaseHelper.executeTask(activity, object : RoomCallback<List<TWXContentItemWithRelation>> {
            override fun executeQuery(database: TWXDatabase) = database.browseDao().getItems(collection.id)

            override fun onResult(result: Any?) {
                // Unlike the other loads, this takes no new loadId; it only checks that the
                // adapter was not replaced meanwhile, and it always updates partially.
                if (adapter === collectionAdapter) adapter.load(collection, background(style), items(result), false)
            }
        })
    }

    /**
     * Items of the project matching [query] (title, name or texts), all drawn with [cellStyle];
     * [nothingFound] runs when there is none.
     */
    fun search(
        activity: TWXBaseCollectionActivity,
        style: TWXCollectionStyle?,
        project: TWXProject?,
        cellStyle: TWXIStyle?,
        query: String?,
        listener: TWXBaseCollectionAdapter.CollectionAdapterListener,
        webViewListener: TWXWebViewListener,
        nothingFound: TWXCallback
    ) {
        // Surrounding spaces are ignored, so a query of only spaces counts as empty.
        val q = query?.trim().orEmpty()
        if (project == null || cellStyle == null || q.isEmpty()) {
            // nothingFound runs only for a real query; an empty query just clears the list without
            // a message.
            if (q.isNotEmpty()) nothingFound.callback()
            listener.onNewSize(0, true, listTag)
            return
        }
        val adapter = prepare(project, style, listener, webViewListener, cellStyle)
        val id = ++loadId
        TWXDatabaseHelper.executeTask(activity, object : RoomCallback<List<TWXContentItemWithRelation>> {
            override fun executeQuery(database: TWXDatabase) = database.itemDao()!!.searchItems(project.id, q)

            override fun onResult(result: Any?) {
                if (id != loadId) return
                val items = items(result)
                // Rows without an item count as no hit; they are still passed on, and the
                // adapter's load then drops them.
                if (items.none { it.item != null }) nothingFound.callback()
                // Search results have no collection and always replace the whole list.
                adapter.load(null, background(style), items, true)
            }
        })
    }

    /** Shows the list when it has rows, else (once loaded) the empty view. */
    fun onSizeResize(count: Int, listLoaded: Boolean) {
        recyclerView.visibility = if (count > 0) View.VISIBLE else View.GONE
        // The empty view appears only once loading has finished with 0 rows, so it does not flash
        // while a load is pending.
        emptyView.visibility = if (count == 0 && listLoaded) View.VISIBLE else View.GONE
        // The pending position is used once, when it fits the new row count, and then cleared.
        if (pendingPosition in 0 until count) {
            recyclerView.scrollToPosition(pendingPosition)
            pendingPosition = -1
        }
    }

    /** Colours of this view and its empty view from the collection style. */
    fun setUpEmptyView(project: TWXProject?, style: TWXCollectionStyle?) {
        // A style without a background colour leaves this view's current background untouched.
        style?.backgroundColor?.let { setBackgroundColor(TWXColorKit.parseColor(it)) }
        emptyView.configureWithCollection(project, style)
    }

    fun configureWithError(@StringRes title: Int, @StringRes message: Int, @StringRes button: Int) {
        emptyView.setTexts(text(title), text(message), text(button))
        emptyView.setTopAligned(false)
    }

    /** A single message at the top of the empty view (e.g. under a search box). */
    fun configureWithErrorTopMessage(@StringRes message: Int) {
        emptyView.setTexts(text(message), null, null)
        emptyView.setTopAligned(true)
    }

    /** The adapter for this project and mode (kept while they stay the same), laid out per [style]. */
    private fun prepare(
        project: TWXProject,
        style: TWXCollectionStyle?,
        listener: TWXBaseCollectionAdapter.CollectionAdapterListener,
        webViewListener: TWXWebViewListener,
        cellStyle: TWXIStyle?
    ): TWXCollectionAdapter {
        var adapter = collectionAdapter
        // A new adapter is made for another project, or when fixedStyle differs by identity, which
        // covers switching between collection mode and search mode.
        if (adapter == null || adapter.projectId != project.id || adapter.fixedStyle !== cellStyle) {
            adapter = TWXCollectionAdapter(listTag, project, activity, listener, webViewListener, launcher, cellStyle)
            collectionAdapter = adapter
            recyclerView.adapter = adapter
        }
        adapter.changeListener(listener)
        val columns = maxOf(style?.numColumns ?: 1, 1)
        val horizontal = style?.scrollDirection.equals("horizontal", true)
        // The adapter's identity hash makes a newly created adapter always get its own layout
        // manager and column count.
        val key = "$columns/$horizontal/${System.identityHashCode(adapter)}"
        if (key != layoutKey) {
            layoutKey = key
            adapter.numColumns = columns
            // Horizontal lists use a single span, so cells size themselves from spanColumns ×
            // columnWidth in TWXCellLayout; vertical lists use one span per column.
            val manager = GridLayoutManager(activity, if (horizontal) 1 else columns,
                if (horizontal) RecyclerView.HORIZONTAL else RecyclerView.VERTICAL, false)
            // Kept in a val so the lookup stays bound to this adapter even if collectionAdapter is
            // replaced later.
            val spans = adapter
            manager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int) = if (horizontal) 1 else spans.spanSize(position)
            }
            recyclerView.layoutManager = manager
            // Recomputed here because numColumns may just have changed.
            updateColumnWidth()
        }
        recyclerView.isVerticalScrollBarEnabled = style?.showScrollbars ?: true
        recyclerView.isHorizontalScrollBarEnabled = style?.showScrollbars ?: true
        return adapter
    }

    private fun updateColumnWidth() {
        val adapter = collectionAdapter ?: return
        // Before the first layout the width is 0, so the screen width is used instead.
        val width = if (recyclerView.width > 0) recyclerView.width else resources.displayMetrics.widthPixels
        // Integer division: 1080 px over 3 columns gives 360 px; remainder pixels are dropped.
        val columnWidth = width / adapter.numColumns
        if (columnWidth != adapter.columnWidth) {
            adapter.columnWidth = columnWidth
            // Posted so the refresh runs after the current pass, because this is also reached from
            // the layout change listener.
            recyclerView.post { adapter.refresh() }
        }
    }

    /**
     * Unlike setUpEmptyView, a missing colour here means white.
     */
    private fun background(style: TWXCollectionStyle?) =
        style?.backgroundColor?.let { TWXColorKit.parseColor(it) } ?: Color.WHITE

    /**
     * Anything that is not a List, null included, becomes an empty list; the element type is not
     * checked.
     */
    @Suppress("UNCHECKED_CAST")
    private fun items(result: Any?) = result as? List<TWXContentItemWithRelation> ?: emptyList()

    private fun text(@StringRes id: Int) = if (id == 0) "" else context.getString(id)
}
