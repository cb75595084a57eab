/*
 * Small activity helpers that pin and release the screen orientation and ask about network access.
 */
package com.allalin.articlelibrary.ui.detail.article.util

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import com.allalin.articlelibrary.kits.TWXDeviceKit

object TWXUtil {

    /** Locks the screen in its current orientation, so a rotation cannot rebuild the views. */
    fun disableScreenOrientation(activity: Activity) {
        // Any orientation other than landscape, including undefined or square, is treated as
        // portrait and locked as portrait.
        disableScreenOrientation(activity, activity.resources.configuration.orientation != Configuration.ORIENTATION_LANDSCAPE)
    }

    fun disableScreenOrientation(activity: Activity, isPortrait: Boolean) {
        activity.requestedOrientation =
            if (isPortrait) ActivityInfo.SCREEN_ORIENTATION_PORTRAIT else ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
    }

    fun enableScreenOrientation(activity: Activity) {
        // UNSPECIFIED hands the choice back to the system, undoing either lock.
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }

    fun hasNetworkConnection(context: Context): Boolean = TWXDeviceKit.isInternetAvailable(context)
}
