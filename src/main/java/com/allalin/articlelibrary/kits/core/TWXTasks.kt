package com.allalin.articlelibrary.kits.core

import android.app.Activity
import android.content.Context
import com.allalin.articlelibrary.data.room.TWXDatabase
import com.allalin.articlelibrary.data.room.TWXDatabaseHelper
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.data.userSettings.TWXPreferences
import com.allalin.articlelibrary.util.analytics.TWXAnalyticsService
import com.allalin.articlelibrary.util.analytics.TWXNewAnalyticsService
import com.allalin.articlelibrary.util.analytics.providers.TWXFirebaseAnalyticsProvider
import com.allalin.articlelibrary.util.analytics.providers.TWXPlatformNewAnalyticsProvider

/** What runs when a project starts and when the app enters the foreground or the background. */
object TWXTasks {
    /**
     * The database the platform provider was last registered for; null until the first
     * registration.
     */
    private var analyticsDatabase: TWXDatabase? = null

    /**
     * Registers the analytics providers: Firebase for TWXAnalyticsService, the platform provider
     * (events stored in the database, sent in gzipped batches) for TWXNewAnalyticsService, whose
     * provider follows the database when it changes. The periodic dispatch of both starts with the
     * first registration and runs while the user allows analytics.
     */
    fun addAnalyticProvider(context: Context) {
        // With no database yet nothing is registered, and a later call tries again.
        val database = TWXDatabaseHelper.getDatabase(context) ?: return
        // The same database again does nothing, so its provider is not added twice.
        if (database == analyticsDatabase) return
        val first = analyticsDatabase == null
        analyticsDatabase = database
        // Runs for every new database, so the platform provider follows database changes.
        TWXNewAnalyticsService.getInstance(context)?.addAnalyticsProvider(TWXPlatformNewAnalyticsProvider(database))
        // Firebase and the collection flags are set on the first registration only.
        if (first) {
            // Read once; later changes of the preference are not applied here.
            val enabled = TWXPreferences.sendAnalyticsData(context)
            TWXAnalyticsService.getInstance(context).addAnalyticsProvider(TWXFirebaseAnalyticsProvider())
            TWXAnalyticsService.getInstance(context).setAnalyticsCollectionEnabled(enabled)
            TWXNewAnalyticsService.getInstance(context)?.setAnalyticsCollectionEnabled(enabled)
        }
    }

    fun performStartupTasks(activity: Activity, project: TWXProject) {
        addAnalyticProvider(activity)
    }

    fun performEnterForegroundTasks(activity: Activity, project: TWXProject) {
        TWXAnalyticsService.getInstance(activity).startSessionForProject(project)
        // getInstance may give null, and the new service is then skipped.
        TWXNewAnalyticsService.getInstance(activity)?.startSessionForProject(project)
    }

    fun performEnterBackgroundTasks(activity: Activity, project: TWXProject) {
        TWXAnalyticsService.getInstance(activity).stopSessionForProject()
        TWXNewAnalyticsService.getInstance(activity)?.stopSessionForProject(project)
    }
}
