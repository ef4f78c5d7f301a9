/*
 * Performs an entitlement sign-in by posting device, app and URI query values to the sign-in URL
 * for a project and collection, then stores any new token and reports the result. The null-context
 * and network checks run on the caller's thread, and everything after them runs on a single-use
 * executor thread. A token that differs from the saved one is written into the project row inside
 * a Room transaction, and analytics are notified and onResponse is called only in that write's
 * onResult. Failures from the worker are posted to the main dispatcher through a fresh
 * CoroutineScope, while onResponse is called from whichever thread reaches it.
 */
package com.allalin.articlelibrary.data.retrofit.calls

import android.content.Context
import android.net.Uri
import android.text.TextUtils

import com.allalin.articlelibrary.data.retrofit.base.TWXRetroCallback
import com.allalin.articlelibrary.data.retrofit.base.TWXRetrofitBase
import com.allalin.articlelibrary.data.room.RoomCallback
import com.allalin.articlelibrary.data.room.TWXDatabase
import com.allalin.articlelibrary.data.room.TWXDatabaseHelper
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.data.userSettings.TWXReaderSettings
import com.allalin.articlelibrary.kits.TWXDeviceKit
import com.allalin.articlelibrary.kits.TWXHttpKit
import com.allalin.articlelibrary.kits.core.TWXLogger
import com.allalin.articlelibrary.ui.entitlements.TWXEntitlementsUtil
import com.allalin.articlelibrary.util.analytics.TWXAnalyticsService
import com.allalin.articlelibrary.util.analytics.TWXNewAnalyticsService

import java.util.concurrent.Executors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONObject

object LoginCalls : TWXRetrofitBase() {

    /**
     * Handles the entitlement sign in
     * Only executes this call if there is network
     * Runs in a separate thread
     */
    fun signIn(context: Context?, project: TWXProject, collection: TWXCollection?, uri: Uri, callback: TWXRetroCallback<Any>) {
        // A null context throws at this !! before reachability is checked and outside any try, so
        // the caller gets the exception and the callback is never called.
        if (!TWXHttpKit.isReachable(context!!)) {
            TWXLogger.error("Failed to send history data, no network connection")
            callback.onFailure(Throwable("no network connection!"))
            return
        }

        // A fresh single-thread executor runs each sign-in off the caller's thread; it is shut down
        // once that task is queued, so its thread ends after the call.
        val loginExecutorService = Executors.newSingleThreadExecutor()
        loginExecutorService.execute {
            try {
                val params = HashMap<String, String>()
                params["do"] = "signin"
                params["app_id"] = TWXReaderSettings.appIdentifier(context)
                params["udid"] = TWXDeviceKit.getUUID(context)!!
                params["device_model"] = TWXDeviceKit.twxDeviceModel()
                params["app_version"] = TWXReaderSettings.appVersion(context)
                // Query parameters are copied after the fixed fields, so one with the same name
                // replaces them; for example ?app_id=x sends app_id=x instead of the stored
                // identifier.
                for (param in uri.queryParameterNames)
                    uri.getQueryParameter(param)?.let { params[param] = it }
                val url = TWXEntitlementsUtil.urlForAction(project, collection, "signin", context)
                val req = postRequest(context, url, params, null)
                val okHttpClient = TWXHttpKit.getOkHttpClient(context, true, true).build()
                val response = okHttpClient.newCall(req).execute()
                // A missing body throws at the !!, and a body that is not a JSON object throws
                // while parsing; both land in the catch below.
                val responseResult = response.body()!!.string()
                val jsonObject = JSONObject(responseResult)
                // A 500 response is treated like success here, so its body is still searched for a
                // token or an error; for example status 500 with {"error":"expired"} reaches
                // onFailure with the text expired.
                if (response.isSuccessful || 500 == response.code()) {
                    if (jsonObject.has("token") && !TextUtils.isEmpty(jsonObject.getString("token"))) {
                        val token = jsonObject.getString("token")
                        // The comparison ignores case, so a token that differs from the saved one
                        // only in letter case skips the database write and analytics and goes
                        // straight to onResponse.
                        if (!token.equals(project.entitlementToken, true)) {
                            TWXDatabaseHelper.executeTask(context, object : RoomCallback<Any?> {
                                override fun executeQuery(roomDb: TWXDatabase): Any? {
                                    // The token is assigned to the project object inside the
                                    // transaction and the whole project is then inserted, so the
                                    // row written carries the new token.
                                    roomDb.runInTransaction {
                                        project.entitlementToken = token
                                        val projectDao = roomDb.projectsDao()
                                        projectDao!!.insert(project)
                                    }
                                    return null
                                }

                                override fun onResult(result: Any?) {
                                    TWXAnalyticsService.getInstance(context)!!.signinWithEntitlementToken(token, project)
                                    TWXLogger.info("Entitlement LOGIN succeed")
                                    TWXNewAnalyticsService.getInstance(context)!!.trackEntitlementLogin(project)
                                    TWXNewAnalyticsService.getInstance(context)!!.startSessionForProject(project)
                                    callback.onResponse(response.code(), response.body())
                                }
                            })
                        } else
                            callback.onResponse(response.code(), response.body())

                    } else if (jsonObject.has("error") && !TextUtils.isEmpty(jsonObject.getString("error"))) {
                        CoroutineScope(Dispatchers.Main).launch {
                            callback.onFailure(Throwable(jsonObject.getString("error")))
                        }
                    } else {
                        CoroutineScope(Dispatchers.Main).launch {
                            callback.onFailure(Throwable("Token is missing"))
                        }
                    }
                } else {
                    if (jsonObject.has("error")) {
                        TWXLogger.error(jsonObject.getString("error"))
                        CoroutineScope(Dispatchers.Main).launch {
                            callback.onFailure(RuntimeException(jsonObject.getString("error")))
                        }
                    } else {
                        TWXLogger.error(response.message())
                        CoroutineScope(Dispatchers.Main).launch {
                            callback.onFailure(RuntimeException(response.message()))
                        }
                    }
                }
            } catch (ex: Exception) {
                // The exception message may carry a JSON body with the server's error
                val error = try {
                    val errorJson = JSONObject(ex.message!!)
                    if (errorJson.has("error")) {
                        Exception(errorJson.getString("error"))
                    } else ex
                } catch (parseError: Exception) {
                    ex
                }
                TWXLogger.error("Failed to sign in", error.message)
                CoroutineScope(Dispatchers.Main).launch {
                    callback.onFailure(RuntimeException(error.message))
                }
            }
        }
        loginExecutorService.shutdown()
    }

}
