/*
 * Specialises the web cell for embedded pages. At construction it paints the web view in the
 * collection's background colour instead of the transparent one set by the parent. It also marks
 * the pager listener as scrollable, so the parent's touch listener keeps touches inside the web
 * view. The collection is only stored.
 */
package com.allalin.articlelibrary.ui.collection.base.viewholders.itemstyle

import android.content.Context
import androidx.constraintlayout.widget.ConstraintSet
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.ui.collection.base.adapter.TWXBaseCollectionAdapter
import com.allalin.pageslibrary.models.interfaces.TWXWebViewListener
import com.allalin.pageslibrary.views.viewpager.TWXViewPager
import com.allalin.pageslibrary.views.webview.TWXWebView

/**
 * An embedded browser in the list: the item's contentData is a page (URL or HTML) shown
 * on the collection's background colour; the page scrolls inside the cell.
 */
class TWXItemStyleEmbeddedBrowseViewHolder(
    context: Context,
    listener: TWXBaseCollectionAdapter.CollectionAdapterListener,
    centerSet: ConstraintSet,
    noCenterSet: ConstraintSet,
    centerButCenterInvisible: ConstraintSet,
    webCallback: TWXWebView.TWXCallbackWebView,
    project: TWXProject,
    val collection: TWXCollection,
    backgroundColor: Int,
    webViewListener: TWXWebViewListener,
    pagerListener: TWXViewPager.OnViewPager2Listener
) : TWXItemStyleWebViewHolder(
    context, listener, centerSet, noCenterSet, centerButCenterInvisible, webCallback, project, webViewListener, pagerListener
) {

    init {
        webView.setBackgroundColor(backgroundColor)
        // This changes state on the passed listener, so any other holder given the same listener
        // sees it too.
        pagerListener.isWebViewPagerScrollable = true
    }
}
