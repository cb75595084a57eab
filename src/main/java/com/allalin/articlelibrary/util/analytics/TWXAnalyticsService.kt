package com.allalin.articlelibrary.util.analytics

import android.content.Context

import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.data.userSettings.TWXPreferences
import com.allalin.articlelibrary.data.userSettings.TWXReaderSettings
import com.allalin.articlelibrary.kits.core.TWXLogger
import com.allalin.articlelibrary.util.analytics.providers.TWXAnalyticsProvider
import com.allalin.articlelibrary.util.permissions.TWXPermissions

import java.util.Date
import java.util.Timer
import java.util.TimerTask

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class TWXAnalyticsService private constructor(private val context: Context) {
    private var mAnalyticsTimer: Timer? = null
    private var mAnalyticsTimerTask: TimerTask? = null
    private val analyticsProviders = ArrayList<TWXAnalyticsProvider>()
    private val maxAnalyticsTimeMs = 30000.toLong()
    private var currentSessionStartDate: Date? = null

    companion object {
        private var instance: TWXAnalyticsService? = null
        /**
         * Lazily created singleton that keeps the first context it is given. Each later call
         * passes the new context to every provider registered so far.
         */
        fun getInstance(context: Context): TWXAnalyticsService {
            if (instance == null) instance = TWXAnalyticsService(context)
            instance!!.analyticsProviders.forEach {
                it.setContext(context)
            }
            return instance!!
        }
    }

    /**
     * The provider receives the service's own context, which is the one passed when the singleton
     * was first created.
     */
    fun addAnalyticsProvider(provider: TWXAnalyticsProvider) {
        analyticsProviders.add(provider)
        provider.setContext(context)
    }

    fun signinWithEntitlementToken(entitlementToken: String, project: TWXProject) {
        if (isNotAllowedToSendAnalytics()) return
        CoroutineScope(Dispatchers.IO).launch {
            signinWithEntitlementTokenTask(entitlementToken, project, this@TWXAnalyticsService)
        }
    }

    fun signoutFromProject(project: TWXProject) {
        if (isNotAllowedToSendAnalytics()) return;
        CoroutineScope(Dispatchers.IO).launch {
            signoutFromProjectTask(project, this@TWXAnalyticsService)
        }
    }

    fun trackCollectionIdView(collection: TWXCollection?, project: TWXProject?, viewMode: String) {
        if (isNotAllowedToSendAnalytics()) return
        if (collection != null && project != null) CoroutineScope(Dispatchers.IO).launch {
            trackCollectionIdViewTask(collection, project, viewMode, this@TWXAnalyticsService)
        }
    }

    fun trackContentItemIdView(project: TWXProject, collection: TWXCollection?, contentItem: TWXContentItem?, page: Int) {
        if (isNotAllowedToSendAnalytics()) return
        if (collection != null && contentItem != null) CoroutineScope(Dispatchers.IO).launch {
            trackContentItemIdViewTask(project, collection, contentItem, page, this@TWXAnalyticsService)
        }
    }

    /**
     * Nothing is sent in reviewer mode, without the advertising ID permission, or when the user
     * has turned off analytics data.
     */
    private fun isNotAllowedToSendAnalytics():Boolean{
        return (TWXReaderSettings.isReviewerMode() ||
                (!TWXPermissions.isAdIdPermissionSet(context))||
                (!TWXPreferences.sendAnalyticsData(context)))
    }

    /**
     * Every provider dispatches every 30 seconds, and the first run also waits 30 seconds. A
     * running Timer is cancelled before the new one is made.
     */
    private fun startTimer() {
        TWXLogger.info("[TwixlAnalytics] Start Timer")
        mAnalyticsTimer?.cancel()
        mAnalyticsTimer = Timer()
        mAnalyticsTimerTask = object : TimerTask() {
            override fun run() {
                analyticsProviders.forEach {
                    it.dispatch()
                }
            }
        }
        mAnalyticsTimer!!.schedule(mAnalyticsTimerTask, maxAnalyticsTimeMs, maxAnalyticsTimeMs)
    }

    private fun stopTimer() {
        TWXLogger.info("[TwixlAnalytics] Stop Timer")
        mAnalyticsTimerTask?.cancel()
        mAnalyticsTimer?.cancel()
    }

    fun startSessionForProject(project: TWXProject?) {
        if (isNotAllowedToSendAnalytics()) return;
        TWXLogger.info("[TwixlAnalytics] Start Session For project")
        // The start date is stored on the calling thread before the background launch, so a later
        // stop can read it; the providers get this session's date even if a stop clears the field.
        val sessionStartDate = Date()
        currentSessionStartDate = sessionStartDate
        CoroutineScope(Dispatchers.IO).launch {
            analyticsProviders.forEach {
                it.startSessionForProject(sessionStartDate, project)
            }
        }
    }

    fun stopSessionForProject() {
        if (isNotAllowedToSendAnalytics()) return;
        TWXLogger.info("[TwixlAnalytics] Stop Session For project")
        // The session is read and cleared on the calling thread, so a session started after this
        // stop keeps its date. A stop in the same millisecond as the start is treated as having no
        // session, and the start date is kept; otherwise it is cleared so that a second stop
        // without a new start does nothing.
        val sessionStartDate = currentSessionStartDate
        val stopDate = Date()
        if (sessionStartDate != null && sessionStartDate.time != stopDate.time) currentSessionStartDate = null
        CoroutineScope(Dispatchers.IO).launch {
            if (sessionStartDate != null) {
                if (sessionStartDate.time != stopDate.time) {
                    analyticsProviders.forEach {
                        it.stopSessionForProject(sessionStartDate, stopDate)
                    }
                } else {
                    TWXLogger.info("[TwixlAnalytics] No session start date")
                }
            } else {
                TWXLogger.info("[TwixlAnalytics] No session start date")
            }
        }
    }


    /**
     * Only the dispatch timer is switched here. Tracking calls are still filtered by
     * isNotAllowedToSendAnalytics.
     */
    fun setAnalyticsCollectionEnabled(enable: Boolean) {
        if (enable) {
            startTimer()
        } else {
            stopTimer()
        }
    }

}
