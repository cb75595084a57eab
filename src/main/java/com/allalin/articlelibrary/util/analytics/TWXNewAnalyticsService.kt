/*
 * Collects reader and purchase analytics and forwards each event to one pluggable provider, and
 * mirrors collection and content-item screen views to Firebase. Every public tracking call first
 * checks reviewer mode, the ad-id permission and the user's send-analytics preference, then
 * launches the provider call on an IO coroutine so the caller is not blocked. Shared mutable state
 * links the calls: setSearchSource must come before an event for it to be tagged as coming from
 * search, and setSocialShareEventAttributes must come before trackSocialShare. Events sent before
 * addAnalyticsProvider are dropped, and setAnalyticsCollectionEnabled drives a periodic provider
 * dispatch.
 */
package com.allalin.articlelibrary.util.analytics

import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.data.userSettings.TWXPreferences
import com.allalin.articlelibrary.data.userSettings.TWXReaderSettings
import com.allalin.articlelibrary.kits.TWXDebugKit
import com.allalin.articlelibrary.kits.core.TWXLogger
import com.allalin.articlelibrary.util.analytics.providers.TWXNewAnalyticsProvider
import com.allalin.articlelibrary.util.permissions.TWXPermissions
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.UncheckedIOException
import java.nio.charset.Charset
import java.util.Date
import java.util.Timer
import java.util.TimerTask
import java.util.zip.GZIPOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Process-wide singleton, reached only through getInstance because the constructor is private; the
 * context given on first creation is kept for permission and preference checks.
 */
class TWXNewAnalyticsService private constructor(private val context: Context) {

    companion object {
        /**
         * Lazily created single instance, shared by every caller.
         */
        private var instance: TWXNewAnalyticsService? = null

        /**
         * Creates the service on the first call only, so later contexts do not replace the one
         * held by the service, but each call passes its context on to the current provider.
         */
        fun getInstance(context: Context): TWXNewAnalyticsService? {
            if (instance == null) {
                instance = TWXNewAnalyticsService(context)
            }
            instance?.analyticsProvider?.setContext(context)
            return instance
        }

        /**
         * Encodes the text as UTF-8 and gzips it in memory; an empty string returns null instead
         * of a gzip stream with no content, and an IOException is rethrown as
         * UncheckedIOException.
         */
        fun compressStringToGzip(stringToCompress: String): ByteArray? {
            val charset: Charset = Charset.forName("UTF-8")

            if (stringToCompress.isEmpty()) {
                return null
            }

            val out = ByteArrayOutputStream()
            try {
                // finish writes the gzip trailer before the stream is closed, so the bytes read on
                // the next line form a complete archive.
                GZIPOutputStream(out).use { gzipOutputStream -> gzipOutputStream.write(stringToCompress.toByteArray(charset)); gzipOutputStream.finish() }
                return out.toByteArray()
            } catch (e: IOException) {
                throw UncheckedIOException("Error while compression!", e)
            }

        }
    }

    /**
     * Timer and task for periodic dispatch, replaced each time startTimer runs.
     */
    private var mAnalyticsTimer: Timer? = null
    private var mAnalyticsTimerTask: TimerTask? = null

    /**
     * Dispatch period in milliseconds: 1000 * 60 * 2 = 120000, i.e. two minutes.
     */
    private var maxAnalyticsTimeMs = 1000 * 60 * 2L


    /**
     * Destination of every event; while null, each provider call below is skipped by the safe
     * call.
     */
    private var analyticsProvider: TWXNewAnalyticsProvider? = null
    /**
     * Share context stored by setSocialShareEventAttributes and read later by trackSocialShare.
     */
    private var shareSocialEventProject: TWXProject? = null
    private var shareSocialEventCollection: TWXCollection? = null
    private var shareSocialEventContentItem: TWXContentItem? = null
    /**
     * Id of the content item last opened from search; empty means no item is being tracked as a
     * search result.
     */
    private var searchItemId: String = ""


    /**
     * Set when a session starts or an install is tracked.
     */
    private var currentSessionStartDate: Date? = null


    /**
     * Replaces any earlier provider and picks the dispatch period: 30000 ms in debug mode, else
     * 120000 ms. The new period only applies from the next startTimer, because a running timer
     * keeps the period it was scheduled with.
     */
    fun addAnalyticsProvider(analyticsProvider: TWXNewAnalyticsProvider) {
        this.analyticsProvider = analyticsProvider
        analyticsProvider.setContext(context)
        if (TWXDebugKit.isDebugMode()) {
            maxAnalyticsTimeMs = 1000 * 30L
        } else {
            maxAnalyticsTimeMs = 1000 * 60 * 2L
        }
    }

    fun trackEntitlementLogin(project: TWXProject) {
        if (isNotAllowedToSendAnalytics()) {
            return
        }
        // Each event gets a new scope that is not tied to any lifecycle; because the IO dispatcher
        // uses several threads, two events launched back to back may reach the provider in either
        // order.
        CoroutineScope(Dispatchers.IO).launch {
            analyticsProvider?.entitlementLogin(project)
        }
    }

    fun trackEntitlementLogout(project: TWXProject) {
        if (isNotAllowedToSendAnalytics()) {
            return
        }
        CoroutineScope(Dispatchers.IO).launch {
            analyticsProvider?.entitlementLogout(project)
        }
    }

    /**
     * Needs both collection and project; the Firebase screen view is logged at once on the calling
     * thread, and the provider call follows in the background.
     */
    fun trackCollectionIdView(collection: TWXCollection?, project: TWXProject?, viewMode: String,  firebaseAnalytics: FirebaseAnalytics?) {
        if (isNotAllowedToSendAnalytics()) {
            return
        }
        if (collection == null || project == null) return
        val bundle = Bundle()
        // Falls back to the name when the title is null or empty, e.g. title "" and name "issue-3"
        // gives screen name "issue-3".
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, if (collection.title.isNullOrEmpty()) collection.name else collection.title)
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "collection")
        firebaseAnalytics?.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle)

        CoroutineScope(Dispatchers.IO).launch {
            analyticsProvider?.viewCollection(project, collection, viewMode)
        }
    }

    /**
     * Like the collection view, but project cannot be null, and a null collection or content item
     * sends nothing to either destination.
     */
    fun trackContentItemIdView(project: TWXProject, collection: TWXCollection?, contentItem: TWXContentItem?, page: Int, source: String, firebaseAnalytics: FirebaseAnalytics?) {
        if (isNotAllowedToSendAnalytics()) {
            return
        }
        if (collection == null || contentItem == null) return
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, if (contentItem.title.isNullOrEmpty()) contentItem.name else contentItem.title)
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "content-item")
        firebaseAnalytics?.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle)

        CoroutineScope(Dispatchers.IO).launch {
            analyticsProvider?.viewContentItem(project, collection, contentItem, page, source)
        }
    }

    fun trackPageLink(project: TWXProject, collection: TWXCollection?, contentItem: TWXContentItem?, page: Int, pageLink: String) {
        if (isNotAllowedToSendAnalytics()) {
            return
        }
        if (collection == null || contentItem == null) return
        CoroutineScope(Dispatchers.IO).launch {
            // Tags the event by the pending search id, checked when the coroutine runs rather than
            // when the call is made. A match keeps the id, so later events on the same item are
            // tagged too; any other item clears it. Example: after setSearchSource("a1"), an event
            // on "a1" gives "search", an event on "b2" gives "" and clears the id, and a later
            // event on "a1" also gives "".
            val source = if (searchItemId == contentItem.id) {
                "search"
            } else {
                searchItemId = ""
                ""
            }
            analyticsProvider?.viewPageLink(project, collection, contentItem, page, pageLink, source)
        }
    }

    fun trackWebLink(project: TWXProject, collection: TWXCollection?, contentItem: TWXContentItem?, page: Int, webLink: String) {
        if (isNotAllowedToSendAnalytics()) {
            return
        }
        if (collection == null || contentItem == null) return
        CoroutineScope(Dispatchers.IO).launch {
            val source = if (searchItemId == contentItem.id) {
                "search"
            } else {
                searchItemId = ""
                ""
            }
            analyticsProvider?.viewWebLink(project, collection, contentItem, page, webLink, source)
        }
    }

    fun trackViewMovie(project: TWXProject, collection: TWXCollection?, contentItem: TWXContentItem?, page: Int, analyticName: String) {
        if (isNotAllowedToSendAnalytics()) {
            return
        }
        if (collection == null || contentItem == null) return
        CoroutineScope(Dispatchers.IO).launch {
            val source = if (searchItemId == contentItem.id) {
                "search"
            } else {
                searchItemId = ""
                ""
            }
            analyticsProvider?.viewMovie(project, collection, contentItem, page, analyticName, source)
        }
    }

    fun trackViewSound(project: TWXProject, collection: TWXCollection?, contentItem: TWXContentItem?, page: Int, analyticName: String) {
        if (isNotAllowedToSendAnalytics()) {
            return
        }
        if (collection == null || contentItem == null) return
        CoroutineScope(Dispatchers.IO).launch {
            val source = if (searchItemId == contentItem.id) {
                "search"
            } else {
                searchItemId = ""
                ""
            }
            analyticsProvider?.viewSound(project, collection, contentItem, page, analyticName, source)
        }
    }

    fun trackViewSlideshowSlide(project: TWXProject, collection: TWXCollection?, contentItem: TWXContentItem?, page: Int, analyticName: String) {
        if (isNotAllowedToSendAnalytics()) {
            return
        }
        if (collection == null || contentItem == null) return
        CoroutineScope(Dispatchers.IO).launch {
            val source = if (searchItemId == contentItem.id) {
                "search"
            } else {
                searchItemId = ""
                ""
            }
            analyticsProvider?.viewSlideshowSlide(project, collection, contentItem, page, analyticName, source)
        }
    }

    fun trackViewImageSequence(project: TWXProject, collection: TWXCollection?, contentItem: TWXContentItem?, page: Int, analyticName: String) {
        if (isNotAllowedToSendAnalytics()) {
            return
        }
        if (collection == null || contentItem == null) return
        CoroutineScope(Dispatchers.IO).launch {
            val source = if (searchItemId == contentItem.id) {
                "search"
            } else {
                searchItemId = ""
                ""
            }
            analyticsProvider?.viewImageSequence(project, collection, contentItem, page, analyticName, source)
        }
    }

    fun trackWebOverlayButton(project: TWXProject, collection: TWXCollection?, contentItem: TWXContentItem?, page: Int, analyticName: String) {
        if (isNotAllowedToSendAnalytics()) {
            return
        }
        if (collection == null || contentItem == null) return
        CoroutineScope(Dispatchers.IO).launch {
            val source = if (searchItemId == contentItem.id) {
                "search"
            } else {
                searchItemId = ""
                ""
            }
            analyticsProvider?.viewOverlayButton(project, collection, contentItem, page, analyticName, source)
        }
    }

    fun trackScrollableContent(project: TWXProject, collection: TWXCollection?, contentItem: TWXContentItem?, page: Int, analyticName: String) {
        if (isNotAllowedToSendAnalytics()) {
            return
        }
        if (collection == null || contentItem == null) return
        CoroutineScope(Dispatchers.IO).launch {
            val source = if (searchItemId == contentItem.id) {
                "search"
            } else {
                searchItemId = ""
                ""
            }
            analyticsProvider?.viewScrollableContent(project, collection, contentItem, page, analyticName, source)
        }
    }

    /**
     * The content item is used only to work out the search source; the provider receives just the
     * project, the collection and the source.
     */
    fun trackViewPaywall(project: TWXProject, collection: TWXCollection?, contentItem: TWXContentItem?) {
        if (isNotAllowedToSendAnalytics()) {
            return
        }
        if (collection == null || contentItem == null) return
        CoroutineScope(Dispatchers.IO).launch {
            val source = if (searchItemId == contentItem.id) {
                "search"
            } else {
                searchItemId = ""
                ""
            }
            analyticsProvider?.viewPaywall(project, collection, source)
        }
    }

    fun trackViewButton(project: TWXProject, collection: TWXCollection?, contentItem: TWXContentItem?, page: Int, analyticName: String) {
        if (isNotAllowedToSendAnalytics()) {
            return
        }
        if (collection == null || contentItem == null) return
        CoroutineScope(Dispatchers.IO).launch {
            val source = if (searchItemId == contentItem.id) {
                "search"
            } else {
                searchItemId = ""
                ""
            }
            analyticsProvider?.viewButton(project, collection, contentItem, page, analyticName, source)
        }
    }

    fun trackSearch(project: TWXProject, searchQuery: String) {
        if (isNotAllowedToSendAnalytics()) {
            return
        }
        CoroutineScope(Dispatchers.IO).launch {
            analyticsProvider?.search(project, searchQuery)
        }
    }

    /**
     * contentItem may be null; then the non-null searchItemId never equals null, so the source is
     * "" and the pending search id is cleared.
     */
    fun trackPurchaseRestore(project: TWXProject, contentItem: TWXContentItem?) {
        if (isNotAllowedToSendAnalytics()) {
            return
        }
        CoroutineScope(Dispatchers.IO).launch {
            val source = if (searchItemId == contentItem?.id) {
                "search"
            } else {
                searchItemId = ""
                ""
            }
            analyticsProvider?.purchaseRestore(project, source)
        }
    }

    /**
     * Overwrites the pending share context; it is not cleared after a share, so later shares reuse
     * it until the next call here.
     */
    fun setSocialShareEventAttributes(project: TWXProject, collection: TWXCollection, contentItem: TWXContentItem) {
        shareSocialEventCollection = collection
        shareSocialEventContentItem = contentItem
        shareSocialEventProject = project
    }

    fun trackSocialShare(shareMedium: String) {
        if (isNotAllowedToSendAnalytics()) {
            return
        }
        // Nothing is sent until all three share fields have been set.
        if (shareSocialEventProject == null || shareSocialEventCollection == null || shareSocialEventContentItem == null) return
        CoroutineScope(Dispatchers.IO).launch {
            // The setter accepts only non-null values, so once this check passes the fields cannot
            // become null again and the non-null assertions hold.
            analyticsProvider?.socialShare(shareSocialEventProject!!, shareSocialEventCollection!!, shareSocialEventContentItem!!, shareMedium)
        }
    }

    /**
     * Purchases ignore the search source and leave the pending search id untouched.
     */
    fun trackPurchaseItem(project: TWXProject, collection: TWXCollection, contentItem: TWXContentItem?) {
        if (isNotAllowedToSendAnalytics()) {
            return
        }
        CoroutineScope(Dispatchers.IO).launch {
            analyticsProvider?.purchaseItem(project, collection, contentItem)
        }
    }

    fun trackPurchaseSubscription(project: TWXProject, collection: TWXCollection, contentItem: TWXContentItem?, productIdSubscriptionDuration: String) {
        if (isNotAllowedToSendAnalytics()) {
            return
        }
        CoroutineScope(Dispatchers.IO).launch {
            analyticsProvider?.purchaseSubscription(project, collection, contentItem, productIdSubscriptionDuration)
        }
    }

    fun trackNotificationOpen(project: TWXProject, notificationId: String) {
        if (isNotAllowedToSendAnalytics()) {
            return
        }
        CoroutineScope(Dispatchers.IO).launch {
            analyticsProvider?.notificationOpen(project, notificationId)
        }
    }

    /**
     * Marks the item as opened from search; the next item-scoped event decides whether the mark is
     * kept or cleared.
     */
    fun setSearchSource(itemId: String) {
        searchItemId = itemId
    }

    /**
     * True if any of three checks blocks sending; it is evaluated on every call, so a changed
     * setting or permission takes effect from the next event.
     */
    private fun isNotAllowedToSendAnalytics(): Boolean {
        return TWXReaderSettings.isReviewerMode() || !TWXPermissions.isAdIdPermissionSet(context) || !TWXPreferences.sendAnalyticsData(context)
    }

    /**
     * The start date is recorded on the calling thread before the background send, and only when
     * sending is allowed.
     */
    fun startSessionForProject(project: TWXProject) {
        if (isNotAllowedToSendAnalytics()) return
        TWXLogger.info("[TwixlAnalytics] Start Session For project")

        // Current session start date
        currentSessionStartDate = Date()
        // Send session start in background thread
        CoroutineScope(Dispatchers.IO).launch {
            analyticsProvider?.sessionStart(project)
        }
    }

    /**
     * Ending a session leaves currentSessionStartDate as it was.
     */
    fun stopSessionForProject(project: TWXProject) {
        if (isNotAllowedToSendAnalytics()) return
        TWXLogger.info("[TwixlAnalytics] Stop Session For project")
        // Send session end
        CoroutineScope(Dispatchers.IO).launch {
            analyticsProvider?.sessionEnd(project)
        }
    }

    /**
     * An install also records a session start date and logs the same start-session message as
     * startSessionForProject.
     */
    fun trackAppInstall(project: TWXProject, stage: String) {
        if (isNotAllowedToSendAnalytics()) return
        TWXLogger.info("[TwixlAnalytics] Start Session For project")
        // Current session start date
        currentSessionStartDate = Date()
        CoroutineScope(Dispatchers.IO).launch {
            analyticsProvider?.appInstall(project, stage)
        }
    }

    fun trackViewSettings(project: TWXProject) {
        if (isNotAllowedToSendAnalytics()) return
        CoroutineScope(Dispatchers.IO).launch {
            analyticsProvider?.viewSettings(project)
        }
    }

    /**
     * Enabling starts periodic dispatch with an immediate flush; disabling flushes once and stops
     * the timer.
     */
    fun setAnalyticsCollectionEnabled(enable: Boolean) {
        if (enable) {
            startTimer()
        } else {
            stopTimer()
        }
    }

    private fun startTimer() {
        TWXLogger.info("[TwixlAnalytics] Start Timer")
        // A running Timer is cancelled first, so two enable calls in a row leave one timer.
        mAnalyticsTimer?.cancel()
        mAnalyticsTimer = Timer()
        mAnalyticsTimerTask = object : TimerTask() {
            override fun run() {
                analyticsProvider?.dispatch()
            }
        }
        // The first timed run comes after one full period, so with 120000 ms the provider
        // dispatches now on the calling thread, then at 120 s, 240 s and so on on the Timer's own
        // thread.
        mAnalyticsTimer?.schedule(mAnalyticsTimerTask, maxAnalyticsTimeMs, maxAnalyticsTimeMs)
        analyticsProvider?.dispatch()
    }

    /**
     * Queued events are flushed before cancelling. A cancelled Timer cannot be scheduled again,
     * which is why startTimer builds a new one instead of reusing this one.
     */
    private fun stopTimer() {
        TWXLogger.info("[TwixlAnalytics] Stop Timer")
        analyticsProvider?.dispatch()
        mAnalyticsTimerTask?.cancel()
        mAnalyticsTimer?.cancel()
    }

}
