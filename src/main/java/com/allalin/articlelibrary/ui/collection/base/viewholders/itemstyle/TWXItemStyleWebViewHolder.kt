/*
 * Extends the style cell with one TWXWebView per holder. The web view is re-added as the top,
 * full-cell layer after every bind, because the base bind removes all views. Content is reloaded
 * only when contentData differs from what this holder last loaded, so rebinding the same item
 * keeps the page. The web view resumes whenever the cell is attached and pauses in onUnbind.
 */
package com.allalin.articlelibrary.ui.collection.base.viewholders.itemstyle

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.view.View
import androidx.constraintlayout.widget.ConstraintSet
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXCustomFont
import com.allalin.articlelibrary.data.room.models.TWXItemStyle
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.ui.collection.base.adapter.TWXBaseCollectionAdapter
import com.allalin.pageslibrary.models.interfaces.TWXWebViewListener
import com.allalin.pageslibrary.views.viewpager.TWXViewPager
import com.allalin.pageslibrary.views.webview.TWXWebView

/**
 * A style cell whose content is a web view over the style's layers: the item's contentData is
 * loaded as a URL when it is one ("www." gets https), otherwise shown as HTML. Links go to [webCallback] (the adapter).
 * While [pagerListener] says the web content scrolls, the list does not steal its touches.
 */
@SuppressLint("ClickableViewAccessibility")
open class TWXItemStyleWebViewHolder(
    context: Context,
    listener: TWXBaseCollectionAdapter.CollectionAdapterListener,
    centerSet: ConstraintSet,
    noCenterSet: ConstraintSet,
    centerButCenterInvisible: ConstraintSet,
    webCallback: TWXWebView.TWXCallbackWebView,
    project: TWXProject,
    webViewListener: TWXWebViewListener,
    protected val pagerListener: TWXViewPager.OnViewPager2Listener
) : TWXItemStyleViewHolder(context, listener, centerSet, noCenterSet, centerButCenterInvisible, project) {

    protected val webView = TWXWebView(context, webViewListener, null, "AllalinContentRepository", "AllalinCustomFonts")
    /**
     * Untrimmed contentData of the last load, null at first; a first item with null contentData
     * therefore loads nothing.
     */
    private var loadedContent: String? = null

    init {
        webView.setWebViewCallback(webCallback)
        (context as? TWXWebView.CustomViewListener)?.let { webView.setCustomViewListener(it) }
        // Transparent so the cell background and the style layers beneath show through.
        webView.setBackgroundColor(Color.TRANSPARENT)
        // Returning false keeps the web view's own touch handling; it only asks the parents not to
        // intercept while scrolling is allowed.
        webView.setOnTouchListener { v, _ ->
            if (pagerListener.isWebViewPagerScrollable) v.parent?.requestDisallowInterceptTouchEvent(true)
            false
        }
        itemView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            // Resumes on every attach, pairing with the pause in onUnbind.
            override fun onViewAttachedToWindow(v: View) = webView.onResume()
            override fun onViewDetachedFromWindow(v: View) {}
        })
    }

    override fun onBind(relatedCollection: TWXCollection?, item: TWXContentItem?, style: TWXItemStyle, fonts: List<TWXCustomFont>?, isDebug: Boolean) {
        super.onBind(relatedCollection, item, style, fonts, isDebug)
        // Added last, so it covers the whole cell above all style layers.
        cell.addLayer(webView, 0.0, 0.0, 1.0, 1.0)
        val content = item?.contentData
        // Compared before trimming, so content that differs only by surrounding spaces still
        // reloads.
        if (content != loadedContent) {
            loadedContent = content
            load(content?.trim())
        }
    }

    protected open fun load(content: String?) {
        when {
            content.isNullOrEmpty() -> webView.loadUrl("about:blank")
            content.startsWith("www.", true) -> webView.loadUrl("https://$content")
            URL_PREFIXES.any { content.startsWith(it, true) } -> webView.loadUrl(content)
            else -> webView.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null)
        }
    }

    /** The web view stops its timers and media while off screen. */
    override fun onUnbind() {
        super.onUnbind()
        webView.onPause()
    }

    protected companion object {
        val URL_PREFIXES = listOf("http://", "https://", "file://", "about:")
    }
}
