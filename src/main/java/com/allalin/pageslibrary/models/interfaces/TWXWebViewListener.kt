package com.allalin.pageslibrary.models.interfaces

import android.webkit.WebView

/**
 * Receives the custom-variable bridge URLs of a TWXWebView.
 */
interface TWXWebViewListener {
    /** `tp-get-custom-vars:` – the page asks for the stored custom variables. */
    fun onGetCustomVars(url: String, view: WebView)

    /** `tp-set-custom-vars:` – the page stores custom variables. */
    fun onSetCustomVars(url: String)
}
