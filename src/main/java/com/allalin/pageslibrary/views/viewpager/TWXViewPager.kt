/*
 * Wraps a ViewPager2 callback that registers itself when constructed. It tracks whether a drag is
 * in progress and passes each page change to the listener lambda once.
 */
package com.allalin.pageslibrary.views.viewpager

import androidx.viewpager2.widget.ViewPager2

/**
 * Follows the page changes of a ViewPager2 and reports each new page with the previous one
 * (-1 = none) and whether a user swipe led to it.
 */
class TWXViewPager(pager: ViewPager2, private val listener: (newPage: Int, lastPage: Int, isScrolledPage: Boolean) -> Unit) :
    ViewPager2.OnPageChangeCallback() {

    private var lastPage = -1
    private var dragged = false

    init {
        pager.registerOnPageChangeCallback(this)
    }

    /** Forgets the last page, so the next selection is reported even at the same position. */
    fun reset() {
        lastPage = -1
    }

    override fun onPageScrollStateChanged(state: Int) {
        // A drag sets the flag until the pager comes to rest, so the selection it causes is
        // reported as scrolled; a page change made from code without a drag reports false.
        if (state == ViewPager2.SCROLL_STATE_DRAGGING) dragged = true
        else if (state == ViewPager2.SCROLL_STATE_IDLE) dragged = false
    }

    override fun onPageSelected(position: Int) {
        // A repeat selection of the last page is dropped until reset clears lastPage.
        if (position == lastPage) return
        val previous = lastPage
        lastPage = position
        listener(position, previous, dragged)
    }

    interface OnNewPageListener {
        fun onNewPage(newPage: Int, lastPage: Int, isScrolledPage: Boolean)
    }

    /** Lets a web view inside a pager tell whether it scrolls itself (then the pager must not). */
    interface OnViewPager2Listener {
        var isWebViewPagerScrollable: Boolean
    }
}
