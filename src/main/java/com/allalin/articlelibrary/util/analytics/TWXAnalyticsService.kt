/*
 * Subclasses call track, which builds one JSON event with shared fields and queues it. When the
 * queue reaches the batch size, or when flush is called, the queued events move into one array
 * that send delivers. TWXAnalyticsService is the single app-wide subclass and posts each batch
 * under the app id found in its last event.
 */
package com.allalin.articlelibrary.util.analytics

import android.content.Context
import com.allalin.articlelibrary.data.retrofit.base.TWXRetroCallback
import com.allalin.articlelibrary.data.retrofit.calls.AnalyticsCalls
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.data.userSettings.TWXReaderSettings
import com.allalin.articlelibrary.kits.core.TWXLogger
import org.json.JSONArray
import org.json.JSONObject

/**
 * Collects analytics events in memory and hands them to [send] in batches: when [BATCH_SIZE]
 * events are waiting and on [flush]. A batch that fails to send is dropped (logged).
 */
abstract class TWXEventBatch(protected val context: Context) {
    private val events = ArrayList<JSONObject>()

    protected fun track(event: String, project: TWXProject?, collection: TWXCollection? = null, item: TWXContentItem? = null,
                        extra: JSONObject.() -> Unit = {}) {
        // Events without a project use the application id.
        val json = JSONObject().put("event", event).put("timestamp", System.currentTimeMillis())
            .put("project_id", project?.id ?: TWXReaderSettings.applicationId())
        collection?.let { json.put("collection_id", it.id).put("collection_name", it.name) }
        item?.let { json.put("content_item_id", it.id).put("content_item_name", it.name).put("content_item_title", it.title) }
        addFields(json)
        // Subclass fields are added before the event's own, so extra can replace a key that
        // addFields set.
        json.extra()
        // Only the size check runs under the lock; flush runs outside it, starting with the tenth
        // queued event.
        val full = synchronized(events) { events.add(json); events.size >= BATCH_SIZE }
        if (full) flush()
    }

    protected open fun addFields(json: JSONObject) {}

    /** Sends every waiting event now (no-op when none wait). */
    fun flush() {
        val batch = synchronized(events) {
            // This return leaves flush from inside the inline lock block, and the lock is
            // released.
            if (events.isEmpty()) return
            // The array copies the events before the list is cleared.
            JSONArray(events).also { events.clear() }
        }
        send(batch)
    }

    protected abstract fun send(batch: JSONArray)

    /**
     * Success is ignored and failures are only logged; the batch is not retried.
     */
    protected val logCallback = object : TWXRetroCallback<Any>() {
        override fun onResponse(code: Int, body: Any?) {}
        override fun onFailure(t: Throwable?) = TWXLogger.error("Analytics batch not sent: " + t?.message)
    }

    companion object {
        const val BATCH_SIZE = 10
    }
}

/** Legacy analytics: batches are posted as JSON through AnalyticsCalls.analyticsCall. */
class TWXAnalyticsService private constructor(context: Context) : TWXEventBatch(context) {

    fun signinWithEntitlementToken(token: String, project: TWXProject) =
        track("entitlement_signin", project) { put("entitlement_token", token) }

    fun signoutFromProject(project: TWXProject) = track("entitlement_signout", project)

    fun trackCollectionIdView(collection: TWXCollection?, project: TWXProject?, view: String) =
        track("collection_view", project, collection) { put("view", view) }

    fun trackContentItemIdView(project: TWXProject, collection: TWXCollection?, item: TWXContentItem, page: Int) =
        track("content_item_view", project, collection, item) { put("page", page) }

    override fun send(batch: JSONArray) {
        // All events of a batch are posted under the last event's project id; an empty or missing
        // id falls back to the application id.
        val appId = batch.optJSONObject(batch.length() - 1)?.optString("project_id")?.takeIf { it.isNotEmpty() }
            ?: TWXReaderSettings.applicationId()
        AnalyticsCalls.analyticsCall(context, appId, JSONObject().put("events", batch), logCallback)
    }

    companion object {
        private var instance: TWXAnalyticsService? = null

        @Synchronized
        fun getInstance(context: Context): TWXAnalyticsService? =
            instance ?: TWXAnalyticsService(context.applicationContext ?: context).also { instance = it }
    }
}
