/*
 * Holds the listeners that TWXDownloadManager notifies and a set of collection ids that a progress
 * screen marks as unfinished. Subscribers live in a copy-on-write list, so a notification loop can
 * run while others subscribe or leave; the id set is synchronized. A subscriber stays registered
 * until remove is called.
 */
package com.allalin.articlelibrary.data.download

import com.allalin.articlelibrary.data.download.models.TWXArticleUpdate
import java.util.Collections
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Process-wide registry of download subscribers, plus the ids of collections whose progress
 * screen a new screen instance must restore.
 */
object TWXDownloadSubscribe {

    private val subscribers = CopyOnWriteArrayList<TWXDownloaderSubscriber>()
    /**
     * Only callers add and remove ids; the download manager does not touch this set.
     */
    private val unfinished = Collections.synchronizedSet(HashSet<String>())

    fun subscribe(subscriber: TWXDownloaderSubscriber) {
        // Subscribing the same object a second time is ignored, so it is not notified twice.
        subscribers.addIfAbsent(subscriber)
    }

    fun remove(subscriber: TWXDownloaderSubscriber) {
        subscribers.remove(subscriber)
    }

    fun isSubscribed(subscriber: TWXDownloaderSubscriber): Boolean = subscribers.contains(subscriber)

    /** Snapshot, so a subscriber may unsubscribe while being notified. */
    internal fun subscribers(): List<TWXDownloaderSubscriber> = subscribers.toList()

    /**
     * All three id methods ignore null.
     */
    fun saveUnfinishedDownloadSubscriber(downloadId: String?) {
        if (downloadId != null) unfinished.add(downloadId)
    }

    fun unSaveUnfinishedDownloadSubscriber(downloadId: String?) {
        if (downloadId != null) unfinished.remove(downloadId)
    }

    fun subscriberUnfinishedDownloadExists(downloadId: String?): Boolean =
        downloadId != null && unfinished.contains(downloadId)

    /** All calls arrive on the main thread. */
    interface TWXDownloaderSubscriber {
        fun onDownloadArticleUpdate(update: TWXArticleUpdate)
        fun onDownloadOfflineComplete(downloadId: String)
        fun onDownloadFailed(update: TWXArticleUpdate)
    }
}
