/*
 * Callbacks that detail pages send to their host screen: pages call these to show, hide or toggle
 * navigation tools, open the TOC or share sheet, pass on tapped links, and block or restore
 * swiping.
 */
package com.allalin.articlelibrary.ui.detail

import com.allalin.articlelibrary.data.room.models.TWXContentItem

/**
 * Host of the detail pages (the detail activity): navigation tools, TOC, share, swiping and links.
 */
interface TWXDetailPageDelegate {
    fun onDetailPageShowNavigationTools()
    fun onDetailPageHideNavigationTools()
    fun onDetailPageToggleNavigationTools()
    fun onDetailPageShowTOC()
    fun onDetailPageShowShare(item: TWXContentItem?)

    /** Handles a link tapped in a page; true if it was handled. */
    fun onLoadURL(url: String?, item: TWXContentItem?, extern: Boolean): Boolean
    fun onResetSwiping()
    fun onDisableSwiping()
}
