/*
 * Keeps a ViewPager2 of article fragments in step with a list of item ids and a cache of item
 * models. reloadData replaces the ids, installs or refreshes the adapter, picks the position to
 * show and fetches missing models from the database. When the page changes, the tracker callback
 * unloads the old page, loads the new one and reports it to the listener once its model is known.
 * Page numbers asked for before a fragment exists wait in pendingPages until createFragment reads
 * them.
 */
package com.allalin.articlelibrary.ui.detail

import android.content.Context
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.allalin.articlelibrary.data.room.RoomCallback
import com.allalin.articlelibrary.data.room.TWXDatabase
import com.allalin.articlelibrary.data.room.TWXDatabaseHelper
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXCollectionStyle
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.ui.detail.fragment.TWXDetailPage
import com.allalin.articlelibrary.ui.detail.fragment.TWXDetailPageArticle
import com.allalin.pageslibrary.views.viewpager.TWXViewPager

/**
 * Pages through the items of a detail collection: a ViewPager2 with one TWXDetailPageArticle per
 * item. The page that becomes current gets onLoad(), the one that leaves onUnload().
 * Pages build their own instance only to ask isFragmentVisible on the activity's pager.
 */
class TWXDetailViewPager(private val context: Context?, contentItem: TWXContentItem?) {

    /**
     * Null when no context is given; every method then returns early or does nothing.
     */
    var pageViewer2: ViewPager2? = context?.let { ViewPager2(it) }

    private var newPageListener: TWXViewPager.OnNewPageListener? = null
    private var adapter: PagesAdapter? = null
    private var fm: FragmentManager? = null
    private var ids: List<String> = emptyList()
    /**
     * Item models by id, filled by the constructor, setNewCurrentContentItem and database results;
     * reloadData only queries ids missing here.
     */
    private val loadedItems = HashMap<String, TWXContentItem>()
    /**
     * Start page per item id for fragments not yet created; createFragment removes the entry, so
     * each one is used once.
     */
    private val pendingPages = HashMap<String, Int>()
    private var defaultPagingEnabled = true
    /**
     * Position last reported to the listener, -1 when none; lets late database results report a
     * page that was skipped.
     */
    private var announced = -1
    private var args = Bundle()
    private val tracker = pageViewer2?.let { pager ->
        TWXViewPager(pager) { newPage, lastPage, scrolled ->
            if (lastPage >= 0) page(lastPage)?.takeIf { it.view != null }?.onUnload()
            page(newPage)?.takeIf { it.view != null }?.onLoad()
            announce(newPage, lastPage, scrolled)
        }
    }

    var currentContentItem: TWXContentItem? = contentItem
        private set

    /** The page fragment at the current position, null before it exists. */
    val currentDetailPage: TWXDetailPage?
        get() = pageViewer2?.let { page(it.currentItem) }

    init {
        contentItem?.let { loadedItems[it.id] = it }
    }

    fun setNewPageListener(listener: TWXViewPager.OnNewPageListener) {
        newPageListener = listener
    }

    fun setNewCurrentContentItem(item: TWXContentItem) {
        currentContentItem = item
        loadedItems[item.id] = item
    }

    fun enable() {
        pageViewer2?.isUserInputEnabled = true
    }

    fun disable() {
        pageViewer2?.isUserInputEnabled = false
    }

    /** Swiping state applied when the pages are (re)loaded. */
    fun setDefaultPagingEnabled(enabled: Boolean) {
        defaultPagingEnabled = enabled
    }

    fun isFragmentVisible(page: TWXDetailPage): Boolean =
        pageViewer2 != null && page.position == pageViewer2!!.currentItem

    /**
     * One page per map ("id", "contentType"). The first load opens startContentItemId at pageNumber;
     * later loads stay on the item shown. Item models are read off the main thread for getContentItem.
     */
    fun reloadData(
        fm: FragmentManager, lifecycle: Lifecycle, project: TWXProject, collection: TWXCollection,
        style: TWXCollectionStyle, items: List<Map<String, String>?>, startContentItemId: String?, pageNumber: Int
    ) {
        val pager = pageViewer2 ?: return
        val firstLoad = adapter == null
        // Read before ids is replaced below, so a reload keeps the item that was on screen rather
        // than the position.
        val shownId = if (firstLoad) startContentItemId else ids.getOrNull(pager.currentItem)
        this.fm = fm
        // Maps without an id are dropped, so positions count only maps that have one: [{id=a}, {},
        // {id=b}] gives ids [a, b].
        ids = items.mapNotNull { it?.get("id") }
        args = Bundle().apply {
            putParcelable("project", project)
            putParcelable("collection", collection)
            putParcelable("style", style)
        }
        if (firstLoad) {
            shownId?.let { pendingPages[it] = pageNumber }
            adapter = PagesAdapter(fm, lifecycle)
            pager.adapter = adapter
        } else {
            // With the stable ids below, fragments whose id and position are unchanged survive
            // this refresh.
            adapter!!.notifyDataSetChanged()
        }
        pager.isUserInputEnabled = defaultPagingEnabled
        // An id that is null or no longer listed gives -1, so the pager falls back to the first
        // page.
        val target = ids.indexOf(shownId).coerceAtLeast(0)
        if (target != pager.currentItem) pager.setCurrentItem(target, false)
        else {
            // Same position: report it if nothing was reported yet or another item now sits there.
            if (ids.getOrNull(target) != shownId) {
                // Example: item a was at 0 and the reload lists [c]; target stays 0 but now holds
                // c, so the tracker and announced are cleared and position 0 is reported as new.
                tracker?.reset()
                announced = -1
            }
            // No page change happens when the position stays the same, so the tracker is told
            // directly.
            tracker?.onPageSelected(target)
        }

        val wanted = ids.filter { !loadedItems.containsKey(it) }
        if (wanted.isEmpty()) return
        TWXDatabaseHelper.executeTask(context, object : RoomCallback<List<TWXContentItem>> {
            override fun executeQuery(database: TWXDatabase): List<TWXContentItem> =
                wanted.mapNotNull { database.itemDao()!!.getById(it) }

            override fun onResult(result: Any?) {
                (result as? List<*>)?.filterIsInstance<TWXContentItem>()?.forEach { loadedItems[it.id] = it }
                // Runs the report that announce skipped while the current page's model was
                // missing, as if there were no previous page.
                pageViewer2?.let { if (announced != it.currentItem) announce(it.currentItem, -1, false) }
            }
        })
    }

    /** Moves to the item (and its page); false if the item is not in this pager. */
    fun goToItem(contentItemId: String, pageNumber: Int, smooth: Boolean): Boolean {
        val index = ids.indexOf(contentItemId)
        if (index < 0) return false
        // A live page jumps at once; otherwise the number waits in pendingPages for
        // createFragment.
        val existing = page(index) as? TWXDetailPageArticle
        if (existing != null && existing.view != null) existing.showPage(pageNumber, false)
        else pendingPages[contentItemId] = pageNumber
        setCurrentItem(index, smooth)
        return true
    }

    fun getContentItem(position: Int): TWXContentItem? =
        page(position)?.contentItem ?: ids.getOrNull(position)?.let { loadedItems[it] }

    fun setCurrentItem(position: Int, smooth: Boolean) {
        if (position in ids.indices) pageViewer2?.setCurrentItem(position, smooth)
    }

    private fun page(position: Int): TWXDetailPage? {
        val pagesAdapter = adapter ?: return null
        if (position !in ids.indices) return null
        // Relies on FragmentStateAdapter tagging each fragment "f" plus its item id.
        return fm?.findFragmentByTag("f" + pagesAdapter.getItemId(position)) as? TWXDetailPage
    }

    /** Tells the listener about a new current page, once its item model is known. */
    private fun announce(newPage: Int, lastPage: Int, scrolled: Boolean) {
        // Returns before setting announced, so the database callback in reloadData can report this
        // page later.
        if (getContentItem(newPage) == null) return
        announced = newPage
        newPageListener?.onNewPage(newPage, lastPage, scrolled)
    }

    /**
     * Ids come from (item id, position), the same in every instance, so a reload or a recreated
     * activity keeps the fragments of unchanged pages.
     */
    private inner class PagesAdapter(fm: FragmentManager, lifecycle: Lifecycle) : FragmentStateAdapter(fm, lifecycle) {
        override fun getItemCount() = ids.size

        /**
         * The high 32 bits hold the id's hash and the low 32 bits the position, so the same item
         * at position 3 always gets (hash shl 32) or 3.
         */
        override fun getItemId(position: Int): Long = (ids[position].hashCode().toLong() shl 32) or position.toLong()

        override fun containsItem(itemId: Long): Boolean {
            // Recovers the position from the low 32 bits and accepts the id only if that position
            // still holds the same item; an item that moved gets a new fragment.
            val position = (itemId and 0xffffffffL).toInt()
            return position in ids.indices && getItemId(position) == itemId
        }

        override fun createFragment(position: Int): Fragment = TWXDetailPageArticle().apply {
            // Each fragment gets its own copy of the shared arguments plus its id, position and
            // start page, which is 0 unless one is pending.
            arguments = Bundle(args).apply {
                putString("contentItemId", ids[position])
                putInt("position", position)
                putInt("page_number", pendingPages.remove(ids[position]) ?: 0)
            }
        }
    }
}
