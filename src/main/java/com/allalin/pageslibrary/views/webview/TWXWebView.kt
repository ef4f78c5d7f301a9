/*
 * Builds a content-page WebView whose settings, JavaScript bridge objects and clients are all
 * fixed in the constructor. Callers then attach a TWXCallbackWebView and a CustomViewListener
 * through the setters. These can be set or cleared at any time, because every client method reads
 * the current field and falls back to doing nothing, or to a platform default, when it is null.
 * Every URL load passes through route: the two custom-variable schemes are consumed there, and any
 * other URL is first reported for analytics and then decided by the callback.
 */
package com.allalin.pageslibrary.views.webview

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Message
import android.view.View
import android.webkit.GeolocationPermissions
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.allalin.pageslibrary.models.interfaces.TWXWebViewListener
import java.io.File

/**
 * WebView for content pages. Custom-variable bridge URLs go to [listener], every other URL load to
 * the [TWXCallbackWebView] callback; chrome events go to the callback, geolocation prompts to the
 * context (when it is a [TWXGeoPermissionListener]) and fullscreen video to the [CustomViewListener].
 * [extra] may be the local folder of the shown content: the repository JS interface reads files
 * inside it only.
 */
@SuppressLint("SetJavaScriptEnabled", "ViewConstructor")
class TWXWebView(
    context: Context,
    private val listener: TWXWebViewListener,
    private val extra: Any? = null,
    repositoryInterfaceName: String,
    fontsInterfaceName: String
) : WebView(context) {

    private var callback: TWXCallbackWebView? = null
    private var customViewListener: CustomViewListener? = null

    init {
        // Page script can reach the two bridge objects below only with JavaScript on.
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.allowFileAccess = true
        settings.setGeolocationEnabled(true)
        // With multiple windows on, target=_blank links and window.open reach onCreateWindow
        // instead of loading in this view.
        settings.setSupportMultipleWindows(true)
        settings.javaScriptCanOpenWindowsAutomatically = true
        settings.mediaPlaybackRequiresUserGesture = false
        // Each object is exposed under a name the caller supplies; pages see only its
        // @JavascriptInterface methods.
        addJavascriptInterface(Repository(), repositoryInterfaceName)
        addJavascriptInterface(Fonts(), fontsInterfaceName)
        webViewClient = Client()
        webChromeClient = Chrome()
    }

    fun setWebViewCallback(cb: TWXCallbackWebView?) {
        callback = cb
    }

    fun setCustomViewListener(l: CustomViewListener?) {
        customViewListener = l
    }

    /** Bridge URLs go to the listener; everything else to the callback (false = let the WebView load it). */
    private fun route(view: WebView, url: String): Boolean {
        // The true argument makes the match ignore case; returning true keeps the WebView from
        // loading the bridge URL itself.
        if (url.startsWith("tp-get-custom-vars:", true)) {
            listener.onGetCustomVars(url, view)
            return true
        }
        if (url.startsWith("tp-set-custom-vars:", true)) {
            listener.onSetCustomVars(url)
            return true
        }
        // Without a callback the URL loads in place and no analytics event is recorded.
        val cb = callback ?: return false
        // Every non-bridge URL is recorded before the callback decides, even one it then lets
        // load.
        cb.registerWebLinkAnalyticEvent(Uri.parse(url))
        return cb.shouldOverrideUrlLoading(view, url, false)
    }

    private inner class Client : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
            route(view, request.url.toString())

        @Deprecated("Deprecated in Java")
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean = route(view, url)

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            callback?.onStartLoading()
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            callback?.onFinishedLoading()
        }

        override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
            // True for main-frame requests and for a null request, so failing images or scripts
            // inside a page raise no error.
            if (request?.isForMainFrame != false) callback?.onError(error?.description?.toString())
        }
    }

    private inner class Chrome : WebChromeClient() {
        override fun onReceivedTitle(view: WebView?, title: String?) {
            callback?.onReceivedTitle(title)
        }

        override fun onCreateWindow(view: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?): Boolean =
            callback?.onCreateWindow(view, resultMsg) ?: false

        override fun onCloseWindow(window: WebView?) {
            callback?.onCloseWindow()
        }

        override fun onGeolocationPermissionsShowPrompt(origin: String?, cb: GeolocationPermissions.Callback?) {
            val geo = context as? TWXGeoPermissionListener
            // Without a listener the prompt is denied with retain false, so the same origin is
            // asked again next time.
            if (geo != null) geo.geoPermissionListener(origin, cb) else cb?.invoke(origin, false, false)
        }

        override fun onShowCustomView(view: View?, cb: WebChromeClient.CustomViewCallback?) {
            val l = customViewListener
            // With no listener the page is told at once that fullscreen ended, so the video stays
            // inline.
            if (l != null) l.onShowCustomView(view, cb, this@TWXWebView) else cb?.onCustomViewHidden()
        }

        override fun onHideCustomView() {
            customViewListener?.onHideCustomView(this@TWXWebView)
        }
    }

    /** Text of a file inside the content folder given as [extra]; null outside it or when missing. */
    private inner class Repository {
        @JavascriptInterface
        fun getResource(path: String?): String? {
            // Both paths are made canonical, which resolves ".", ".." and symbolic links. Example:
            // with base /c, "a/t.json" gives /c/a/t.json and is read, while "../x" gives /x and
            // fails the prefix test. The added separator keeps a sibling such as /c2/x out, and it
            // also rejects the base folder itself.
            val base = (extra as? String ?: (extra as? File)?.path ?: return null).let { File(it).canonicalFile }
            val file = File(base, path ?: return null).canonicalFile
            return if (file.path.startsWith(base.path + File.separator) && file.isFile) file.readText() else null
        }
    }

    /** file:// URL of an installed custom font (`<files>/fonts/<name>`), null when there is none. */
    private inner class Fonts {
        @JavascriptInterface
        fun getCustomFont(name: String?): String? {
            if (name.isNullOrEmpty() || name.contains('/') || name.contains("..")) return null
            val file = File(context.filesDir, "fonts/$name")
            return if (file.isFile) Uri.fromFile(file).toString() else null
        }
    }

    interface TWXCallbackWebView {
        fun onStartLoading()
        fun onFinishedLoading()
        fun onError(error: String?)
        fun onReceivedTitle(title: String?)
        /**
         * Returns true when the callback handled the URL, or false to let the WebView load it;
         * route always passes extern as false.
         */
        fun shouldOverrideUrlLoading(view: WebView?, url: String?, extern: Boolean): Boolean
        fun onCreateWindow(view: WebView?, resultMsg: Message?): Boolean
        fun registerWebLinkAnalyticEvent(uri: Uri)
        fun onCloseWindow()
    }

    interface CustomViewListener {
        fun onShowCustomView(view: View?, callback: WebChromeClient.CustomViewCallback?, webView: WebView?)
        fun onHideCustomView(webView: WebView?)
    }

    interface TWXGeoPermissionListener {
        fun geoPermissionListener(origin: String?, callback: GeolocationPermissions.Callback?)
    }
}
