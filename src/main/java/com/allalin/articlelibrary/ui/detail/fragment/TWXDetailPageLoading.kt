package com.allalin.articlelibrary.ui.detail.fragment

import com.allalin.articlelibrary.data.download.TWXDownloadManager
import com.allalin.articlelibrary.data.download.TWXDownloadSubscribe
import com.allalin.articlelibrary.data.room.RoomCallback
import com.allalin.articlelibrary.data.room.TWXDatabase

/**
 * Shows the page's content when its item is on disk. Otherwise the loading view is shown, the
 * page listens for download updates, the orientation is held until the download completes and the
 * download is started unless it is already running.
 */
fun onLoadMain(downloaded: Boolean, isDownloading: Boolean, page: TWXDetailPage) {
    if (downloaded) {
        // A downloaded item gets no load view, no subscription and no orientation lock.
        page.onCreateContentCompleteView()
        return
    }
    // Without an activity context nothing further happens, not even the load view.
    val context = page.activityContext ?: return
    page.onCreateLoadView()
    page.orientationManager(true)
    // Subscribed before the job is added, so updates of a new download cannot arrive before the
    // page listens.
    TWXDownloadSubscribe.subscribe(page)
    // A running download is reused, not queued twice.
    if (!isDownloading) {
        TWXDownloadManager.getJobManager(context)!!.addArticleJob(page.project!!, page.contentItem!!)
    }
}

/**
 * Loads the web page's content, or shows why the item cannot be opened.
 */
fun loadContentItem(validationErrors: List<String>?, page: TWXDetailPageWebviewer) {
    // A null list and an empty list both mean no errors.
    if (validationErrors.isNullOrEmpty()) {
        page.onLoad()
    } else {
        // One error per line.
        page.onContentItemError(validationErrors.joinToString("\n"))
    }
}

/**
 * Starts the downloads of the page's neighbouring items that are neither on disk nor downloading,
 * so they are ready when swiped to.
 */
class PreloadCallback(private val page: TWXDetailPage) : RoomCallback<Any?> {
    override fun executeQuery(database: TWXDatabase): Any? {
        // Without an activity context no neighbour is preloaded.
        val context = page.activityContext ?: return null
        val jobManager = TWXDownloadManager.getJobManager(context)!!
        for (id in page.preloadContentItemIds.orEmpty()) {
            // Ids without a database row are skipped.
            val item = database.itemDao()!!.getById(id) ?: continue
            // Skipping items that are on disk or downloading keeps the same article from being
            // queued twice.
            if (!item.isDownloaded(context) && !jobManager.isDownloadingArticle(id)) {
                jobManager.addArticleJob(page.project!!, item)
            }
        }
        return null
    }

    override fun onResult(result: Any?) {}
}
