package com.allalin.articlelibrary.util.analytics.providers

import android.content.Context
import android.os.Bundle
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.google.firebase.analytics.FirebaseAnalytics
import java.util.Date

/**
 * TWXAnalyticsService's provider on Firebase Analytics: the session start and end become events of
 * the project's Firebase log (Firebase sends them itself, so dispatch has nothing to do).
 */
class TWXFirebaseAnalyticsProvider : TWXAnalyticsProvider {
    private var context: Context? = null
    private var projectId: String? = null

    override fun setContext(context: Context) {
        this.context = context
    }

    override fun dispatch() {}

    override fun startSessionForProject(startDate: Date?, project: TWXProject?) {
        // Kept for session_end, which is given no project. A null project leaves the id null.
        projectId = project?.id
        log("session_start", Bundle())
    }

    override fun stopSessionForProject(startDate: Date?, stopDate: Date) {
        val bundle = Bundle()
        // Whole seconds, truncated: starts 90 500 ms apart give 90. Without a start date the event
        // has no duration.
        if (startDate != null) bundle.putLong("duration_seconds", (stopDate.time - startDate.time) / 1000)
        log("session_end", bundle)
    }

    private fun log(event: String, bundle: Bundle) {
        bundle.putString("project_id", projectId)
        // Before setContext, nothing is logged.
        FirebaseAnalytics.getInstance(context ?: return).logEvent(event, bundle)
    }
}
