/*
 * Hands out one shared download job manager and names the files of stored cover images.
 */
package com.allalin.articlelibrary.data.download

import android.content.Context
import com.allalin.articlelibrary.kits.TWXFileKit
import java.io.File

object TWXDownloadManager {

    private var jobManager: TWXDownloadJobManager? = null

    @Synchronized
    fun getJobManager(context: Context): TWXDownloadJobManager? {
        // Keyed on the application context, so every activity of the app gets the same manager.
        if (jobManager?.context != context.applicationContext) {
            jobManager = TWXDownloadJobManager(context.applicationContext)
        }
        return jobManager
    }

    /** Where a cover image from the server is kept for reading offline. */
    fun imagePath(context: Context, url: String): String {
        // E.g. a hashCode of 255 gives images/ff.
        return File(TWXFileKit.localPath(context), "images/" + Integer.toHexString(url.hashCode())).path
    }
}
