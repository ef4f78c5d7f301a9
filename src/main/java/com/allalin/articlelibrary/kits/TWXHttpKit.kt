/*
 * Network check and OkHttp set-up. getOkHttpClient returns a builder rather than a client, so
 * callers can add more before build(). Each call creates a new Cache over the same directory.
 */
package com.allalin.articlelibrary.kits

import android.content.Context
import android.net.ConnectivityManager
import okhttp3.Cache
import okhttp3.OkHttpClient
import java.io.File
import java.util.concurrent.TimeUnit

object TWXHttpKit {
    const val DEVICE_ID_HEADER = "X-Device-Id"

    /** True when a connected network is active. */
    @Suppress("DEPRECATION")
    fun isReachable(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager? ?: return false
        return cm.activeNetworkInfo?.isConnected == true
    }

    /**
     * A client builder with 30-s timeouts. [useDeviceId] adds the device id header to every request;
     * [noCache] sends `Cache-Control: no-cache`, otherwise responses are cached in the app cache dir.
     */
    fun getOkHttpClient(context: Context, useDeviceId: Boolean, noCache: Boolean): OkHttpClient.Builder {
        // The application context is used so the cache and the interceptor do not hold on to an
        // activity.
        val appContext = context.applicationContext ?: context
        val builder = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
        // Up to 10 × 1024 × 1024 = 10485760 bytes of responses are cached under cacheDir/http.
        if (!noCache) builder.cache(Cache(File(appContext.cacheDir, "http"), 10L * 1024 * 1024))
        if (useDeviceId || noCache) {
            // The interceptor is only added when a header is needed. The device id is looked up on
            // every request, and a null id is not sent.
            builder.addInterceptor { chain ->
                val request = chain.request().newBuilder()
                if (useDeviceId) TWXDeviceKit.getUUID(appContext)?.let { request.header(DEVICE_ID_HEADER, it) }
                if (noCache) request.header("Cache-Control", "no-cache")
                chain.proceed(request.build())
            }
        }
        return builder
    }
}
