/*
 * Submits analytics to two endpoints. Each call starts a new background thread and reports the
 * outcome through a TWXRetroCallback. analyticsCall builds a JSON body from the base values, the
 * given data, the app key and the device UUID, while newAnalyticsCall posts a prepared byte array
 * through postRequestGzip. Both handle the response the same way: a 2xx status calls onResponse
 * with the status code and an empty placeholder object, a failed status with a body calls
 * onFailure with the body's error text or else the HTTP message, and any thrown exception is
 * logged and passed to onFailure. Callbacks run on the worker thread, not the main thread.
 */
package com.allalin.articlelibrary.data.retrofit.calls

import android.content.Context

import com.allalin.articlelibrary.data.retrofit.base.TWXRetroCallback
import com.allalin.articlelibrary.data.retrofit.base.TWXRetrofitBase
import com.allalin.articlelibrary.data.userSettings.TWXReaderSettings
import com.allalin.articlelibrary.kits.TWXDeviceKit
import com.allalin.articlelibrary.kits.TWXHttpKit
import com.allalin.articlelibrary.kits.core.TWXLogger

import org.json.JSONObject

object AnalyticsCalls : TWXRetrofitBase() {
    /**
     * A null appId or context throws inside the try, so it reaches onFailure as an exception
     * instead of propagating to the caller.
     */
    fun analyticsCall(context: Context?, appId: String?, data: JSONObject?, callback: TWXRetroCallback<Any>) {
        Thread {
            try {
                val analyticsUrl = "${getApi(appId!!)}analytics-submit"
                val body = JSONObject(getBaseValues(context))
                // Keys set here replace base values of the same name, and with a null data
                // org.json removes the analyticsData key instead of storing null.
                body.put("analyticsData", data)
                body.put("appKey", TWXReaderSettings.applicationId())
                body.put("uuid", TWXDeviceKit.getUUID(context!!))
                val analyticsResponse = TWXHttpKit.getOkHttpClient(context, useDeviceId = true, noCache = true).build()
                        .newCall(postRequest(context, url = analyticsUrl, paramsHashMap = null, paramsJsonString = body.toString(4))).execute()
                val responseBody = analyticsResponse.body()
                when {
                    analyticsResponse.isSuccessful -> {
                        callback.onResponse(analyticsResponse.code(), Any())
                    }
                    // A non-2xx body that is not a JSON object makes the parser throw, so the
                    // catch below reports that parse error instead.
                    responseBody != null -> {
                        val jsonResponse = JSONObject(responseBody.string())
                        if (jsonResponse.has("error")) {
                            TWXLogger.error(jsonResponse.getString("error"))
                            callback.onFailure(Throwable(jsonResponse.getString("error")))
                        } else {
                            TWXLogger.error(analyticsResponse.message())
                            callback.onFailure(Throwable(analyticsResponse.message()))
                        }
                    }
                }
                responseBody?.close()
            } catch (ex: Exception) {
                TWXLogger.error("Failed to send analytics", ex)
                callback.onFailure(ex)
            }
        }.start()
    }

    fun newAnalyticsCall(context: Context?, data: ByteArray, callback: TWXRetroCallback<Any>) {
        Thread {
            try {
                val analyticsUrl = getNewAnalyticsApi() + "submit"
                // Unlike analyticsCall, this client is built with useDeviceId false, and the byte
                // array goes to postRequestGzip unchanged.
                val analyticsResponse = TWXHttpKit.getOkHttpClient(context!!, useDeviceId = false, noCache = true).build()
                        .newCall(postRequestGzip(url = analyticsUrl, gzip = data)).execute()
                val responseBody = analyticsResponse.body()
                when {
                    analyticsResponse.isSuccessful -> {
                        callback.onResponse(analyticsResponse.code(), Any())
                    }
                    responseBody != null -> {
                        val jsonResponse = JSONObject(responseBody.string())
                        if (jsonResponse.has("error")) {
                            TWXLogger.error(jsonResponse.getString("error"))
                            callback.onFailure(Throwable(jsonResponse.getString("error")))
                        } else {
                            TWXLogger.error(analyticsResponse.message())
                            callback.onFailure(Throwable(analyticsResponse.message()))
                        }
                    }
                }
                responseBody?.close()
            } catch (ex: Exception) {
                TWXLogger.error("Failed to send analytics", ex)
                callback.onFailure(ex)
            }
        }.start()
    }

}
