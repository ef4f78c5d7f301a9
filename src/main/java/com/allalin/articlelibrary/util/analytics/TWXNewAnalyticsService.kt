/*
 * Records reading-session events and sends them in compressed batches. startSessionForProject
 * draws a new random session id and records session_start. stopSessionForProject records
 * session_stop if a session is open, calls flush and only then clears the id. Each tracking method
 * passes the inherited track an event name, the optional project, collection and content item, and
 * a block that adds the event's own fields. addFields stamps events with the session id and the
 * value of TWXDeviceKit.getUUID, and send gzips the finished JSON array before handing the bytes
 * to AnalyticsCalls.newAnalyticsCall.
 */
package com.allalin.articlelibrary.util.analytics

import android.content.Context
import com.allalin.articlelibrary.data.retrofit.calls.AnalyticsCalls
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.kits.TWXDeviceKit
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.util.UUID
import java.util.zip.GZIPOutputStream

/** Session-based analytics: batches are sent as a gzipped JSON array through AnalyticsCalls.newAnalyticsCall. */
class TWXNewAnalyticsService private constructor(context: Context) : TWXEventBatch(context) {
    /**
     * Volatile, so a session started or stopped on one thread is seen by addFields running on
     * another.
     */
    @Volatile
    private var sessionId: String? = null

    override fun addFields(json: JSONObject) {
        // org.json removes a key whose value is null, so an event tracked outside a session
        // carries no session_id field at all.
        json.put("session_id", sessionId).put("uuid", TWXDeviceKit.getUUID(context))
    }

    fun startSessionForProject(project: TWXProject) {
        // Calling this again without a stop replaces the id at once, and the old session gets no
        // session_stop.
        sessionId = UUID.randomUUID().toString()
        track("session_start", project)
    }

    /** Ends the session and sends every waiting event. */
    fun stopSessionForProject() {
        if (sessionId != null) track("session_stop", null)
        flush()
        // The id is cleared only after flush, so it is still set while the waiting events go out;
        // a second stop skips session_stop but flushes again.
        sessionId = null
    }

    fun trackSocialShare(appName: String) = track("social_share", null) { put("app", appName) }

    fun trackEntitlementLogin(project: TWXProject) = track("entitlement_login", project)

    fun trackEntitlementLogout(project: TWXProject) = track("entitlement_logout", project)

    fun trackSearch(project: TWXProject, query: String) = track("search", project) { put("query", query) }

    fun trackCollectionIdView(collection: TWXCollection?, project: TWXProject?, view: String) =
        track("collection_view", project, collection) { put("view", view) }

    fun trackContentItemIdView(project: TWXProject, collection: TWXCollection?, item: TWXContentItem, page: Int, extra: String) =
        track("content_item_view", project, collection, item) { put("page", page).put("extra", extra) }

    fun trackWebLink(project: TWXProject, collection: TWXCollection?, contentItem: TWXContentItem?, page: Int, url: String) =
        track("weblink", project, collection, contentItem) { put("page", page).put("url", url) }

    override fun send(batch: JSONArray) {
        val bytes = ByteArrayOutputStream()
        GZIPOutputStream(bytes).use { it.write(batch.toString().toByteArray()) }
        AnalyticsCalls.newAnalyticsCall(context, bytes.toByteArray(), logCallback)
    }

    companion object {
        private var instance: TWXNewAnalyticsService? = null

        /**
         * The first caller's context is kept, as its application context when there is one, so the
         * singleton does not hold on to an activity.
         */
        @Synchronized
        fun getInstance(context: Context): TWXNewAnalyticsService? =
            instance ?: TWXNewAnalyticsService(context.applicationContext ?: context).also { instance = it }
    }
}
