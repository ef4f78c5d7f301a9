/*
 * Fills a RecyclerView with TOC rows. updateCollection computes (item, title) pairs on a database
 * task, onResult swaps them in and redraws every row, and binding sets each row's text and click
 * target. Nothing shows until updateCollection has delivered a result.
 */
package com.allalin.articlelibrary.ui.detail.toc

import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.allalin.articlelibrary.data.room.RoomCallback
import com.allalin.articlelibrary.data.room.TWXDatabase
import com.allalin.articlelibrary.data.room.TWXDatabaseHelper
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.util.categories.TWXString

/**
 * Table of contents of a detail collection: its items marked `showInToc`, in sort order, one text
 * row each (the item style's TOC title when it has one, else the item title). A tap reports the item.
 */
class TWXTOCMenuAdapter(
    private val context: Context,
    private val listener: MenuItemSelectedListener,
    @Suppress("UNUSED_PARAMETER") project: TWXProject?
) : RecyclerView.Adapter<TWXTOCMenuAdapter.Row>() {

    /**
     * Each item paired with the text its row shows.
     */
    private var entries: List<Pair<TWXContentItem, String>> = emptyList()

    /** Reloads the TOC entries of [collection] off the main thread. */
    fun updateCollection(context: Context, project: TWXProject, collection: TWXCollection) {
        TWXDatabaseHelper.executeTask(context, object : RoomCallback<List<Pair<TWXContentItem, String>>> {
            // Runs on the database task, with one style query per item.
            override fun executeQuery(database: TWXDatabase): List<Pair<TWXContentItem, String>> =
                database.itemDao()!!.getTocItems(collection.id).map { item ->
                    val style = database.itemStyleDao()!!.getById(project.id, item.cellStyleId)
                    // Items whose style is missing or has no TOC title fall back to their own
                    // title.
                    val toc = style?.tocStyle
                    // The TOC title is first remapped through the item's text library, then
                    // transformed; a missing transform counts as "none".
                    val title = if (toc?.tocTitleText != null) style.transformString(
                        TWXString.remapString(toc.tocTitleText, item.textLibrary), toc.tocTitleTextTransform ?: "none"
                    ) else item.title
                    item to title
                }

            @Suppress("UNCHECKED_CAST")
            override fun onResult(result: Any?) {
                // A null or unexpected result clears the TOC.
                entries = (result as? List<Pair<TWXContentItem, String>>) ?: emptyList()
                notifyDataSetChanged()
            }
        })
    }

    override fun getItemCount() = entries.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Row {
        val text = TextView(context)
        // 16 dp converted to pixels, e.g. 32 px at a density of 2.
        val pad = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, context.resources.displayMetrics).toInt()
        text.setPadding(pad, pad, pad, pad)
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
        text.setTextColor(Color.BLACK)
        text.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        return Row(text)
    }

    override fun onBindViewHolder(holder: Row, position: Int) {
        val (item, title) = entries[position]
        holder.text.text = title
        // Set on every bind, so a recycled row reports the item it now shows.
        holder.text.setOnClickListener { listener.menuItemSelected(item) }
    }

    class Row(val text: TextView) : RecyclerView.ViewHolder(text)

    interface MenuItemSelectedListener {
        fun menuItemSelected(contentItem: TWXContentItem?)
    }
}
