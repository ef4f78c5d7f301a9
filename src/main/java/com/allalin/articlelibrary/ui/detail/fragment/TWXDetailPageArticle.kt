/*
 * Builds the article view once the item's files are on disk: either a button that opens the item's
 * PDF, or a pull-to-refresh layout around a web view that loads one local HTML file at a time.
 * pageFiles and shownPage drive paging. showPage is the only place that loads a file, and before
 * the web view exists it only records the start page in pageNumber. Every link is either handled
 * inside this fragment or handed to the host; only a null URL is left to the web view.
 */
package com.allalin.articlelibrary.ui.detail.fragment

import android.graphics.Bitmap
import android.net.Uri
import android.os.Message
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.RelativeLayout
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.data.callbacks.TWXCallback
import com.allalin.articlelibrary.data.userSettings.TWXReaderSettings
import com.allalin.articlelibrary.kits.TWXDeviceKit
import com.allalin.articlelibrary.kits.TWXJavaScriptKit
import com.allalin.articlelibrary.ui.TWXNavigator
import com.allalin.articlelibrary.ui.TWXUrlNavigator
import com.allalin.articlelibrary.ui.activities.base.TWXBaseCollectionActivity
import com.allalin.pageslibrary.models.interfaces.IPageViewHolder
import com.allalin.pageslibrary.views.webview.TWXWebView
import java.io.File

/**
 * Detail page of a downloaded item: `index.html`, then `page2.html`, `page3.html`, … of the item's
 * local folder, one page at a time in a TWXWebView (a paged article). Page links (next/previous/
 * first/last page, article top/bottom) move inside the article, all other links go to the host
 * through onLoadURL. A pdf item shows a button that opens the PDF viewer.
 */
class TWXDetailPageArticle : TWXDetailPage(), IPageViewHolder, TWXWebView.TWXCallbackWebView {

    private var webView: TWXWebView? = null
    private var refreshLayout: SwipeRefreshLayout? = null
    /**
     * The article's pages in order; empty until the content view is built, and for a PDF item.
     */
    private var pageFiles: List<File> = emptyList()

    /**
     * Index of the file loaded in the web view; -1 while none is loaded.
     */
    private var shownPage = 0

    override val currentPage: Int
        get() = shownPage

    override val pagesCount: Int
        get() = pageFiles.size

    /** Index of the last page (0 for a one-page article); the host passes it on as the last page number. */
    val pageNumberCount: Int
        get() = (pagesCount - 1).coerceAtLeast(0)

    /**
     * Before the web view exists this is the requested start page, not a loaded one.
     */
    fun getCurrentPageNumber(): Int = if (webView != null) currentPage else pageNumber

    /** Shows the downloaded content; a second call while it is shown changes nothing. */
    override fun onCreateContentCompleteView() {
        val context = activityContext ?: return
        val layout = mainLayout ?: return
        if ((webView ?: refreshLayout)?.parent != null) return
        val folder = contentItem?.localFolder(context) ?: return
        layout.removeAllViews()
        loadingLayout = null
        // Null when the folder cannot be listed; any file ending in .pdf, in any letter case,
        // counts.
        val pdf = File(folder).listFiles()?.firstOrNull { it.name.endsWith(".pdf", true) }
        // An index.html wins over a PDF, so the button only appears for a folder without one.
        if (!File(folder, "index.html").isFile && pdf != null) {
            val open = Button(context)
            open.text = contentItem?.title
            open.setOnClickListener {
                // through the PDF screen, which runs the purchase checks before the viewer opens
                val host = activity as? TWXBaseCollectionActivity ?: return@setOnClickListener
                TWXNavigator.navigateToContentItem(contentItem, collection, project ?: return@setOnClickListener, pageNumber, host, host.launcher)
            }
            layout.addView(open, RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT).apply { addRule(RelativeLayout.CENTER_IN_PARENT) })
            return
        }
        // Numbers pages from 1 and stops at the first missing file: index.html, page2.html and
        // page4.html give two pages.
        pageFiles = generateSequence(1) { it + 1 }
            .map { File(folder, if (it == 1) "index.html" else "page$it.html") }
            .takeWhile { it.isFile }.toList()
        // Reached when there is neither an index.html nor a PDF.
        if (pageFiles.isEmpty()) {
            onContentItemError(getString(R.string.error_could_not_open, contentItem?.title))
            return
        }
        val web = TWXWebView(context, twxWebViewListener, folder, "AllalinContentRepository", "AllalinCustomFonts")
        web.setWebViewCallback(this)
        web.setCustomViewListener(activity as? TWXWebView.CustomViewListener)
        webView = web
        val refresh = SwipeRefreshLayout(context)
        // Pull-to-refresh only works when the host implements PageListener; the host's callback
        // stops the spinner.
        refresh.isEnabled = activity is PageListener
        refresh.setOnRefreshListener {
            (activity as? PageListener)?.refresh(object : TWXCallback {
                override fun callback() {
                    refresh.isRefreshing = false
                }
            })
        }
        refresh.addView(web, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        refreshLayout = refresh
        layout.addView(refresh, RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT))
        // Forces the next line to load even when the start page is 0, which would otherwise equal
        // currentPage and be skipped.
        shownPage = -1
        showPage(pageNumber, false)
    }

    override fun onBackPressed(): Boolean {
        // On the first page, or with no web view, the host handles back.
        if (webView == null || currentPage <= 0) return false
        showPreviousPage(false)
        return true
    }

    override fun showNextPage(animated: Boolean) = showPage(currentPage + 1, animated)

    override fun showPreviousPage(animated: Boolean) = showPage(currentPage - 1, animated)

    /** Loads page [index] (clamped to the article); before the content is shown it only sets the start page. */
    override fun showPage(index: Int, animated: Boolean) {
        val web = webView
        if (web == null || pageFiles.isEmpty()) {
            pageNumber = index.coerceAtLeast(0)
            return
        }
        // Example with three pages: 5 loads page 2 and -1 loads page 0; asking for the page
        // already shown loads nothing, so next on the last page does nothing.
        val page = index.coerceIn(0, pageFiles.size - 1)
        if (page == currentPage) return
        shownPage = page
        // Kept equal to the shown page, so getCurrentPageNumber still returns it after the web
        // view is destroyed.
        pageNumber = page
        web.loadUrl(Uri.fromFile(pageFiles[page]).toString())
    }

    override fun onReset(animated: Boolean, callback: TWXCallback?) {
        webView?.scrollTo(0, 0)
        callback?.callback()
    }

    override fun goToBottomOfPage(animated: Boolean) {
        webView?.pageDown(true)
    }

    /** A link to one of the article's own pages shows that page; page links move; the rest goes to the host. */
    override fun shouldOverrideUrlLoading(view: WebView?, url: String?, extern: Boolean): Boolean {
        if (url == null) return false
        val uri = Uri.parse(url)
        // A link counts as one of the article's pages when it uses the file scheme and its path
        // matches a page file.
        val own = pageFiles.indexOfFirst { Uri.fromFile(it).path == uri.path }
        if (uri.scheme.equals("file", true) && own >= 0) {
            showPage(own, false)
            return true
        }
        if (TWXUrlNavigator.onLoadArticlePageOrLocation(uri, this) != null) return true
        val context = activityContext
        if (uri.scheme.equals("tp-device-info", true) && context != null && view != null) {
            // answered here: the host's URL router has no access to this page's web view
            TWXJavaScriptKit.runGetDeviceInfo(uri, view, TWXDeviceKit.getUUID(context)!!, TWXReaderSettings.appVersion(context),
                TWXReaderSettings.appIdentifier(context), project?.entitlementToken)
            return true
        }
        // All remaining links go to the host, and returning true keeps the web view from loading
        // them.
        onLoadURL(url, extern)
        return true
    }

    /** A popup's first URL is handled as an external link. */
    override fun onCreateWindow(view: WebView?, resultMsg: Message?): Boolean {
        // The popup web view only exists to catch the first URL the page opens in it.
        val popup = WebView(activityContext ?: return false)
        popup.webViewClient = object : WebViewClient() {
            var done = false
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                // Later starts, such as the stopped load, are ignored, so the URL reaches the host
                // once.
                if (done) return
                done = true
                view.stopLoading()
                onLoadURL(url, true)
            }
        }
        // Without a message carrying a WebViewTransport, no window is opened and false is
        // returned.
        val msg = resultMsg ?: return false
        (msg.obj as? WebView.WebViewTransport ?: return false).webView = popup
        msg.sendToTarget()
        return true
    }

    override fun onStartLoading() {}

    override fun onFinishedLoading() {}

    override fun onError(error: String?) {}

    override fun onReceivedTitle(title: String?) {}

    override fun registerWebLinkAnalyticEvent(uri: Uri) {}

    override fun onCloseWindow() {}

    override fun onDestroyView() {
        // Clearing the fields lets the next onCreateContentCompleteView build a new web view.
        webView?.destroy()
        webView = null
        refreshLayout = null
        super.onDestroyView()
    }

    /** Host of the article pages: pull-to-refresh inside an article. */
    interface PageListener {
        fun refresh(endRefreshing: TWXCallback?)
    }
}
