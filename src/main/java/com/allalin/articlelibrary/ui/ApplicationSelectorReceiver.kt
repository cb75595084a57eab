/*
 * Receives the app the user picked as ComponentName values in the intent extras and records a
 * social-share analytics event under that app's display label. Each extra is read with the typed
 * getParcelable on Android 13 and later, and with an untyped lookup and cast before that. The
 * label is resolved through PackageManager. If the package is not found, the raw package name is
 * tracked instead; other failures are only logged.
 */
package com.allalin.articlelibrary.ui

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build
import com.allalin.articlelibrary.kits.core.TWXLogger
import com.allalin.articlelibrary.util.analytics.TWXNewAnalyticsService

class ApplicationSelectorReceiver :
    BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.extras != null) {
            // Every extra key is treated as a ComponentName, so one broadcast can record several
            // shares.
            for (key in intent.extras!!.keySet()) {
                // On Android 13 and later, the typed lookup returns null for a value that is not a
                // ComponentName.
                val componentName: ComponentName? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent.extras!!.getParcelable(
                        key,
                        ComponentName::class.java
                    )
                } else {
                    intent.extras!![key] as ComponentName?
                }

                try {
                    context.let {
                        val pm: PackageManager = it.packageManager
                        // Both branches produce the ApplicationInfo that getApplicationLabel
                        // needs; only the API that fetches it differs by Android version.
                        var ai: Any = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            pm.getPackageInfo(
                                componentName!!.packageName,
                                PackageManager.PackageInfoFlags.of(PackageManager.GET_META_DATA.toLong())
                            ).applicationInfo
                        }
                        else {
                            pm.getApplicationInfo(componentName!!.packageName, PackageManager.GET_META_DATA)
                        }
                        val applicationName: String =
                            pm.getApplicationLabel(ai  as ApplicationInfo).toString()
                        TWXNewAnalyticsService.getInstance(it)?.trackSocialShare(applicationName)
                    } }
                catch (e: PackageManager.NameNotFoundException) {
                    context.let {
                        TWXNewAnalyticsService.getInstance(it)?.trackSocialShare(
                            componentName!!.packageName
                        )
                    }
                } catch (e: Exception) {
                    // This also catches the NullPointerException thrown when an extra held no
                    // ComponentName.
                    TWXLogger.error("Unable to track social share: ${e.message}")
                }
            }
        }
    }

}
