/*
 * Posts a test-device registration for one project on a worker thread. The callback gets the raw
 * response text or an error, always on the main thread.
 */
package com.allalin.articlelibrary.data.retrofit.calls

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.allalin.articlelibrary.data.retrofit.base.TWXRetroCallback
import com.allalin.articlelibrary.data.retrofit.base.TWXRetrofitBase
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.kits.TWXDeviceKit
import com.allalin.articlelibrary.kits.TWXHttpKit
import com.allalin.articlelibrary.kits.core.TWXLogger
import org.json.JSONObject

object RegisterCalls : TWXRetrofitBase() {

    /**
     * Registers this device's UUID as a test device of the project. Runs on its own thread and
     * answers on the main thread.
     */
    fun registerTestDevice(context: Context?, project: TWXProject, callback: TWXRetroCallback<Any>) {
        // A new handler per call; it only posts to the main looper.
        val main = Handler(Looper.getMainLooper())
        Thread {
            try {
                // Base values are read with the possibly null context, before context!! below.
                val params = HashMap(getBaseValues(context))
                params["project_id"] = project.id
                // A null context throws here, and the catch below turns it into onFailure; with a
                // context this overwrites the udid getBaseValues already set.
                params["udid"] = TWXDeviceKit.getUUID(context!!) ?: ""
                val response = TWXHttpKit.getOkHttpClient(context, true, true).build()
                    .newCall(postRequest(context, getApi(project.id) + "register-test-device", params, null)).execute()
                val text = response.body()?.string() ?: ""
                if (response.isSuccessful) {
                    // The unparsed body text is the payload, so callers parse it themselves.
                    main.post { callback.onResponse(response.code(), text) }
                } else {
                    // Uses org.json instead of Gson; a non-object body or a missing error key
                    // falls back to the HTTP reason phrase.
                    val error = runCatching { JSONObject(text).getString("error") }.getOrNull() ?: response.message()
                    main.post { callback.onFailure(Throwable(error)) }
                }
            } catch (e: Exception) {
                TWXLogger.error("Failed to register the test device", e)
                // Unlike ApplicationCalls, the original exception is passed on unwrapped.
                main.post { callback.onFailure(e) }
            }
        }.start()
    }
}
