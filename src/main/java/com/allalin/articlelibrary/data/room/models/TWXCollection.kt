/*
 * Holds one row of the collections table and passes it between components as a Parcelable.
 * isPurchased combines the tri-state isFree with the owned-product set in TWXOwnedProducts and the
 * flags in TWXReaderSettings. For example, isFree null gives null != false, which is true, so a
 * collection the server gave no price state for counts as purchased. isFree false with a
 * productIdentifier missing from the owned set gives false unless a build flag is on. parcelValues
 * and CREATOR must agree on the order of all 21 constructor values, because the array is written
 * and read back by position only.
 */
package com.allalin.articlelibrary.data.room.models

import android.content.Context
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.allalin.articlelibrary.data.userSettings.TWXReaderSettings

/** A collection of content items, opened as "browse" (grid) or "detail" (pager). */
@Entity(tableName = "collections")
data class TWXCollection(
    @PrimaryKey @ColumnInfo(name = "id") val id: String,
    @ColumnInfo(name = "collection_style_id") val collectionStyleId: String?,
    @ColumnInfo(name = "project_id") val projectId: String?,
    @ColumnInfo(name = "name") val name: String?,
    @ColumnInfo(name = "title") val title: String?,
    /** Tri-state: null when the server did not say. */
    @ColumnInfo(name = "is_free") val isFree: Boolean?,
    @ColumnInfo(name = "is_most_recent") val isMostRecent: Boolean,
    @ColumnInfo(name = "is_root") val isRoot: Boolean,
    @ColumnInfo(name = "requires_entitlements") val requiresEntitlements: Boolean,
    @ColumnInfo(name = "product_identifier") val productIdentifier: String?,
    @ColumnInfo(name = "sort_mode") val sortMode: String?,
    /** "browse" or "detail". */
    @ColumnInfo(name = "open_collection_as") val openCollectionAs: String?,
    @ColumnInfo(name = "previous_open_collection_as") val previousOpenCollectionAs: String?,
    @ColumnInfo(name = "sort_order") val sortOrder: Long,
    @ColumnInfo(name = "purchase_title") val purchaseTitle: String?,
    @ColumnInfo(name = "purchase_info") val purchaseInfo: String?,
    @ColumnInfo(name = "is_offline") var isOffline: Boolean,
    @ColumnInfo(name = "is_atomic") val isAtomic: Boolean,
    @ColumnInfo(name = "published_on") val publishedOn: Int?,
    @ColumnInfo(name = "created_on") val createdOn: Int?,
    @ColumnInfo(name = "is_hamburger_menu") val isHamburgerMenu: Boolean
) : TWXParcel {

    /** Not marked paid, or its product is owned (recorded from Play Billing), or a reviewer/scanned build. */
    fun isPurchased(context: Context?): Boolean =
        isFree != false || TWXOwnedProducts.isOwned(context, productIdentifier) ||
            TWXReaderSettings.isReviewerMode() || TWXReaderSettings.isScannedApp()

    /**
     * This order is the contract with CREATOR: index 0 is id, index 13 is sortOrder and index 20
     * is isHamburgerMenu. A new field must be appended in both places, or CREATOR throws
     * ClassCastException or assigns values to the wrong field.
     */
    override fun parcelValues(): Array<Any?> = arrayOf(
        id, collectionStyleId, projectId, name, title, isFree, isMostRecent, isRoot, requiresEntitlements,
        productIdentifier, sortMode, openCollectionAs, previousOpenCollectionAs, sortOrder, purchaseTitle,
        purchaseInfo, isOffline, isAtomic, publishedOn, createdOn, isHamburgerMenu
    )

    companion object {
        // Android finds a Parcelable creator through a static CREATOR field, which JvmField
        // exposes without a getter. a[5] stays Boolean? so the unknown state of isFree survives
        // the trip.
        @JvmField
        val CREATOR = parcelCreator { a ->
            TWXCollection(
                a[0] as String, a[1] as String?, a[2] as String?, a[3] as String?, a[4] as String?, a[5] as Boolean?,
                a[6] as Boolean, a[7] as Boolean, a[8] as Boolean, a[9] as String?, a[10] as String?, a[11] as String?,
                a[12] as String?, a[13] as Long, a[14] as String?, a[15] as String?, a[16] as Boolean, a[17] as Boolean,
                a[18] as Int?, a[19] as Int?, a[20] as Boolean
            )
        }
    }
}
