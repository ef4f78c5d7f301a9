/*
 * Contract for a paged article view: it reports its current page and page count, moves between
 * pages with or without animation, and jumps to a page's top or bottom.
 */
package com.allalin.pageslibrary.models.interfaces

import com.allalin.articlelibrary.data.callbacks.TWXCallback

/**
 * A view that shows an article as a row of pages (0-based).
 */
interface IPageViewHolder {
    val currentPage: Int
    val pagesCount: Int
    fun showNextPage(animated: Boolean)
    fun showPreviousPage(animated: Boolean)
    fun showPage(index: Int, animated: Boolean)

    /** Scrolls the current page back to its top, then runs the callback. */
    fun onReset(animated: Boolean, callback: TWXCallback?)
    fun goToBottomOfPage(animated: Boolean)
}
