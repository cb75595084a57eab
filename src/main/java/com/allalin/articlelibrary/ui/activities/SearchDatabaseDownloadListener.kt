package com.allalin.articlelibrary.ui.activities

import com.allalin.articlelibrary.data.callbacks.TWXCallbackWithResult
import com.allalin.articlelibrary.kits.core.TWXLogger

/**
 * End of the search database download of the keep-all-data-offline start. The root opens once this
 * and the content download are over; a failed search database download only leaves search unavailable.
 */
internal class SearchDatabaseDownloadListener(private val activity: TWXProjectActivity) : TWXCallbackWithResult<Boolean?> {
    override fun callback(result: Boolean?) {
        // A null result counts as a failure too.
        if (result != true) TWXLogger.error("The search database could not be downloaded")
        activity.runOnUiThread {
            // The flag is set even after a failure, so the offline start still reaches the root.
            // This happens on the UI thread, before the check.
            activity.isSearchDatabaseDownloaded = true
            activity.checkGoToCollectionOffline()
        }
    }
}
