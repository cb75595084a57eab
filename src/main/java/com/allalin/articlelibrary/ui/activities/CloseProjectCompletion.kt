package com.allalin.articlelibrary.ui.activities

import com.allalin.articlelibrary.data.callbacks.TWXCallbackCompletion
import com.allalin.articlelibrary.kits.TWXActivityKit

/**
 * Answer of the "close project" question of the loading screen: "OK" stops the offline download and
 * closes the screen with message 2; any other answer keeps loading.
 */
internal class CloseProjectCompletion(private val activity: TWXProjectActivity) : TWXCallbackCompletion {
    override fun complete(error: String?) {
        // Only the exact answer "OK" closes the screen; null and any other string keep loading.
        if (error == "OK") {
            // The offline download is stopped only when a project is loaded.
            if (TWXProjectActivity.project != null) activity.stopDownloadingOffline()
            TWXActivityKit.finishWithMessage(TWXActivityKit.MESSAGE_JUST_BACK, activity)
        } else {
            // Clearing the flag lets the close button ask again.
            activity.isCloseButtonClicked = false
        }
    }
}
