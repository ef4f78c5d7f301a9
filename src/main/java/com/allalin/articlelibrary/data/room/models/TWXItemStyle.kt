/*
 * Describes one row of item_styles: grid span, row height, background, the image, text, line and
 * status layers drawn on a cell, and an optional TOC title style. Its one method applies a named
 * case transform to a text.
 */
package com.allalin.articlelibrary.data.room.models

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.allalin.articlelibrary.data.room.interfaces.TWXIStyle
import com.allalin.articlelibrary.data.room.models.style.TWXColor
import com.allalin.articlelibrary.data.room.models.style.TWXImageLayer
import com.allalin.articlelibrary.data.room.models.style.TWXLineLayer
import com.allalin.articlelibrary.data.room.models.style.TWXTextLayer
import com.allalin.articlelibrary.data.room.models.style.TWXTocStyle
import java.util.Locale

/** How a cell is drawn: its span in the grid, background and layers, and its TOC title. */
@Entity(tableName = "item_styles")
class TWXItemStyle : TWXIStyle {
    /**
     * The defaults let Room build the object with the no-argument constructor and then set each
     * column.
     */
    @PrimaryKey @ColumnInfo(name = "id") var id: String = ""
    /**
     * The column is named "coll_span"; the default of 1.0 means one column wide.
     */
    @ColumnInfo(name = "coll_span") var colSpan: Double = 1.0
    @ColumnInfo(name = "project_id") var projectId: String? = null
    @ColumnInfo(name = "row_span") var rowSpan: Double = 1.0
    /** Height of one row in dp; 0 = as wide as a column. */
    @ColumnInfo(name = "row_height") var rowHeight: Double = 0.0
    @ColumnInfo(name = "background_color") var backgroundColor: TWXColor = TWXColor()
    @ColumnInfo(name = "image_layers") var imageLayers: List<TWXImageLayer> = listOf()
    @ColumnInfo(name = "text_layers") var textLayers: List<TWXTextLayer> = listOf()
    @ColumnInfo(name = "line_layers") var lineLayers: List<TWXLineLayer> = listOf()
    /**
     * Status layers reuse the text layer type.
     */
    @ColumnInfo(name = "status_layers") var statusLayers: List<TWXTextLayer> = listOf()
    @ColumnInfo(name = "toc_style") var tocStyle: TWXTocStyle? = null

    /** Applies "uppercase", "lowercase" or "capitalize" (each word); anything else leaves the text. */
    fun transformString(text: String?, transform: String): String {
        // A null text becomes an empty string, so the result is never null.
        val s = text ?: ""
        // The transform name is matched with the root locale, so "UpperCase" works, while the text
        // is changed with the device locale. For example, capitalize turns "the big day" into "The
        // Big Day" and leaves the rest of each word as it was.
        return when (transform.lowercase(Locale.ROOT)) {
            "uppercase" -> s.uppercase(Locale.getDefault())
            "lowercase" -> s.lowercase(Locale.getDefault())
            "capitalize" -> s.split(" ").joinToString(" ") { w -> w.replaceFirstChar { it.titlecase(Locale.getDefault()) } }
            else -> s
        }
    }
}
