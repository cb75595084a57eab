package com.allalin.articlelibrary.ui.activities.pdf

import android.content.Intent
import com.allalin.articlelibrary.data.download.TWXDownloadManager
import com.allalin.articlelibrary.data.room.RoomCallback
import com.allalin.articlelibrary.data.room.TWXDatabase
import com.allalin.articlelibrary.ui.TWXAlerter
import com.allalin.articlelibrary.ui.TWXNavigator

// Steps of TWXPDFDownloadProgressActivity.

/**
 * Opens a downloaded item in the PDF screen (once), or starts its download unless it is already
 * downloading; the screen then follows the download's updates.
 */
internal fun reloadDataAction(activity: TWXPDFDownloadProgressActivity, downloadingArticle: Boolean) {
    // This runs again on each download update. isStarted makes sure the PDF screen is opened only
    // once.
    if (activity.isDownloaded) {
        if (!activity.isStarted) {
            activity.isStarted = true
            TWXNavigator.navigateToPDFControllerForContentItem(
                activity.project!!, activity.collection, activity.contentItem, activity.pageNumber, activity, activity.launcher
            )
        }
    } else if (!downloadingArticle) {
        // When downloadingArticle is true a job is already running, so no second job is queued.
        TWXDownloadManager.getJobManager(activity)!!.addArticleJob(activity.project!!, activity.contentItem!!)
    }
}

/**
 * A screen opened from here came back with data: the project, collection and item are read again;
 * an "error" extra is shown, otherwise the access check runs again.
 */
internal fun intentRoomCallback(activity: TWXPDFDownloadProgressActivity, data: Intent) = object : RoomCallback<Any?> {
    // All three objects are read again by the ids held before the other screen opened.
    override fun executeQuery(database: TWXDatabase): Any? {
        activity.project = database.projectsDao().getProjectById(activity.project?.id)
        activity.collection = database.collectionsDao().getById(activity.collection?.id)
        activity.contentItem = database.itemDao().getById(activity.contentItem?.id)
        return null
    }

    override fun onResult(result: Any?) {
        val error = data.getStringExtra("error")
        // An "error" extra takes precedence. In that case the data is not reloaded.
        if (error != null) TWXAlerter.showError(error, activity) else activity.reloadData()
    }
}
