/*
 * Fans download events out to registered screens and keeps the ids of downloads marked unfinished.
 * The job manager calls update, failed and offlineComplete from its pool threads; each call posts
 * one task to the main looper, and that task goes through the subscribers.
 */
package com.allalin.articlelibrary.data.download

import android.os.Handler
import android.os.Looper
import com.allalin.articlelibrary.data.download.models.TWXArticleUpdate
import java.util.concurrent.CopyOnWriteArraySet

/** The screens that follow downloads; every update reaches them on the main thread. */
object TWXDownloadSubscribe {

    interface TWXDownloaderSubscriber {
        fun onDownloadOfflineComplete(downloadId: String)
        fun onDownloadArticleUpdate(update: TWXArticleUpdate)
        fun onDownloadFailed(update: TWXArticleUpdate)
    }

    /**
     * Copy-on-write, so a subscriber may subscribe or remove itself from inside a callback without
     * disturbing the loop; adding twice keeps one entry.
     */
    private val subscribers = CopyOnWriteArraySet<TWXDownloaderSubscriber>()
    /**
     * Null ids are stored like any other.
     */
    private val unfinishedDownloads = CopyOnWriteArraySet<String?>()
    private val mainHandler = Handler(Looper.getMainLooper())

    fun subscribe(subscriber: TWXDownloaderSubscriber) {
        subscribers.add(subscriber)
    }

    fun remove(subscriber: TWXDownloaderSubscriber) {
        subscribers.remove(subscriber)
    }

    fun isSubscribed(subscriber: TWXDownloaderSubscriber): Boolean = subscribers.contains(subscriber)

    /** Marks a download that a screen left while it was still running, so no second one starts. */
    fun saveUnfinishedDownloadSubscriber(downloadId: String?) {
        unfinishedDownloads.add(downloadId)
    }

    fun unSaveUnfinishedDownloadSubscriber(downloadId: String?) {
        unfinishedDownloads.remove(downloadId)
    }

    fun subscriberUnfinishedDownloadExists(downloadId: String?): Boolean = unfinishedDownloads.contains(downloadId)

    internal fun update(update: TWXArticleUpdate) {
        // The set is read when the task runs, so a screen removed before then gets nothing.
        mainHandler.post { subscribers.forEach { it.onDownloadArticleUpdate(update) } }
    }

    internal fun failed(update: TWXArticleUpdate) {
        mainHandler.post { subscribers.forEach { it.onDownloadFailed(update) } }
    }

    internal fun offlineComplete(downloadId: String) {
        mainHandler.post { subscribers.forEach { it.onDownloadOfflineComplete(downloadId) } }
    }
}
