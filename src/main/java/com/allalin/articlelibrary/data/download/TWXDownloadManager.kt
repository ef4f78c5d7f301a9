/*
 * Runs downloads on two thread pools. Single article zips go to a two-thread pool; offline copies
 * of collections, split into zip and image jobs, go to a three-thread pool. Each Job fetches over
 * OkHttp, unpacks into a staging folder and renames it into place, and reports its stages through
 * publish, which posts to subscribers on the main thread. The jobs map tracks live jobs by tag,
 * runs holds one OfflineRun per collection id, and starting guards the database lookup that comes
 * before a run. An offline run counts down pending as its jobs finish; the last one calls
 * finishRun, which marks the collection offline in the database unless the run failed or was
 * cancelled.
 */
package com.allalin.articlelibrary.data.download

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.allalin.articlelibrary.data.callbacks.TWXCallback
import com.allalin.articlelibrary.data.callbacks.TWXCallbackWithResult
import com.allalin.articlelibrary.data.download.models.TWXArticleUpdate
import com.allalin.articlelibrary.data.room.RoomCallback
import com.allalin.articlelibrary.data.room.TWXDatabase
import com.allalin.articlelibrary.data.room.TWXDatabaseHelper
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.data.userSettings.TWXReaderSettings
import com.allalin.articlelibrary.kits.TWXHttpKit
import com.allalin.articlelibrary.kits.core.TWXLogger
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.ZipException
import java.util.zip.ZipInputStream

/**
 * Downloads content item zips into [TWXContentItem.localFolder] and whole collections for offline
 * use. Jobs are keyed by tag; every update reaches the [TWXDownloadSubscribe] subscribers on the
 * main thread as a [TWXArticleUpdate].
 */
class TWXDownloadManager private constructor(context: Context) {

    /** Sizes of an offline copy: item id -> zip bytes, "<itemId>_<imageKey>" -> image bytes. */
    class OfflinePlan(
        val zips: HashMap<String, Long>,
        val images: HashMap<String, Int>,
        val imageUrls: Map<String, String>,
        val total: Long
    )

    /**
     * Carries one of the companion's error codes, or the server's text, as its message; run()
     * publishes that message unchanged.
     */
    private class Coded(message: String) : Exception(message)

    /**
     * Shared state of one collection's offline copy, written by several pool threads at once,
     * hence the concurrent and volatile fields.
     */
    private inner class OfflineRun(val project: TWXProject, val collection: TWXCollection, val plan: OfflinePlan) {
        /**
         * Maps item id to its last download percent, which getDownloadStatus reads.
         */
        val progress = ConcurrentHashMap<String, Int>()
        val jobs = CopyOnWriteArrayList<Job>()
        /**
         * Counts jobs not yet finished; the job whose decrement in jobDone reaches zero ends the
         * run.
         */
        val pending = AtomicInteger()
        @Volatile var failed = false
        @Volatile var cancelled = false
        @Volatile var active = true
    }

    /**
     * One queued download: an article or offline zip when imageUrl is null, else one offline
     * image. It is a Runnable so the pool can remove it while it is still queued.
     */
    private inner class Job(
        val tag: String,
        val project: TWXProject,
        val item: TWXContentItem,
        val run: OfflineRun?,
        val imageUrl: String? = null
    ) : Runnable {
        /**
         * Set from other threads by cancel and checked between reads, entries and steps, so a
         * running job stops by throwing.
         */
        @Volatile var cancelled = false
        /**
         * The current request, kept so cancel can abort a blocking read.
         */
        @Volatile var call: Call? = null
        /**
         * Only compared with NET: it is NET while a request runs, and any other value makes an
         * uncoded failure read as FAILED_TO_CREATE_FILE.
         */
        private var phase = CONTENT_ITEM_FAILED

        override fun run() {
            // A job cancelled after a thread took it from the queue returns here without reporting
            // and without calling jobDone.
            if (cancelled) return
            var ok = false
            try {
                if (imageUrl != null) downloadImage(imageUrl) else downloadZip()
                ok = true
            } catch (e: Exception) {
                // The order decides the report: a cancelled article job publishes stage 5, a
                // cancelled offline job publishes nothing, and an image failure is only logged.
                when {
                    cancelled -> if (run == null) publish(update(5, 0, null))
                    imageUrl != null -> TWXLogger.error("Offline image $imageUrl failed", e)
                    else -> {
                        val message = when {
                            e is Coded -> e.message!!
                            e is ZipException -> CONTENT_ITEM_FAILED
                            // A network failure reads as no connection only when the device is
                            // also unreachable now; a dropped socket with the network still up
                            // gives CONTENT_ITEM_FAILED.
                            phase == NET && !TWXHttpKit.isReachable(appContext) -> ERROR_NO_CONNECTION
                            phase == NET -> CONTENT_ITEM_FAILED
                            else -> FAILED_TO_CREATE_FILE
                        }
                        TWXLogger.error("Download $tag failed: $message", e)
                        publish(update(112, 0, Throwable(message)), true)
                    }
                }
            }
            // A failed image does not fail its run unless the failure came with cancellation.
            jobDone(this, ok || (imageUrl != null && !cancelled))
        }

        fun update(stage: Int, progress: Int, t: Throwable?) = TWXArticleUpdate(tag, item, stage, progress, t)

        private fun downloadZip() {
            // Only offline jobs skip items already on disk (stage 3); an article job always
            // downloads again.
            if (run != null && item.isDownloaded(appContext)) {
                run.progress[item.id] = 100
                publish(update(3, 100, null))
                return
            }
            val url = item.contentUrlString
            if (url.isNullOrBlank()) throw Coded(FAILED_NO_DOWNLOAD_URI)
            // Checked before any file work, so an offline device gets ERROR_NO_CONNECTION rather
            // than a generic failure.
            if (!TWXHttpKit.isReachable(appContext)) throw Coded(ERROR_NO_CONNECTION)
            val folder = File(item.localFolder(appContext) ?: throw Coded(FAILED_TO_CREATE_FILE))
            // Everything is built in a staging folder and moved in at the end, so a half-written
            // folder never counts as downloaded.
            val staging = File(folder.parentFile, folder.name + ".part" + System.nanoTime())
            // The zip goes to the cache directory under a time-based name, so concurrent jobs use
            // different files; the finally block deletes it on every path.
            val zip = File(appContext.cacheDir, "twx_" + System.nanoTime() + ".zip")
            try {
                fetch(url, zip, true)
                // From here on, an uncoded exception is treated as a file-system failure rather
                // than a network one.
                phase = FAILED_TO_CREATE_FILE
                unzip(zip, staging)
                // A missing or failed cover does not fail the item; only cancellation is passed
                // on.
                item.imageLibrary?.get("cover")?.let { cover ->
                    try {
                        fetch(cover, File(staging, TWXContentItem.COVER_FILE), false)
                    } catch (e: Exception) {
                        if (cancelled) throw e
                        TWXLogger.error("Cover of ${item.id} failed", e)
                    }
                }
                if (cancelled) throw IOException("cancelled")
                // Reset because the cover fetch set the phase back to NET.
                phase = FAILED_TO_CREATE_FILE
                // The old folder is deleted just before the rename, so a previous copy is replaced
                // only once the new one is complete.
                folder.deleteRecursively()
                if (!staging.renameTo(folder)) throw Coded(FAILED_TO_CREATE_FILE)
            } finally {
                zip.delete()
                // After a successful rename the staging folder no longer exists, so this only
                // clears what a failure left behind.
                staging.deleteRecursively()
            }
            // Offline progress is set to 100 even when the size-based percent stopped lower.
            run?.progress?.put(item.id, 100)
            publish(update(4, 100, null))
        }

        private fun downloadImage(url: String) {
            // Images are keyed by URL hash per project, so an image shared by several items is
            // fetched once and later jobs find the file.
            val file = offlineImageFile(appContext, project.id, url)
            if (!file.exists()) {
                // Written under a temporary name and then renamed, so a partial image is not left
                // at the final path.
                val part = File(file.path + ".part" + System.nanoTime())
                try {
                    fetch(url, part, false)
                    if (!part.renameTo(file)) throw Coded(FAILED_TO_CREATE_FILE)
                } finally {
                    part.delete()
                }
            }
            publish(update(6, 100, null))
        }

        /**
         * Streams url into dest, throwing Coded on an HTTP error and IOException on cancellation;
         * report turns on stage 2 progress and is true only for the zip.
         */
        private fun fetch(url: String, dest: File, report: Boolean) {
            phase = NET
            val call = client.newCall(Request.Builder().url(url).build())
            this.call = call
            if (cancelled) throw IOException("cancelled")
            call.execute().use { response ->
                val body = response.body()
                if (!response.isSuccessful || body == null) {
                    val text = try { body?.string() } catch (e: IOException) { null }
                    // A server body containing "Invalid app key" is passed through as the error
                    // message; anything else becomes CONTENT_ITEM_FAILED.
                    throw Coded(if (text != null && text.contains("Invalid app key")) text else CONTENT_ITEM_FAILED)
                }
                // contentLength is -1 when unknown, and the item's stored size is used instead; if
                // that is also 0 or less, no progress is reported.
                val total = body.contentLength().takeIf { it > 0 } ?: item.contentSize
                // A parent that is not a directory and cannot be created means the file cannot be
                // written.
                if (dest.parentFile?.let { it.isDirectory || it.mkdirs() } == false) throw Coded(FAILED_TO_CREATE_FILE)
                val out = try { FileOutputStream(dest) } catch (e: IOException) { throw Coded(FAILED_TO_CREATE_FILE) }
                out.use { o ->
                    body.byteStream().use { input ->
                        val buffer = ByteArray(16 * 1024)
                        var read = 0L
                        var last = -1
                        while (true) {
                            val n = input.read(buffer)
                            if (n < 0) break
                            o.write(buffer, 0, n)
                            read += n
                            // Checked after every 16 KB block, so a stop also takes effect between
                            // reads.
                            if (cancelled) throw IOException("cancelled")
                            if (report && total > 0) {
                                // Integer maths on Long: 8,192 of 32,768 bytes gives
                                // 100*8192/32768 = 25, and a stored size smaller than the real
                                // body is capped at 100.
                                val percent = (100 * read / total).toInt().coerceIn(0, 100)
                                // Only a changed percent is published, so there are at most 101
                                // progress updates per file.
                                if (percent != last) {
                                    last = percent
                                    run?.progress?.put(item.id, percent)
                                    publish(update(2, percent, null))
                                }
                            }
                        }
                    }
                }
            }
        }

        private fun unzip(zip: File, dir: File) {
            // The folder must be newly created, because mkdirs returns false when it already
            // exists.
            if (!dir.mkdirs()) throw Coded(FAILED_TO_CREATE_FILE)
            val root = dir.canonicalPath + File.separator
            var count = 0
            ZipInputStream(FileInputStream(zip).buffered()).use { zin ->
                var entry = zin.nextEntry
                while (entry != null) {
                    if (cancelled) throw IOException("cancelled")
                    val file = File(dir, entry.name)
                    // An entry whose name resolves outside dir, such as "../x", stops the unpack
                    // as a ZipException, which is reported as CONTENT_ITEM_FAILED.
                    if (!file.canonicalPath.startsWith(root)) throw ZipException("Bad entry ${entry.name}")
                    if (entry.isDirectory) {
                        file.mkdirs()
                    } else {
                        file.parentFile?.mkdirs()
                        FileOutputStream(file).use { zin.copyTo(it) }
                        count++
                    }
                    entry = zin.nextEntry
                }
            }
            // A zip with no file entries at all counts as broken content.
            if (count == 0) throw ZipException("Empty zip")
            // A zip that wraps everything in one folder is unpacked as if it did not.
            val only = dir.listFiles()?.singleOrNull()
            if (only != null && only.isDirectory) {
                only.listFiles()?.forEach { if (!it.renameTo(File(dir, it.name))) throw Coded(FAILED_TO_CREATE_FILE) }
                only.delete()
            }
        }
    }

    /**
     * The application context is kept so the singleton holds no activity; getJobManager compares
     * it to detect a new application.
     */
    private val appContext: Context = context.applicationContext ?: context
    private val main = Handler(Looper.getMainLooper())
    /**
     * Built on first use, with HTTP caching off, so every download goes to the network.
     */
    private val client: OkHttpClient by lazy { TWXHttpKit.getOkHttpClient(appContext, false, false).cache(null).build() }
    /**
     * Separate pools, so an offline copy cannot take the threads a single article needs.
     */
    private val articlePool = executor(2)
    private val offlinePool = executor(3)
    /**
     * Live jobs by tag; a finished or cancelled job removes itself only if it is still the one
     * stored.
     */
    private val jobs = ConcurrentHashMap<String, Job>()
    /**
     * Offline runs by collection id; a run stays here until a stop, a restart or a successful
     * finish removes it.
     */
    private val runs = ConcurrentHashMap<String, OfflineRun>()
    /**
     * Collection ids whose item query is in flight, so the same collection is not started twice
     * and a stop can cancel it before it begins.
     */
    private val starting: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /**
     * Fixed size with an unbounded queue; idle threads end after 30 seconds, so no thread stays
     * alive while nothing downloads.
     */
    private fun executor(threads: Int) =
        ThreadPoolExecutor(threads, threads, 30, TimeUnit.SECONDS, LinkedBlockingQueue<Runnable>())
            .apply { allowCoreThreadTimeOut(true) }

    /**
     * Counts queued, running and offline work, including a run that is still planning its jobs.
     */
    fun isDownloadingProject(projectId: String): Boolean =
        jobs.values.any { !it.cancelled && it.project.id == projectId } ||
                runs.values.any { it.active && it.project.id == projectId }

    /**
     * False for an unknown tag and for a cancelled job that has not yet left the map.
     */
    fun isDownloadingArticle(tag: String): Boolean = jobs[tag]?.cancelled == false

    /** Queues the zip of [contentItem] under [tag]; a job already running under that tag is kept. */
    fun downloadArticle(
        tag: String,
        project: TWXProject,
        collection: TWXCollection,
        contentItem: TWXContentItem,
        @Suppress("UNUSED_PARAMETER") flag: Boolean
    ) {
        if (isDownloadingArticle(tag)) return
        val job = Job(tag, project, contentItem, null)
        // Stored before queuing, so isDownloadingArticle is already true when stage 1 arrives.
        jobs[tag] = job
        publish(job.update(1, 0, null))
        articlePool.execute(job)
    }

    /** A job still waiting for a thread goes to the back of the queue; a running one goes on. */
    fun pauseArticle(tag: String) {
        val job = jobs[tag] ?: return
        // remove succeeds only for a job that no thread has taken yet.
        if (articlePool.remove(job)) articlePool.execute(job)
    }

    fun stopArticle(item: TWXContentItem) {
        // Offline jobs for the same item are left to their run.
        jobs.values.filter { it.run == null && it.item.id == item.id }.forEach { cancel(it) }
    }

    private fun cancel(job: Job) {
        // The flag is set before the call is cancelled, so run reads the IOException that follows
        // as a cancellation.
        job.cancelled = true
        job.call?.cancel()
        val pool = if (job.run == null) articlePool else offlinePool
        // Only a job still in the queue is cleaned up here; a running one cleans up in run through
        // jobDone.
        if (pool.remove(job)) {
            jobs.remove(job.tag, job)
            if (job.run == null) publish(job.update(5, 0, null))
        }
    }

    /** Offline copy: images (stage 6) and zips (stages 2/3/4) of every item of the collections. */
    fun startDownloadingCollections(project: TWXProject, collections: Array<TWXCollection>) {
        for (collection in collections) {
            // add returns false when a lookup for this id is already in flight.
            if (runs[collection.id]?.active == true || !starting.add(collection.id)) continue
            TWXDatabaseHelper.executeTask(appContext, object : RoomCallback<List<TWXContentItem>> {
                override fun executeQuery(database: TWXDatabase): List<TWXContentItem>? =
                    database.itemDao()?.getAll(project.id, collection.id)

                override fun onResult(result: Any?) {
                    // A stop that came in meanwhile removed the id: nothing starts then.
                    if (starting.remove(collection.id)) {
                        // A null result gives an empty run, which finishes at once and marks the
                        // collection offline.
                        startRun(project, collection, (result as? List<*>)?.filterIsInstance<TWXContentItem>().orEmpty())
                    }
                }
            })
        }
    }

    private fun startRun(project: TWXProject, collection: TWXCollection, items: List<TWXContentItem>) {
        // Sizes are fixed at the start; later item changes do not alter this run.
        val plan = plan(items)
        val run = OfflineRun(project, collection, plan)
        // Replaces any inactive run for this id, such as a failed one.
        runs[collection.id] = run
        val prefix = "offline_" + collection.id + "_"
        // The space check and job creation run on the pool, off the caller's thread.
        offlinePool.execute {
            // Only zips still missing count, and images are not counted: with 800 bytes needed and
            // 500 free the run fails, while a free value of 0 or less skips the check.
            val need = items.filter { plan.zips.containsKey(it.id) && !it.isDownloaded(appContext) }
                .sumOf { it.contentSize.coerceAtLeast(0) }
            val free = TWXReaderSettings.maxFreeSpace(appContext)
            if (run.cancelled) return@execute
            if (items.isNotEmpty() && free in 1 until need) {
                run.failed = true
                run.active = false
                // Reported as a failure under the first item's offline tag.
                publish(TWXArticleUpdate(prefix + items[0].id, items[0], 112, 0, Throwable("not enough space")), true)
                return@execute
            }
            val list = ArrayList<Job>()
            for (item in items) {
                // For each item, image jobs come first, in the order of its imageLibrary keys.
                item.imageLibrary?.keys?.forEach { key ->
                    plan.imageUrls[item.id + "_" + key]?.let { list.add(Job(prefix + "img_" + item.id + "_" + key, project, item, run, it)) }
                }
                if (plan.zips.containsKey(item.id)) list.add(Job(prefix + item.id, project, item, run))
            }
            if (list.isEmpty()) {
                finishRun(run)
                return@execute
            }
            // Set to the full count before any job is queued, so a job that finishes early cannot
            // bring it to zero.
            run.pending.set(list.size)
            for (job in list) {
                // A stop during queuing leaves the remaining jobs unqueued; the run is already
                // cancelled.
                if (run.cancelled) break
                run.jobs.add(job)
                jobs[job.tag] = job
                offlinePool.execute(job)
            }
        }
    }

    /**
     * Called by every job that ran; it removes the job and counts it against its run.
     */
    private fun jobDone(job: Job, ok: Boolean) {
        jobs.remove(job.tag, job)
        val run = job.run ?: return
        if (!ok) run.failed = true
        // With three jobs, the third call takes pending from 1 to 0 and finishes the run, on
        // whichever thread that job ran.
        if (run.pending.decrementAndGet() == 0) finishRun(run)
    }

    private fun finishRun(run: OfflineRun) {
        run.active = false
        // A failed run keeps its status for the progress screen until stopped or restarted.
        if (run.cancelled || run.failed) return
        // The database write comes first; the run is removed and subscribers are told only after
        // it.
        TWXDatabaseHelper.executeTask(appContext, object : RoomCallback<Any> {
            override fun executeQuery(database: TWXDatabase): Any? {
                val collection = database.collectionsDao()?.getById(run.collection.id) ?: return null
                collection.isOffline = true
                database.collectionsDao()?.insert(collection)
                return null
            }

            override fun onResult(result: Any?) {
                // A stop during the write skips the notice, though the offline flag is already
                // stored.
                if (run.cancelled) return
                // Removes only this run, not a newer one that replaced it.
                runs.remove(run.collection.id, run)
                TWXDownloadSubscribe.subscribers().forEach {
                    try {
                        it.onDownloadOfflineComplete(run.collection.id)
                    } catch (e: Exception) {
                        TWXLogger.error(e)
                    }
                }
            }
        })
    }

    fun stopDownloadingCollections(project: TWXProject, collections: Array<TWXCollection>) {
        for (collection in collections) {
            // Removing the id makes a pending item lookup start nothing.
            starting.remove(collection.id)
            runs.remove(collection.id)?.let { run ->
                run.cancelled = true
                run.active = false
                // Jobs not yet in run.jobs are skipped by the queuing loop, which checks cancelled
                // before each job.
                run.jobs.forEach { cancel(it) }
            }
        }
    }

    /** True when every item with content of the collections is on disk (callback off the main thread). */
    fun isOfflineDownloaded(project: TWXProject, collections: Array<TWXCollection>, callback: TWXCallbackWithResult<Boolean?>) {
        TWXDatabaseHelper.executeTask(appContext, object : RoomCallback<Boolean> {
            override fun executeQuery(database: TWXDatabase): Boolean? {
                // A collection with no downloadable item gives null and counts as downloaded, so
                // one such collection plus one fully on disk gives true.
                val result = collections.all { allOnDisk(database, project.id, it.id) != false }
                // Answered on the query's thread; onResult is left empty.
                callback.callback(result)
                return result
            }

            override fun onResult(result: Any?) {}
        })
    }

    /** null when the collection has no downloadable item. */
    private fun allOnDisk(database: TWXDatabase, projectId: String, collectionId: String): Boolean? {
        val items = database.itemDao()?.getAll(projectId, collectionId).orEmpty()
            .filter { !it.contentUrlString.isNullOrBlank() }
        return if (items.isEmpty()) null else items.all { it.isDownloaded(appContext) }
    }

    /** Status of the running offline copy of collection [downloadId], keys as the progress screen reads them. */
    fun getDownloadStatus(downloadId: String?): Map<String, Any?>? {
        // Only runs still held in runs are reported, including a failed one.
        val run = runs[downloadId ?: return null] ?: return null
        // The maps are copies, so the caller's view does not change as jobs report.
        return hashMapOf(
            "offlineImagesSize" to HashMap(run.plan.images),
            "offlineZipFilesSize" to HashMap(run.plan.zips),
            "offlineProgressZipFiles" to HashMap<String, Number>(run.progress),
            "totalSizeToDownload" to run.plan.total
        )
    }

    /**
     * After a project refresh: the offline flag of each target collection of [items] is set to
     * whether all of its content is on disk (collections being downloaded are left alone).
     */
    fun resetCollectionOfflineValues(project: TWXProject, items: List<TWXContentItem>, callback: TWXCallback?) {
        TWXDatabaseHelper.executeTask(appContext, object : RoomCallback<Any> {
            override fun executeQuery(database: TWXDatabase): Any? {
                items.mapNotNull { it.targetCollectionId }.distinct().forEach { id ->
                    if (runs[id]?.active == true || starting.contains(id)) return@forEach
                    val collection = database.collectionsDao()?.getById(id) ?: return@forEach
                    // Here a collection with no downloadable item becomes not offline, unlike in
                    // isOfflineDownloaded.
                    val offline = allOnDisk(database, project.id, id) == true
                    // Written only when the flag changes.
                    if (collection.isOffline != offline) {
                        collection.isOffline = offline
                        database.collectionsDao()?.insert(collection)
                    }
                }
                return null
            }

            override fun onResult(result: Any?) {
                callback?.callback()
            }
        })
    }

    private fun publish(update: TWXArticleUpdate, failed: Boolean = false) {
        // Every report goes through the main thread; a subscriber that throws is logged, and the
        // rest still get the update.
        main.post {
            TWXDownloadSubscribe.subscribers().forEach {
                try {
                    it.onDownloadArticleUpdate(update)
                    // onDownloadFailed comes after onDownloadArticleUpdate for the same update.
                    if (failed) it.onDownloadFailed(update)
                } catch (e: Exception) {
                    TWXLogger.error(e)
                }
            }
        }
    }

    companion object {
        /**
         * Error codes used as throwable messages in stage 112 updates.
         */
        const val ERROR_NO_CONNECTION = "ERROR_NO_CONNECTION"
        const val CONTENT_ITEM_FAILED = "CONTENT_ITEM_FAILED"
        const val FAILED_NO_DOWNLOAD_URI = "FAILED_NO_DOWNLOAD_URI"
        const val FAILED_TO_CREATE_FILE = "FAILED_TO_CREATE_FILE"
        /**
         * Marker value for phase, not a reported message.
         */
        private const val NET = "net"

        @Volatile
        private var instance: TWXDownloadManager? = null

        /** The process-wide manager (a new one only when the application object changed, as in tests). */
        @JvmStatic
        fun getJobManager(context: Context): TWXDownloadManager? = synchronized(this) {
            // The instance is reused only for the same application context; otherwise a new
            // manager replaces it.
            instance?.takeIf { it.appContext === (context.applicationContext ?: context) }
                ?: TWXDownloadManager(context).also { instance = it }
        }

        /** What an offline copy of [items] downloads: zips of items with content, every http(s) image. */
        fun plan(items: List<TWXContentItem?>?): OfflinePlan {
            val zips = HashMap<String, Long>()
            val images = HashMap<String, Int>()
            val urls = HashMap<String, String>()
            items?.filterNotNull()?.forEach { item ->
                if (!item.contentUrlString.isNullOrBlank()) zips[item.id] = item.contentSize.coerceAtLeast(0)
                item.imageLibrary?.forEach { (key, url) ->
                    if (url.startsWith("http", true)) {
                        // Image sizes start at 0, and this class does not update them.
                        images[item.id + "_" + key] = 0
                        urls[item.id + "_" + key] = url
                    }
                }
            }
            // The total covers zips only.
            return OfflinePlan(zips, images, urls, zips.values.sum())
        }

        /** Where an offline copy keeps an image: `<files>/<projectId>/_images/<sha1 of url>`. */
        fun offlineImageFile(context: Context, projectId: String, url: String): File {
            // Each of the 20 digest bytes becomes two hex digits, giving a 40-character name; the
            // same URL always maps to the same file.
            val hash = MessageDigest.getInstance("SHA-1").digest(url.toByteArray()).joinToString("") { "%02x".format(it) }
            return File(context.filesDir, "$projectId/_images/$hash")
        }
    }
}
