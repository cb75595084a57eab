package com.allalin.articlelibrary.util.permissions

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.result.ActivityResultLauncher
import androidx.core.content.ContextCompat

object TWXPermissions {

    private const val AD_ID_PERMISSION = "com.google.android.gms.permission.AD_ID"

    /** Whether the app's manifest asks for the advertising id permission. */
    fun isAdIdPermissionSet(context: Context): Boolean {
        val info = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS)
        return info.requestedPermissions?.contains(AD_ID_PERMISSION) == true
    }

    fun displayNotificationPermission(launcher: ActivityResultLauncher<String>, activity: Activity) {
        // Below Android 13 posting notifications needs no runtime grant, and an existing grant
        // also skips the prompt; the user's answer arrives in the launcher's callback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }
}
