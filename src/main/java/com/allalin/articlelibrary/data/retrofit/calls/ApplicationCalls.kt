/*
 * Downloads a project's full tree from the server and mirrors it into the local database.
 * application() posts the base parameters plus project id and token on a fresh thread, parses the
 * JSON reply and hands store() to TWXDatabaseHelper's database thread. store reads the existing
 * rows first so a few device-local fields survive. It builds entities through the lenient
 * JsonObject readers at the bottom and swaps all rows of the project in one transaction. Errors
 * before storing reach the callback through the shared main handler; storage results arrive
 * through RoomCallback.onResult, also on the main thread.
 */
package com.allalin.articlelibrary.data.retrofit.calls

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.allalin.articlelibrary.data.retrofit.base.TWXRetroCallback
import com.allalin.articlelibrary.data.retrofit.base.TWXRetrofitBase
import com.allalin.articlelibrary.data.room.RoomCallback
import com.allalin.articlelibrary.data.room.TWXDatabase
import com.allalin.articlelibrary.data.room.TWXDatabaseHelper
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXCollectionStyle
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXItemStyle
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.data.room.models.style.TWXColor
import com.allalin.articlelibrary.data.room.models.style.TWXImageLayer
import com.allalin.articlelibrary.data.room.models.style.TWXLineLayer
import com.allalin.articlelibrary.data.room.models.style.TWXTextLayer
import com.allalin.articlelibrary.data.room.models.style.TWXTocStyle
import com.allalin.articlelibrary.kits.TWXGsonKit
import com.allalin.articlelibrary.kits.TWXHttpKit
import com.allalin.articlelibrary.kits.core.TWXLogger
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.google.gson.reflect.TypeToken
import java.util.Date

/**
 * Fetches the project tree (project, collections, styles, items) and stores it. Runs on its own
 * thread; the callback always answers on the main thread.
 */
object ApplicationCalls : TWXRetrofitBase() {
    /**
     * One handler on the main looper, shared by all calls, used for the failures that happen
     * before the database task starts.
     */
    private val main = Handler(Looper.getMainLooper())

    /**
     * onResponse(code, null) means the tree was stored; the response body itself is never passed
     * to the callback.
     */
    fun application(context: Context, projectId: String, entitlementToken: String?, flag: Boolean, callback: TWXRetroCallback<Void?>) {
        Thread {
            try {
                // Copied into a new HashMap because postRequest takes a HashMap while
                // getBaseValues returns a Map.
                val params = HashMap(getBaseValues(context))
                params["project_id"] = projectId
                // A missing token is sent as an empty string rather than being left out.
                params["entitlement_token"] = entitlementToken ?: ""
                // execute() blocks, which is why the whole call runs on its own Thread instead of
                // the caller's.
                val response = TWXHttpKit.getOkHttpClient(context, true, true).build()
                    .newCall(postRequest(context, getApi(projectId) + "application", params, null)).execute()
                // The body is read once as text before the status check, so both the error and the
                // success path can parse it; a missing body becomes an empty string.
                val text = response.body()?.string() ?: ""
                val code = response.code()
                if (!response.isSuccessful) {
                    // The server's "error" field is preferred; text that is not a JSON object, or
                    // has no such field, falls back to the HTTP reason phrase, e.g. a 404 with an
                    // HTML body yields response.message().
                    val error = try {
                        JsonParser.parseString(text).asJsonObject.str("error")
                    } catch (e: Exception) {
                        null
                    } ?: response.message()
                    TWXLogger.error("Application call failed: $code $error")
                    main.post { callback.onFailure(Throwable(error)) }
                    // Leaves the lambda so no database work starts after a failed status.
                    return@Thread
                }
                // A successful reply that is not a JSON object throws here and ends in the outer
                // catch, before the database is touched.
                val tree = JsonParser.parseString(text).asJsonObject
                TWXDatabaseHelper.executeTask(context, object : RoomCallback<Any?> {
                    // Exceptions from store are returned rather than thrown, so they reach
                    // onResult and the caller's callback instead of the helper's
                    // RoomExceptionListener path; writes happen only inside runInTransaction,
                    // which rolls back on an exception.
                    override fun executeQuery(database: TWXDatabase): Any? = try {
                        store(database, projectId, tree)
                        null
                    } catch (e: Exception) {
                        e
                    }

                    // Already on the main thread here, so the callback is called directly instead
                    // of through main.post.
                    override fun onResult(result: Any?) {
                        if (result is Exception) {
                            TWXLogger.error("Failed to store the project", result)
                            callback.onFailure(Throwable(result.message ?: result.toString()))
                        } else callback.onResponse(code, null)
                    }
                })
            } catch (e: Exception) {
                TWXLogger.error("Application call failed", e)
                // Covers network errors, the JSON parse of a successful body and anything thrown
                // before executeTask; only the message is wrapped in a new Throwable, so the
                // original stack trace does not reach the caller.
                main.post { callback.onFailure(Throwable(e.message ?: e.toString())) }
            }
        }.start()
    }

    /** Builds the entities, keeping the local-only values of the stored rows, and replaces the project's rows in one transaction. */
    private fun store(db: TWXDatabase, projectId: String, tree: JsonObject) {
        // Without a project object the whole store fails before any read or write, and the
        // exception travels back through onResult.
        val p = tree.getAsJsonObject("project") ?: throw IllegalStateException("No project in the response")
        // Read before the transaction so local values can be carried over; old is null on the
        // first download.
        val old = db.projectsDao().getProjectById(projectId)
        // The server's id wins and projectId is only the fallback; all lookups and deletes below
        // use id.
        val id = p.str("id") ?: projectId
        // Server values replace the stored row, except that an empty or missing entitlement token
        // and a missing next_full_reload keep the old values; next_full_reload is epoch
        // milliseconds, e.g. 1000 becomes Date(1000), one second after the epoch.
        val project = TWXProject(
            id = id, title = p.str("title"),
            entitlementToken = p.str("entitlement_token")?.takeIf { it.isNotEmpty() } ?: old?.entitlementToken,
            entitlementsUrl = p.str("entitlements_url"), navBarTintColor = p.str("nav_bar_tint_color"),
            blurWhenInBackground = p.bool("blur_when_in_background"), allowSocialSharing = p.bool("allow_social_sharing"),
            useHamburgerMenu = p.bool("use_hamburger_menu"), hamburgerMenuWidth = p.int("hamburger_menu_width") ?: 0,
            nextFullReload = p.long("next_full_reload")?.let { Date(it) } ?: old?.nextFullReload,
            offlineMode = p.bool("offline_mode"),
            searchCollectionStyleId = p.str("search_collection_style_id"), searchCellStyleId = p.str("search_cell_style_id")
        )
        // Old rows are keyed by id so each new row can take its local-only values from the stored
        // row with the same id; rows with new ids start without them.
        val oldCollections = db.collectionsDao().getAllFromProject(id).associateBy { it.id }
        val oldItems = db.itemDao().getAllFromProject(id).associateBy { it.id }
        val collections = tree.objects("collections").map { c ->
            val cid = c.str("id")!!
            val oldC = oldCollections[cid]
            // isFree stays null when the key is absent or not a primitive, so a missing value
            // differs from false. isOffline always comes from the stored row, and
            // previousOpenCollectionAs falls back to the stored openCollectionAs when the server
            // sends none.
            TWXCollection(
                id = cid, collectionStyleId = c.str("collection_style_id"), projectId = c.str("project_id") ?: id,
                name = c.str("name"), title = c.str("title"), isFree = c.prim("is_free")?.let { c.bool("is_free") },
                isMostRecent = c.bool("is_most_recent"), isRoot = c.bool("is_root"),
                requiresEntitlements = c.bool("requires_entitlements"), productIdentifier = c.str("product_identifier"),
                sortMode = c.str("sort_mode"), openCollectionAs = c.str("open_collection_as"),
                previousOpenCollectionAs = c.str("previous_open_collection_as") ?: oldC?.openCollectionAs,
                sortOrder = c.long("sort_order") ?: 0, purchaseTitle = c.str("purchase_title"),
                purchaseInfo = c.str("purchase_info"), isOffline = oldC?.isOffline ?: false, isAtomic = c.bool("is_atomic"),
                publishedOn = c.int("published_on"), createdOn = c.int("created_on"), isHamburgerMenu = c.bool("is_hamburger_menu")
            )
        }
        // Styles carry no local state, so they are rebuilt purely from JSON; num_columns defaults
        // to 1 and a missing id throws.
        val collectionStyles = tree.objects("collection_styles").map { s ->
            TWXCollectionStyle(
                id = s.str("id")!!, projectId = s.str("project_id") ?: id, backgroundColor = s.str("background_color"),
                textColor = s.str("text_color"), scrollDirection = s.str("scroll_direction"),
                allowSwipingInDetailView = s.bool("allow_swiping_in_detail_view"), showScrollbars = s.bool("show_scrollbars"),
                numColumns = s.int("num_columns") ?: 1
            )
        }
        val items = tree.objects("content_items").map { i ->
            val iid = i.str("id")!!
            val oldI = oldItems[iid]
            // lastVisit always comes from the stored item; diskUsage comes from the server if
            // sent, else the stored value, else 0. title and content_type default to empty strings
            // while other text fields stay null.
            TWXContentItem(
                id = iid, projectId = i.str("project_id") ?: id, collectionId = i.str("collection_id"),
                cellStyleId = i.str("cell_style_id"), targetContentItemId = i.str("target_content_item_id"),
                targetCollectionId = i.str("target_collection_id"), name = i.str("name"), title = i.str("title") ?: "",
                articleUrl = i.str("article_url"), sharingText = i.str("sharing_text"), isFree = i.bool("is_free"),
                isMostRecent = i.bool("is_most_recent"), productIdentifier = i.str("product_identifier"),
                contentSize = i.long("content_size") ?: 0, contentVersion = i.long("content_version") ?: 0,
                lastVisit = oldI?.lastVisit, showInToc = i.bool("show_in_toc"), showInBrowse = i.bool("show_in_browse"),
                showInDetail = i.bool("show_in_detail"), hasContent = i.bool("has_content"), contentData = i.str("content_data"),
                contentUrlString = i.str("content_url_string"), contentType = i.str("content_type") ?: "",
                contentTemplate = i.str("content_template"), textLibrary = i.map("text_library"),
                imageLibrary = i.map("image_library"), diskUsage = i.long("disk_usage") ?: oldI?.diskUsage ?: 0,
                sortOrder = i.long("sort_order") ?: 0, purchaseTitle = i.str("purchase_title"),
                purchaseInfo = i.str("purchase_info"), publishedOn = i.int("published_on")
            )
        }
        // Layer lists and colors are nested structures, so Gson maps them straight into the model
        // classes instead of going through the field readers.
        val gson = TWXGsonKit.gson
        val itemStyles = tree.objects("item_styles").map { s ->
            TWXItemStyle().apply {
                this.id = s.str("id")!!
                // The JSON key is coll_span with a double l; absent or non-numeric spans and
                // heights read as 0.0.
                colSpan = s.double("coll_span")
                this.projectId = s.str("project_id") ?: id
                rowSpan = s.double("row_span")
                rowHeight = s.double("row_height")
                // background_color may be a plain string, taken as the hex value, or an object
                // deserialized whole; absent or JSON null gives a default TWXColor.
                backgroundColor = s.get("background_color")?.let { e ->
                    if (e.isJsonPrimitive) TWXColor().apply { hex = e.asString } else gson.fromJson(e, TWXColor::class.java)
                } ?: TWXColor()
                // Gson returns null for a missing element or JSON null, and the elvis turns that
                // into an empty list.
                imageLayers = gson.fromJson(s.get("image_layers"), object : TypeToken<List<TWXImageLayer>>() {}.type) ?: listOf()
                textLayers = gson.fromJson(s.get("text_layers"), object : TypeToken<List<TWXTextLayer>>() {}.type) ?: listOf()
                lineLayers = gson.fromJson(s.get("line_layers"), object : TypeToken<List<TWXLineLayer>>() {}.type) ?: listOf()
                // Status layers reuse the text layer model.
                statusLayers = gson.fromJson(s.get("status_layers"), object : TypeToken<List<TWXTextLayer>>() {}.type) ?: listOf()
                // tocStyle has no fallback and stays null when toc_style is missing.
                tocStyle = gson.fromJson(s.get("toc_style"), TWXTocStyle::class.java)
            }
        }
        // All reads and entity building happen above, so only writes run inside the transaction
        // and a failure rolls back every delete and insert together.
        db.runInTransaction {
            db.projectsDao().insert(project)
            // Deleting every row of the project before inserting removes collections, styles and
            // items the server no longer lists; the project row itself is replaced by key instead.
            db.collectionsDao().deleteByProject(id)
            db.collectionStyleDao().deleteByProject(id)
            db.itemDao().deleteByProject(id)
            db.itemStyleDao().deleteByProject(id)
            db.collectionsDao().insertAll(collections)
            db.collectionStyleDao().insertAll(collectionStyles)
            db.itemDao().insertAll(items)
            db.itemStyleDao().insertAll(itemStyles)
        }
    }

    /**
     * A missing or non-array key gives an empty list, and array entries that are not objects are
     * dropped, e.g. [1, {"id":"a"}] yields one object.
     */
    private fun JsonObject.objects(key: String): List<JsonObject> =
        get(key)?.takeIf { it.isJsonArray }?.asJsonArray?.filter { it.isJsonObject }?.map { it.asJsonObject } ?: listOf()

    /**
     * JSON null, objects and arrays all give null, so callers treat them as absent.
     */
    private fun JsonObject.prim(key: String): JsonPrimitive? = get(key)?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive

    /**
     * JSON null reads as null; primitives come back as their text, e.g. 3 becomes "3", and objects
     * or arrays as their JSON text.
     */
    private fun JsonObject.str(key: String): String? {
        val e: JsonElement = get(key) ?: return null
        return if (e.isJsonNull) null else if (e.isJsonPrimitive) e.asString else e.toString()
    }

    /**
     * Only a boolean, or text equal to "1" or "true" in any case, can be true, e.g. 1 is true
     * while 1.0, "yes" and a missing key are false.
     */
    private fun JsonObject.bool(key: String): Boolean {
        val p = prim(key) ?: return false
        return if (p.isBoolean) p.asBoolean else p.asString.let { it == "1" || it.equals("true", true) }
    }

    /**
     * Numbers are truncated, e.g. 2.9 gives 2, while text that Long.parseLong rejects, such as
     * "2.9" or true, gives null.
     */
    private fun JsonObject.long(key: String): Long? = prim(key)?.let { runCatching { it.asLong }.getOrNull() }

    /**
     * Narrowed from the long value, so a number above Int.MAX_VALUE wraps, e.g. 4294967297 gives
     * 1.
     */
    private fun JsonObject.int(key: String): Int? = long(key)?.toInt()

    /**
     * Unlike long, a missing or unreadable value gives 0.0 instead of null.
     */
    private fun JsonObject.double(key: String): Double = prim(key)?.let { runCatching { it.asDouble }.getOrNull() } ?: 0.0

    /** A JSON object of strings as a mutable HashMap (the adapter writes "price" into it). */
    private fun JsonObject.map(key: String): HashMap<String, String> {
        // JSON null values are skipped, nested objects or arrays are stored as JSON text, and a
        // missing or non-object key gives an empty map.
        val map = HashMap<String, String>()
        get(key)?.takeIf { it.isJsonObject }?.asJsonObject?.entrySet()?.forEach { (k, v) ->
            if (!v.isJsonNull) map[k] = if (v.isJsonPrimitive) v.asString else v.toString()
        }
        return map
    }
}
