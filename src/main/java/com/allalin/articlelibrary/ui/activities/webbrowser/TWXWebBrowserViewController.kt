/*
 * An in-app web browser screen that opens the URL passed in its launching intent inside a
 * TWXWebView and shows back, forward, reload and stop actions in the action bar. The webview
 * reports its loading state through onStartLoading, onFinishedLoading and onError. Each of these
 * sets isLoading and invalidates the options menu, so onPrepareOptionsMenu can decide which icons
 * are visible. shouldOverrideUrlLoading lets web and file links load in place, sends mailto, tel
 * and intent links to other handlers, and gives every other link to TWXUrlNavigator, with an
 * external viewer as the fallback. onShowCustomView and onHideCustomView work as a pair: one swaps
 * a full-screen view into an overlay container and hides the bars, and the other reverses this.
 */
package com.allalin.articlelibrary.ui.activities.webbrowser

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Message
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowManager
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.RelativeLayout

import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts

import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.data.userSettings.TWXReaderSettings
import com.allalin.articlelibrary.kits.TWXActivityKit
import com.allalin.articlelibrary.kits.TWXColorKit
import com.allalin.articlelibrary.kits.TWXDrawableKit
import com.allalin.articlelibrary.kits.core.TWXLogger
import com.allalin.articlelibrary.ui.TWXAlerter
import com.allalin.articlelibrary.ui.TWXNavigator
import com.allalin.articlelibrary.ui.TWXUrlNavigator
import com.allalin.articlelibrary.ui.activities.base.TWXBaseActivity
import com.allalin.articlelibrary.util.analytics.TWXNewAnalyticsService
import com.allalin.pageslibrary.views.webview.TWXWebView

import java.util.Locale

/**
 * The project, collection, contentItem and optionsMenu members are used here but not declared in
 * this class. Most link and analytics paths dereference project with !!, so they need it to be
 * present.
 */
class TWXWebBrowserViewController: TWXBaseActivity(), TWXWebView.TWXCallbackWebView,
        TWXWebView.CustomViewListener {

    /* Main Menu */
    private var kPreviousMenuId: Int = 0
    /**
     * These item ids are passed to menu.add and matched in onOptionsItemSelected. They must stay
     * distinct from each other and from android.R.id.home.
     */
    private val kNextMenuId: Int = 1
    private val kReloadMenuId: Int = 2
    private val kStopMenuId: Int = 3
    /**
     * These are assigned in onCreateOptionsMenu and dereferenced with !! in onPrepareOptionsMenu,
     * which relies on the menu being created before it is prepared.
     */
    private var mMenuBack: MenuItem? = null
    private var mMenuForward: MenuItem? = null
    private var mMenuReload: MenuItem? = null
    private var mMenuStop: MenuItem? = null

    /* Webview */
    private var mCustomView: View? = null
    /**
     * This is the webview that was hidden when a custom view appeared. onHideCustomView makes it
     * visible again, instead of using its own webView argument.
     */
    private var mCustomWebview: WebView? = null
    private var mContext: Context? = null
    /**
     * This overlay is added after the webview, so it draws above it. It holds nothing until
     * onShowCustomView adds a view to it.
     */
    private var mCustomViewContainer: RelativeLayout? = null
    private var mCustomViewCallback: WebChromeClient.CustomViewCallback? = null
    private var mWebView: TWXWebView? = null
    /**
     * This is true between a shown and a hidden custom view, and onBackPressed reads it to tear
     * the view down first.
     */
    private var fullScreenWebview: Boolean = false
    /**
     * This records whether the action bar was visible before a custom view was shown, so
     * onHideCustomView restores the bar only in that case.
     */
    private var actionBarShowing: Boolean = false
    private var isLoading: Boolean = false

    /* Collection */
    private var currentPageNumber: Int = 0

    /**
     * Registering the launcher as a field initializer runs it before the activity starts, as the
     * result API requires. The navigators receive this launcher when they open other screens.
     */
    private val launcher = registerForActivityResult(ActivityResultContracts.StartActivityForResult(), ::onLauncherResult)

    /**
     * Results from screens started through the launcher are ignored.
     */
    private fun onLauncherResult(result: ActivityResult) {

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mContext = this

        /* Intent params */
        val url = intent.getStringExtra("url")
        // project, collection and contentItem may be absent, but several later paths assert project.
        project = intent.getParcelableExtra("project")
        collection = intent.getParcelableExtra("collection")
        contentItem = intent.getParcelableExtra("contentItem")
        currentPageNumber = intent.getIntExtra("page_number",0)
        // The title shows a loading placeholder until onReceivedTitle supplies the page title.
        configureWithProject(project, true, getString(R.string.loading))

        // Content container
        val screenLayout = RelativeLayout(this)
        val screenLayoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        screenLayout?.setBackgroundColor(Color.WHITE)

        // Webview
        mWebView = TWXWebView(this, twxWebviewListener, null, "AllalinContentRepository", "AllalinCustomFonts")
        mWebView?.setWebViewCallback(this)
        mWebView?.setCustomViewListener(this)
        val webviewParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        screenLayout.addView(mWebView, webviewParams)
        mWebView?.loadUrl(url!!)

        // Custom container
        mCustomViewContainer = RelativeLayout(this)
        screenLayout.addView(mCustomViewContainer)

        // Content view
        setContentView(screenLayout, screenLayoutParams)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The tint defaults to the reader settings colour, but a project's nav bar tint takes
        // precedence when a project was passed.
        var menuColor = TWXReaderSettings.navBarTintColor()
        if (project != null) {
            menuColor = TWXColorKit.parseColor(project?.navBarTintColor)
        }

        /* Previous menu */
        mMenuBack = menu.add(0, kPreviousMenuId, 0, translate(R.string.back_button))
        mMenuBack?.setIcon(R.drawable.ic_arrow_back)
        // Each icon is read back with !! right after setIcon, so the tint is applied to the
        // drawable that was just set.
        TWXDrawableKit.setTintColorSrcIn(mMenuBack?.icon!!, menuColor)
        mMenuBack?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

        /* Next menu */
        mMenuForward = menu.add(0, kNextMenuId, 0, translate(R.string.forward_button))
        mMenuForward?.setIcon(R.drawable.ic_arrow_forward)
        TWXDrawableKit.setTintColorSrcIn(mMenuForward?.icon!!, menuColor)
        mMenuForward?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

        /* Reload menu */
        mMenuReload = menu.add(0, kReloadMenuId, 0, translate(R.string.reload_button))
        mMenuReload?.setIcon(R.drawable.ic_refresh)
        TWXDrawableKit.setTintColorSrcIn(mMenuReload?.icon!!, menuColor)
        mMenuReload?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

        /* Stop menu */
        mMenuStop = menu.add(0, kStopMenuId, 0, translate(R.string.close_button))
        mMenuStop?.setIcon(R.drawable.ic_close)
        TWXDrawableKit.setTintColorSrcIn(mMenuStop?.icon!!, menuColor)
        mMenuStop?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

        /* Here's the bar */
        super.onCreateOptionsMenu(menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * While a page loads, only stop is shown. Otherwise, back and forward follow the webview
     * history; for example, on the first page with nothing ahead, both are hidden and only reload
     * shows.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        if (isLoading) {
            mMenuBack!!.isVisible = false
            mMenuForward!!.isVisible = false
            mMenuStop!!.isVisible = true
            mMenuReload!!.isVisible = false
        } else {
            mMenuBack!!.isVisible = mWebView!!.canGoBack()
            mMenuForward!!.isVisible = mWebView!!.canGoForward()
            mMenuStop!!.isVisible = false
            mMenuReload!!.isVisible = true
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == kPreviousMenuId) {
            mWebView!!.goBack()
            return true
        } else if (item.itemId == kNextMenuId) {
            mWebView!!.goForward()
            return true
        } else if (item.itemId == kReloadMenuId) {
            mWebView!!.reload()
            return true
        } else if (item.itemId == kStopMenuId) {
            mWebView!!.stopLoading()
            return true
        } else if (item.itemId == android.R.id.home) {
            onBackPressed()
        }
        return false
    }

    override fun onReceivedTitle(title: String?) {
        // The page title replaces the loading placeholder, and a null title throws at title!!.
        configureWithProject(project, true, title!!)
    }

    override fun onResume() {
        // The webview is resumed before super. Because resumeTimers is global to WebView, it also
        // restarts timers paused by onPause. Any exception is logged rather than rethrown.
        if (mWebView != null) {
            try {
                mWebView!!.onResume()
                mWebView!!.resumeTimers()
            }
            catch (e: Exception) { TWXLogger.error(e) }
        }
        super.onResume()
    }

    override fun onPause() {
        // This mirrors onResume. pauseTimers stops JavaScript timers for all webviews in the
        // process while this screen is paused.
        if (mWebView != null) {
            try {
                mWebView!!.onPause()
                mWebView!!.pauseTimers()
            }
            catch (e: Exception) { TWXLogger.error(e) }
        }
        super.onPause()
    }

    /**
     * The three loading callbacks only flip isLoading and request a menu rebuild. An error is
     * treated the same as a finished load.
     */
    override fun onStartLoading() {
        isLoading = true
        invalidateOptionsMenu()
    }

    override fun onFinishedLoading() {
        isLoading = false
        invalidateOptionsMenu()
    }

    override fun onError(error: String?) {
        isLoading = false
        invalidateOptionsMenu()
    }

    override fun shouldOverrideUrlLoading(view: WebView?, url: String?, extern: Boolean): Boolean {
        val uri = Uri.parse(url)

        if (uri.scheme != null && (uri.scheme.equals("http", true) || uri.scheme.equals("https", true)
                        || uri.scheme.equals("file", true))) {
            // Use all mature urls for now, but not when this tag is set, then we load it on the device browser
            if (!uri.toString().contains("tp-open-in-device-browser=1")) {
                // Facebook workaround
                if (uri.host != null && uri.host.equals("www.facebook.com", true) && uri.path != null && uri.path!!.lowercase(Locale.getDefault()).contains("dialog/return/close")) {
                    onCloseWindow()
                    return false
                }
                return false
            }
        }
        // mailto
        if (uri.scheme != null && uri.scheme.equals("mailto", true)) {
            TWXNavigator.navigateToEmailSheet(uri, mContext!!)
            return true

        }
        // Call
        if (url!!.startsWith("tel:") || url.startsWith("callto:")) {
            TWXNavigator.navigateToCall(mContext!!, url)
            return true
        } else if (url.startsWith("intent")) {
            val intentUri = Uri.parse(url.replaceFirst("intent", "http"))
            val intent = Intent(Intent.ACTION_VIEW, intentUri)
            startActivity(intent)
            return true
        }
            // Article or collection parsing
        else {
            val activity: Activity = this
            // Open the url outside the app when the url navigator does not handle it
            if (!TWXUrlNavigator(url, activity, launcher, project!!, collection, null, mWebView).start(object: TWXUrlNavigator.TpCollectionCallback {

                /* Trigger by the UrlNavigator */
                override fun onUrlLoadIsSameCollection(contentItem: TWXContentItem?, pageNumber: Int) {
                    if (contentItem != null) {
                        TWXNavigator.navigateToContentItem(contentItem, collection, project!!, pageNumber, activity, launcher)
                    } else {
                        TWXNavigator.navigateToViewControllerForCollection(collection, null, project!!, activity, true, pageNumber, launcher)
                    }
                    activity.finish()
                }

                override fun onUrlLoadIsSameContentItem(pageNumber: Int) {
                }
            })) {
                try {
                    val externalUri = Uri.parse(url)
                    val intent = Intent(Intent.ACTION_VIEW, externalUri)
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
                    mContext!!.startActivity(intent)
                } catch (e: Exception) {
                   TWXLogger.error(e)
                }
            }

            // Every URL that reaches this branch is treated as handled, whether or not the
            // fallback opened anything.
            return true

        }
    }

    /**
     * For popup windows, a plain WebView is returned through the message transport, and returning
     * true tells the opener that a window was created. That webview never displays pages itself;
     * the first page start is handed to TWXUrlNavigator.
     */
    override fun onCreateWindow(view: WebView?, resultMsg: Message?): Boolean {
        val wv = WebView(mContext!!)
        wv.webViewClient = object : WebViewClient() {
            var hasLoaded = false
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                // hasLoaded makes sure only the first navigation in the popup reaches the
                // navigator, and later redirects are ignored.
                if (hasLoaded) return
                hasLoaded = true
                TWXLogger.info("Loading popup view: $url")
                TWXUrlNavigator.onLoadUrlOnLoadUri(url, project!!, collection, contentItem, currentPageNumber, mContext as Activity, launcher, null)
                super.onPageStarted(view, url, favicon)
            }
        }

        // File and content access are disabled for the popup. The file-URL universal access flags
        // are set only below Android R.
        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.R) {
            wv.settings.allowUniversalAccessFromFileURLs = false
        }
        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.R) {
            wv.settings.allowFileAccessFromFileURLs = false
        }
        wv.settings.allowFileAccess = false
        wv.settings.allowContentAccess = false
        val transport = resultMsg!!.obj as WebView.WebViewTransport
        transport.webView = wv
        resultMsg.sendToTarget()
        return true
    }

    override fun registerWebLinkAnalyticEvent(uri: Uri) {
        // Because && binds tighter than ||, an event is tracked when the link has a path not
        // starting with # or contains tp- with a content item present. The zero-based page is
        // reported plus one, so page 0 is reported as 1.
        if (uri.scheme != null && (uri.getScheme().equals("http", true) || uri.getScheme().equals("https", true) ||
                        uri.toString().contains("tp-"))) {
            if (uri.path != null && uri.path!!.startsWith("#") == false ||
                    (uri.toString().contains("tp-") && contentItem != null)) {

                // Analytics
                val analyticsService = TWXNewAnalyticsService.getInstance(this)
                analyticsService?.trackWebLink(project!!, collection, contentItem, currentPageNumber + 1, uri.toString())
            }
        }
    }

    override fun configureWithProject(project: TWXProject?, showBackButton: Boolean, title: String?) {
        // This forwards the action bar and options menu of this activity to TWXActivityKit, which
        // applies the title and back button.
        TWXActivityKit.configureWithProject(this, this@TWXWebBrowserViewController.supportActionBar, optionsMenu, project, showBackButton, title)
    }

    /**
     * This is called by the webview and by the Facebook close workaround, and it closes the whole
     * screen.
     */
    override fun onCloseWindow() {
        finish()
    }

    override fun onBackPressed() {
        // A visible custom view is torn down first, and the default back handling still runs
        // afterwards.
        if(fullScreenWebview) onHideCustomView(mCustomWebview)
        super.onBackPressed()
    }

    override fun onDatabaseError(e: Exception?) {
        // e!! throws if the callback is given no exception.
        TWXAlerter.showError(e!!.localizedMessage, this)
    }

    override fun onShowCustomView(view: View?, callback: WebChromeClient.CustomViewCallback?, webView: WebView?) {
        // Orientation is unlocked, and the status bar is hidden with the insets controller on R
        // and above, or with FLAG_FULLSCREEN below R.
        this.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            if (window.insetsController != null) {
                window.insetsController!!.hide(WindowInsets.Type.statusBars())
            }
        } else {
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }

        // If the bar is hidden while a custom view already exists, the earlier value of
        // actionBarShowing is kept, so the bar's original state is not lost.
        if (this.supportActionBar!!.isShowing) {
            actionBarShowing = true
            TWXActivityKit.hideNavigationTools(this)
        } else if (mCustomView == null) {
            actionBarShowing = false
        }


        this.mCustomWebview = webView

        // A second custom view is rejected immediately through its own callback, but
        // mCustomWebview was already updated above.
        if (mCustomView != null) {
            callback!!.onCustomViewHidden()
            return
        }


        this.mCustomView = view
        // The webview is hidden and the view fills the overlay. The callback is kept so
        // onHideCustomView can notify it.
        webView!!.visibility = View.GONE
        val videoLayoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        this.mCustomViewContainer!!.addView(view, videoLayoutParams)
        this.mCustomViewCallback = callback
        fullScreenWebview = true
    }

    override fun onHideCustomView(webView: WebView?) {
        // The title, status bar and action bar are restored even when no custom view is present;
        // only the view teardown below is skipped then.
        this.configureWithProject(project, true,  getString(R.string.loading))

        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.R) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }
        else {
            if (window.insetsController != null) {
                window.insetsController!!.show(WindowInsets.Type.statusBars())
            }
        }

        if (actionBarShowing) {
            TWXActivityKit.showNavigationTools(this)
        }

        if (this.mCustomView == null) {
            return
        }

        // This reverses onShowCustomView in order: the webview is shown, the overlay is emptied,
        // the webview is notified, and the state is cleared so a new custom view is accepted.
        mCustomWebview!!.visibility = View.VISIBLE
        mCustomView!!.visibility = View.GONE
        mCustomViewContainer!!.removeView(mCustomView)
        mCustomViewCallback!!.onCustomViewHidden()
        mCustomView = null
        fullScreenWebview = false
    }
}
