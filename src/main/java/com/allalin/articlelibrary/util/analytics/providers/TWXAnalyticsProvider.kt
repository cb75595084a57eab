package com.allalin.articlelibrary.util.analytics.providers

import android.content.Context
import com.allalin.articlelibrary.data.room.models.TWXProject
import java.util.Date

/** A provider of TWXAnalyticsService: told of the sessions, asked to send what it holds on dispatch. */
interface TWXAnalyticsProvider {
    fun setContext(context: Context)
    fun dispatch()
    fun startSessionForProject(startDate: Date?, project: TWXProject?)
    /**
     * startDate may be null; stopDate never is.
     */
    fun stopSessionForProject(startDate: Date?, stopDate: Date)
}
