/*
 * Holds one projects row with its display and behaviour settings, and parcels it by position like
 * the other entities. entitlementToken and nextFullReload are var, so they can be changed on an
 * existing object. Both helper methods treat null and empty strings alike.
 */
package com.allalin.articlelibrary.data.room.models

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.Date

/** A publication (app project): its bar colour, sharing, menu and search settings, entitlement token. */
@Entity(tableName = "projects")
data class TWXProject(
    @PrimaryKey @ColumnInfo(name = "id") val id: String,
    @ColumnInfo(name = "title") val title: String?,
    @ColumnInfo(name = "entitlement_token") var entitlementToken: String?,
    @ColumnInfo(name = "entitlements_url") val entitlementsUrl: String?,
    @ColumnInfo(name = "nav_bar_tint_color") val navBarTintColor: String?,
    @ColumnInfo(name = "blur_when_in_background") val blurWhenInBackground: Boolean,
    @ColumnInfo(name = "allow_social_sharing") val allowSocialSharing: Boolean,
    @ColumnInfo(name = "use_hamburger_menu") val useHamburgerMenu: Boolean,
    /** Width of the hamburger menu in dp. */
    @ColumnInfo(name = "hamburger_menu_width") val hamburgerMenuWidth: Int,
    @ColumnInfo(name = "next_full_reload") var nextFullReload: Date?,
    @ColumnInfo(name = "offline_mode") val offlineMode: Boolean,
    @ColumnInfo(name = "search_collection_style_id") val searchCollectionStyleId: String?,
    @ColumnInfo(name = "search_cell_style_id") val searchCellStyleId: String?
) : TWXParcel {

    /**
     * A null token and an empty token both count as absent.
     */
    fun hasEntitlementToken(): Boolean = !entitlementToken.isNullOrEmpty()

    /**
     * Entitlements count as supported only when an entitlements URL is set; null and empty both
     * mean no.
     */
    fun supportsEntitlements(): Boolean = !entitlementsUrl.isNullOrEmpty()

    /**
     * Thirteen values; nextFullReload travels as a Serializable Date, and index 8,
     * hamburgerMenuWidth, is an Int.
     */
    override fun parcelValues(): Array<Any?> = arrayOf(
        id, title, entitlementToken, entitlementsUrl, navBarTintColor, blurWhenInBackground, allowSocialSharing,
        useHamburgerMenu, hamburgerMenuWidth, nextFullReload, offlineMode, searchCollectionStyleId, searchCellStyleId
    )

    companion object {
        // The casts follow parcelValues index for index. A reordering on either side throws
        // ClassCastException or silently swaps fields of the same type.
        @JvmField
        val CREATOR = parcelCreator { a ->
            TWXProject(
                a[0] as String, a[1] as String?, a[2] as String?, a[3] as String?, a[4] as String?, a[5] as Boolean,
                a[6] as Boolean, a[7] as Boolean, a[8] as Int, a[9] as Date?, a[10] as Boolean, a[11] as String?,
                a[12] as String?
            )
        }
    }
}
