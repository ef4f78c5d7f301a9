/*
 * Stores one row of collection_styles and parcels it by position, like the other entities.
 */
package com.allalin.articlelibrary.data.room.models

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/** Colours and paging behaviour of a collection screen; [numColumns] is the grid width. */
@Entity(tableName = "collection_styles")
data class TWXCollectionStyle(
    @PrimaryKey @ColumnInfo(name = "id") val id: String,
    @ColumnInfo(name = "project_id") val projectId: String?,
    @ColumnInfo(name = "background_color") val backgroundColor: String?,
    @ColumnInfo(name = "text_color") val textColor: String?,
    /** "horizontal" or "vertical". */
    @ColumnInfo(name = "scroll_direction") val scrollDirection: String?,
    @ColumnInfo(name = "allow_swiping_in_detail_view") val allowSwipingInDetailView: Boolean,
    @ColumnInfo(name = "show_scrollbars") val showScrollbars: Boolean,
    @ColumnInfo(name = "num_columns") val numColumns: Int = 1
) : TWXParcel {

    /**
     * Eight values in constructor order, with numColumns last at index 7 to match the cast in
     * CREATOR.
     */
    override fun parcelValues(): Array<Any?> = arrayOf(
        id, projectId, backgroundColor, textColor, scrollDirection, allowSwipingInDetailView, showScrollbars, numColumns
    )

    companion object {
        // a[7] is cast to Int, so numColumns always comes from the parcel; the default of 1
        // applies only to Kotlin callers that omit it.
        @JvmField
        val CREATOR = parcelCreator { a ->
            TWXCollectionStyle(
                a[0] as String, a[1] as String?, a[2] as String?, a[3] as String?, a[4] as String?, a[5] as Boolean,
                a[6] as Boolean, a[7] as Int
            )
        }
    }
}
