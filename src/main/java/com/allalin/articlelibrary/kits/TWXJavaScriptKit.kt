/*
 * Each public run method builds one JSONObject and passes it to run. run takes the function name
 * from the URI's callback parameter through callbackName and queryUri, and evaluates name(json) in
 * the web view. Without a valid name, nothing is evaluated.
 */
package com.allalin.articlelibrary.kits

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.data.userSettings.TWXCustomVars
import org.json.JSONObject

/**
 * Answers the JS bridge URLs of web content: calls the JS function named by the URI's `callback`
 * query parameter with one JSON object, on the main thread.
 */
object TWXJavaScriptKit {

    /**
     * Matches dotted identifiers such as f or app.handlers.done. Parentheses, quotes or spaces
     * fail, so the value can only be a name path.
     */
    private val functionName = Regex("[A-Za-z_$][\\w$]*(\\.[A-Za-z_$][\\w$]*)*")

    /** `tp-get-custom-vars://?callback=f` → `f({"key":"value",…})` with the project's custom variables. */
    fun runGetCustomVars(context: Context, uri: Uri, webView: WebView, project: TWXProject) {
        val vars = TWXCustomVars.getInstance().getCustomVars(context, project.id)
        run(uri, webView, JSONObject(vars))
    }

    /** `tp-device-info://?callback=f` → `f({"uuid", "app_version", "app_identifier", "entitlement_token"})`. */
    fun runGetDeviceInfo(uri: Uri, webView: WebView, udid: String, appVersion: String?, appIdentifier: String?, entitlementToken: String?) {
        run(
            uri, webView, JSONObject()
                .put("uuid", udid)
                .put("app_version", appVersion ?: JSONObject.NULL)
                .put("app_identifier", appIdentifier ?: JSONObject.NULL)
                .put("entitlement_token", entitlementToken ?: JSONObject.NULL)
        )
    }

    /** `tp-entitlements-get-token://?callback=f` → `f({"token": …})`. */
    fun runGetEntitlementToken(uri: Uri, webView: WebView, token: String?) {
        run(uri, webView, JSONObject().put("token", token ?: JSONObject.NULL))
    }

    /** The callback name from the query (also for opaque URIs like `scheme:?callback=f`); null if absent or not a plain JS name. */
    fun callbackName(uri: Uri): String? {
        // For example, tp-share:?callback=a.b yields a.b, while callback=f() yields null.
        return queryUri(uri).getQueryParameter("callback")?.takeIf { functionName.matches(it) }
    }

    /** [uri] itself, or for an opaque URI (`scheme:?a=b`) a hierarchical one with the same query, so its parameters can be read. */
    fun queryUri(uri: Uri): Uri =
        if (uri.isOpaque) Uri.parse("tp://x?" + uri.encodedSchemeSpecificPart.substringAfter('?', "")) else uri

    private fun run(uri: Uri, webView: WebView, json: JSONObject) {
        val callback = callbackName(uri) ?: return
        // The JSONObject's string form is the argument literal, for example f({"token":null}).
        val script = "$callback($json)"
        // evaluateJavascript has to run on the main thread, so calls from other threads are posted
        // to the main looper.
        if (Looper.myLooper() == Looper.getMainLooper()) webView.evaluateJavascript(script, null)
        else Handler(Looper.getMainLooper()).post { webView.evaluateJavascript(script, null) }
    }
}
