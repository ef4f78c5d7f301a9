/*
 * Holds one content_items row and answers questions about it: whether a tap opens anything,
 * whether it is paid for, where its files live, whether they are downloaded and which cover URL to
 * show. localFolder writes the app files dir into the shared companion field filesRoot, and
 * getCoverImageUrl reads that field. Its offline branch therefore finds a cover only after
 * localFolder has run at least once in the process. Like the other entities, it parcels by
 * position through parcelValues and CREATOR.
 */
package com.allalin.articlelibrary.data.room.models

import android.content.Context
import android.net.Uri
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.allalin.articlelibrary.data.userSettings.TWXReaderSettings
import java.io.File
import java.util.Date

/**
 * One entry of a collection: an article, a PDF, a link ("weblink", "collection-link"), an HTML cell
 * or an embedded browser. Downloaded content lives in [localFolder].
 */
@Entity(tableName = "content_items")
data class TWXContentItem(
    @PrimaryKey @ColumnInfo(name = "id") val id: String,
    @ColumnInfo(name = "project_id") val projectId: String?,
    @ColumnInfo(name = "collection_id") val collectionId: String?,
    @ColumnInfo(name = "cell_style_id") val cellStyleId: String?,
    @ColumnInfo(name = "target_content_item_id") val targetContentItemId: String?,
    @ColumnInfo(name = "target_collection_id") val targetCollectionId: String?,
    @ColumnInfo(name = "name") val name: String?,
    @ColumnInfo(name = "title") val title: String,
    @ColumnInfo(name = "article_url") val articleUrl: String?,
    @ColumnInfo(name = "sharing_text") val sharingText: String?,
    @ColumnInfo(name = "is_free") val isFree: Boolean,
    @ColumnInfo(name = "is_most_recent") val isMostRecent: Boolean,
    @ColumnInfo(name = "product_identifier") val productIdentifier: String?,
    @ColumnInfo(name = "content_size") val contentSize: Long,
    @ColumnInfo(name = "content_version") val contentVersion: Long,
    @ColumnInfo(name = "last_visit") var lastVisit: Date?,
    @ColumnInfo(name = "show_in_toc") val showInToc: Boolean,
    @ColumnInfo(name = "show_in_browse") val showInBrowse: Boolean,
    @ColumnInfo(name = "show_in_detail") val showInDetail: Boolean,
    @ColumnInfo(name = "has_content") val hasContent: Boolean,
    @ColumnInfo(name = "content_data") val contentData: String?,
    @ColumnInfo(name = "content_url_string") val contentUrlString: String?,
    @ColumnInfo(name = "content_type") val contentType: String,
    @ColumnInfo(name = "content_template") val contentTemplate: String?,
    /** Texts for the cell templates; a HashMap when read from the database (cells add "price"). */
    @ColumnInfo(name = "text_library") val textLibrary: Map<String, String>?,
    /** Image URLs by key, e.g. "cover". */
    @ColumnInfo(name = "image_library") val imageLibrary: Map<String, String>?,
    @ColumnInfo(name = "disk_usage") val diskUsage: Long,
    @ColumnInfo(name = "sort_order") val sortOrder: Long,
    @ColumnInfo(name = "purchase_title") val purchaseTitle: String?,
    @ColumnInfo(name = "purchase_info") val purchaseInfo: String?,
    @ColumnInfo(name = "published_on") val publishedOn: Int?
) : TWXParcel {

    /** A tap opens something: a link with a target, or content. */
    val isHighlightable: Boolean
        get() = when (contentType) {
            "weblink" -> !contentData.isNullOrEmpty()
            "collection-link" -> !targetCollectionId.isNullOrEmpty()
            else -> hasContent
        }

    /** Free, or its product is owned (recorded from Play Billing), or a reviewer/scanned build. */
    fun isPurchased(context: Context?): Boolean =
        isFree || TWXOwnedProducts.isOwned(context, productIdentifier) ||
            TWXReaderSettings.isReviewerMode() || TWXReaderSettings.isScannedApp()

    /** `<files>/<projectId>/<id>/`. */
    fun localFolder(context: Context): String {
        // Prefers the application context's files dir and falls back to the given context's. This
        // write is a side effect that getCoverImageUrl depends on.
        filesRoot = context.applicationContext?.filesDir ?: context.filesDir
        // Example: projectId "p1" and id "a7" give "<filesDir>/p1/a7/", and the trailing slash
        // lets callers append a file name directly. A null projectId adds an empty path segment.
        return File(File(filesRoot, projectId ?: ""), id).path + "/"
    }

    /** The content is on disk: an article's index.html, a PDF file, or any other file but the cover. Blocking. */
    fun isDownloaded(context: Context): Boolean {
        // Goes through localFolder, so checking download state also sets filesRoot.
        val dir = File(localFolder(context))
        // Each branch reads the file system. A missing folder makes listFiles return null, which
        // the == true comparison turns into false.
        return when (contentType) {
            "article" -> File(dir, "index.html").isFile
            "pdf" -> dir.listFiles()?.any { it.isFile && it.name.endsWith(".pdf", true) } == true
            else -> dir.listFiles()?.any { it.name != COVER_FILE } == true
        }
    }

    /**
     * The cover: when [online], imageLibrary["cover"] sized to [width] x [height]; otherwise (or
     * without one) the downloaded `cover.jpg` as a file URL; null if neither exists.
     */
    fun getCoverImageUrl(online: Boolean, width: Int, height: Int): String? {
        // Only the "cover" key is consulted; a null imageLibrary or a missing key falls through to
        // the local file.
        val url = imageLibrary?.get("cover")
        if (online && !url.isNullOrEmpty()) {
            // A zero or negative width or height means the URL is returned without size
            // parameters.
            if (width <= 0 || height <= 0) return url
            // Appends to an existing query when there is one: "c.jpg?v=2" at 300 x 200 becomes
            // "c.jpg?v=2&width=300&height=200", while "c.jpg" becomes
            // "c.jpg?width=300&height=200".
            return url + (if (url.contains('?')) "&" else "?") + "width=$width&height=$height"
        }
        // Reached when offline or when there is no cover URL; without a remembered files dir there
        // is nowhere to look, so the result is null.
        val root = filesRoot ?: return null
        // Rebuilds the folder path of localFolder by hand, because this method gets no context.
        val cover = File(File(File(root, projectId ?: ""), id), COVER_FILE)
        // Uri.fromFile gives a file URL that image loaders can open; a missing file or a directory
        // gives null.
        return if (cover.isFile) Uri.fromFile(cover).toString() else null
    }

    // 31 values in constructor order; lastVisit travels as a Serializable Date and both maps come
    // back as HashMap.
    override fun parcelValues(): Array<Any?> = arrayOf(
        id, projectId, collectionId, cellStyleId, targetContentItemId, targetCollectionId, name, title, articleUrl,
        sharingText, isFree, isMostRecent, productIdentifier, contentSize, contentVersion, lastVisit, showInToc,
        showInBrowse, showInDetail, hasContent, contentData, contentUrlString, contentType, contentTemplate,
        textLibrary, imageLibrary, diskUsage, sortOrder, purchaseTitle, purchaseInfo, publishedOn
    )

    companion object {
        // File name of the downloaded cover, which isDownloaded ignores when looking for other
        // content.
        const val COVER_FILE = "cover.jpg"

        /** The app's files directory, remembered for [getCoverImageUrl], which gets no context. */
        @Volatile
        var filesRoot: File? = null

        // The map casts are unchecked because the parcel records only that a map was written, not
        // its key and value types.
        @Suppress("UNCHECKED_CAST")
        @JvmField
        val CREATOR = parcelCreator { a ->
            TWXContentItem(
                a[0] as String, a[1] as String?, a[2] as String?, a[3] as String?, a[4] as String?, a[5] as String?,
                a[6] as String?, a[7] as String, a[8] as String?, a[9] as String?, a[10] as Boolean, a[11] as Boolean,
                a[12] as String?, a[13] as Long, a[14] as Long, a[15] as Date?, a[16] as Boolean, a[17] as Boolean,
                a[18] as Boolean, a[19] as Boolean, a[20] as String?, a[21] as String?, a[22] as String,
                a[23] as String?, a[24] as Map<String, String>?, a[25] as Map<String, String>?, a[26] as Long,
                a[27] as Long, a[28] as String?, a[29] as String?, a[30] as Int?
            )
        }
    }
}
