package com.allalin.articlelibrary.ui.activities

import android.app.Activity
import com.allalin.articlelibrary.data.room.RoomCallback
import com.allalin.articlelibrary.data.room.TWXDatabase

/**
 * Result of the entitlements screen opened for the root collection (REQUEST_CODE 8). The project is
 * read again because the screen stores the token it got; with a token the project is loaded anew and
 * the root opens. Without one the screen is shown again, this time without a close button, unless
 * it was cancelled, which leaves the app.
 */
internal class LauncherRoomCallback(private val activity: TWXProjectActivity, private val resultCode: Int) : RoomCallback<Any?> {
    override fun executeQuery(database: TWXDatabase): Any? {
        // The shared project is replaced, and becomes null when no row is stored.
        TWXProjectActivity.project = database.projectsDao()!!.getProjectById(activity.projectId)
        return TWXProjectActivity.project
    }

    override fun onResult(result: Any?) {
        when {
            // The token is checked first, so a stored token wins even when the screen was
            // cancelled.
            TWXProjectActivity.project?.hasEntitlementToken() == true -> {
                // The flag is set before loadProjectFromDatabase runs.
                activity.needsEntitlementRecall = true
                activity.loadProjectFromDatabase()
            }
            // RESULT_OK without a token shows the screen again. A cancel, or a missing project,
            // finishes the activity.
            resultCode == Activity.RESULT_OK && TWXProjectActivity.project != null -> activity.navigateToEntitlements()
            else -> activity.finish()
        }
    }
}
