/*
 * Chooses each row's style, filters rows before handing them to the base preparation step, and
 * computes how many grid columns each row spans. load stores the collection and background, then
 * passes rows to processContentItems. The prepared rows arrive in preparingContentItemsAreDone,
 * which either swaps the whole list or lets setItems update only changed rows. TWXCollectionView
 * sets numColumns and columnWidth, which spanSize and onBindViewHolder read.
 */
package com.allalin.articlelibrary.ui.collection

import android.content.Context
import android.content.Intent
import androidx.activity.result.ActivityResultLauncher
import com.allalin.articlelibrary.data.room.interfaces.TWXIStyle
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXItemStyle
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.data.room.models.relation.TWXContentItemWithRelation
import com.allalin.articlelibrary.ui.collection.base.adapter.TWXBaseCollectionAdapter
import com.allalin.articlelibrary.ui.collection.base.viewholders.itemstyle.TWXItemStyleViewHolder
import com.allalin.pageslibrary.models.interfaces.TWXWebViewListener
import com.allalin.pageslibrary.viewholders.base.TWXBaseViewHolder
import kotlin.math.roundToInt

/**
 * The adapter of TWXCollectionView and TWXMenuView. Each item is drawn with its own cell style, or
 * with [fixedStyle] for every item (search results, which then never show web cells). After the
 * prices are filled in, the list is shown and its size reported as `onNewSize(count, true, tag)`.
 */
class TWXCollectionAdapter(
    tag: String,
    project: TWXProject,
    context: Context,
    listener: CollectionAdapterListener,
    webViewListener: TWXWebViewListener,
    launcher: ActivityResultLauncher<Intent>,
    val fixedStyle: TWXIStyle? = null
) : TWXBaseCollectionAdapter(tag, project, context, listener, webViewListener, launcher) {

    val projectId = project.id
    var numColumns = 1
    /** Width of one column in px (cell widths and square rows). */
    var columnWidth = 0
    /**
     * Set on each load; it is forced true while no list exists yet, so the first result is always
     * set wholesale.
     */
    private var replaceAll = true

    /**
     * fixedStyle wins over the item's own styles; otherwise the first attached style is used, or
     * null when the item has none.
     */
    override fun getStyle(item: TWXContentItemWithRelation?): TWXIStyle? = fixedStyle ?: item?.itemStyle?.firstOrNull()

    override fun allowWebContent() = fixedStyle == null

    override fun preparingContentItemsAreDone(contentItems: List<TWXContentItemWithRelation>) {
        if (replaceAll) {
            this.contentItems = contentItems
            notifyDataSetChanged()
        } else {
            setItems(contentItems)
        }
        // The second argument marks the list as loaded even when the count is 0, which is what
        // lets the empty view appear.
        listener.onNewSize(contentItems.size, true, tag)
    }

    /**
     * Shows [items] of [collection] (rows without item or style are left out). [replaceAll] redraws
     * every cell (new styles after a full reload); otherwise only changed rows are refreshed.
     */
    fun load(collection: TWXCollection?, backgroundColor: Int, items: List<TWXContentItemWithRelation>, replaceAll: Boolean) {
        this.collection = collection
        this.backgroundColor = backgroundColor
        // A partial update needs an existing list to compare against, so without one every load
        // replaces everything.
        this.replaceAll = replaceAll || contentItems == null
        // Rows are dropped before preparation; for example, 5 rows with one lacking a style leave
        // 4.
        processContentItems(ArrayList(items.filter { it.item != null && getStyle(it) != null }))
    }

    fun changeListener(listener: CollectionAdapterListener) {
        this.listener = listener
    }

    /** Columns taken by a row: colSpan below 1 is a share of the width, otherwise a column count. */
    fun spanSize(position: Int): Int {
        // With no row at that position, or a style that is not a TWXItemStyle, the row spans all
        // columns.
        val colSpan = (contentItems?.getOrNull(position)?.let { getStyle(it) } as? TWXItemStyle)?.colSpan ?: return numColumns
        // Example with 4 columns: colSpan 0.5 gives 2.0, so 2 columns; colSpan 3 stays 3; colSpan
        // 6 is clamped to 4; 0 or a negative value ends up as 1.
        val span = if (colSpan > 0 && colSpan < 1) colSpan * numColumns else colSpan
        return span.roundToInt().coerceIn(1, numColumns)
    }

    override fun onBindViewHolder(holder: TWXBaseViewHolder<*>, position: Int) {
        super.onBindViewHolder(holder, position)
        if (holder is TWXItemStyleViewHolder) {
            // Set after the base bind so that TWXCellLayout measures with the current column width
            // and span.
            holder.cell.columnWidth = columnWidth
            holder.cell.spanColumns = spanSize(position)
        }
    }
}
