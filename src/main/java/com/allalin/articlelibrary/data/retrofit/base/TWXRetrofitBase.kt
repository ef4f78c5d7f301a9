/*
 * Builds the requests for the server calls: URL bases derived from the configured API base, a map
 * of device and app parameters, and OkHttp requests for form, JSON, gzip and query-string use.
 * ApplicationCalls and RegisterCalls copy getBaseValues into a HashMap and add their own keys.
 * They then pass the map to postRequest with a URL from getApi. All helpers are stateless and only
 * build requests; running them and reading responses is left to the callers.
 */
package com.allalin.articlelibrary.data.retrofit.base

import android.content.Context
import android.os.Build
import com.allalin.articlelibrary.data.userSettings.TWXReaderSettings
import com.allalin.articlelibrary.kits.TWXDeviceKit
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import java.util.Locale

/**
 * Base of the server calls. The helpers live in the companion so subclasses call them unqualified
 * and other code calls them as TWXRetrofitBase.xxx. URLs come from TWXReaderSettings.apiBaseUrl.
 */
open class TWXRetrofitBase {
    companion object {
        /**
         * Used both for JSON text bodies and for the gzipped bytes of postRequestGzip, whose
         * Content-Encoding header marks the compression.
         */
        private val JSON = MediaType.parse("application/json; charset=utf-8")

        /** API base of one app, ends in "/". */
        fun getApi(appId: String): String = TWXReaderSettings.apiBaseUrl + "api/" + appId + "/"

        /**
         * The concatenation adds no separator, so apiBaseUrl must end in a slash for the path
         * pieces to join; unlike getApi, this URL carries no app id.
         */
        fun getNewAnalyticsApi(): String = TWXReaderSettings.apiBaseUrl + "analytics/"

        /** Parameters sent with every request; those needing a context are left out without one. */
        fun getBaseValues(context: Context?): Map<String, String> {
            val map = HashMap<String, String>()
            map["os_version"] = Build.VERSION.RELEASE ?: ""
            map["device_model"] = TWXDeviceKit.twxDeviceModel()
            map["language"] = Locale.getDefault().language
            // app_key is present only when applicationId() returns non-null; no empty placeholder
            // is sent.
            TWXReaderSettings.applicationId()?.let { map["app_key"] = it }
            // Without a context the map holds only os_version, device_model, language and possibly
            // app_key; RegisterCalls sets udid itself afterwards.
            if (context != null) {
                map["app_id"] = TWXReaderSettings.appIdentifier(context)
                map["app_version"] = TWXReaderSettings.appVersion(context)
                map["udid"] = TWXDeviceKit.getUUID(context) ?: ""
                map["device_type"] = TWXDeviceKit.twxDeviceType(context)
            }
            return map
        }

        /** POST with a JSON body when [paramsJsonString] is given, else a form body of [paramsHashMap]. */
        fun postRequest(context: Context?, url: String, paramsHashMap: HashMap<String, String>?, paramsJsonString: String?): Request {
            // A non-null JSON string wins, and paramsHashMap is then ignored even if it is also
            // given; context is read by neither branch.
            val body = if (paramsJsonString != null) {
                RequestBody.create(JSON, paramsJsonString)
            } else {
                val form = FormBody.Builder()
                // A null map yields an empty form body, so the request is still a POST.
                paramsHashMap?.forEach { (k, v) -> form.add(k, v) }
                form.build()
            }
            return Request.Builder().url(url).post(body).build()
        }

        /** POST of an already gzipped body. */
        fun postRequestGzip(url: String, gzip: ByteArray): Request =
            Request.Builder().url(url).header("Content-Encoding", "gzip")
                .post(RequestBody.create(JSON, gzip)).build()

        /** GET with [params] appended to the query. */
        fun getRequest(url: String, params: Map<String, String>?): Request.Builder {
            // HttpUrl.parse returns null for anything that is not an absolute http or https URL,
            // so such a url throws here before any request exists.
            val builder = HttpUrl.parse(url)!!.newBuilder()
            // addQueryParameter encodes keys and values, so the map holds raw, unencoded text.
            params?.forEach { (k, v) -> builder.addQueryParameter(k, v) }
            // Returns the builder rather than a Request so the caller can add headers before
            // build().
            return Request.Builder().url(builder.build()).get()
        }
    }
}
