/*
 * Declares the contract of a single analytics backend: it receives a context, is asked to send
 * what it has gathered on dispatch, and has one method per event kind. Each event takes the
 * project, plus the collection, content item and page where the event has them. Most element views
 * also carry an analyticsName and a source string. viewButton is the only event whose source may
 * be null. Both purchase events take a nullable content item, so they can be logged without one.
 */
package com.allalin.articlelibrary.util.analytics.providers

import android.content.Context
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXProject

/** The one provider of TWXNewAnalyticsService: receives every event and uploads them on dispatch. */
interface TWXNewAnalyticsProvider {
    fun dispatch()
    fun setContext(context: Context?)
    fun sessionStart(project: TWXProject)
    /**
     * No dates are passed, so any session length has to come from state the implementation kept
     * since sessionStart.
     */
    fun sessionEnd(project: TWXProject)
    fun appInstall(project: TWXProject, stage: String)
    fun search(project: TWXProject, searchQuery: String)
    fun viewCollection(project: TWXProject, collection: TWXCollection, viewMode: String)
    fun viewContentItem(project: TWXProject, collection: TWXCollection, contentItem: TWXContentItem, page: Int, source: String)
    fun viewPageLink(project: TWXProject, collection: TWXCollection, contentItem: TWXContentItem, page: Int, pagelink: String, source: String)
    fun viewWebLink(project: TWXProject, collection: TWXCollection, contentItem: TWXContentItem, page: Int, weblink: String, source: String)
    fun viewMovie(project: TWXProject, collection: TWXCollection, contentItem: TWXContentItem, page: Int, analyticsName: String, source: String)
    fun viewSound(project: TWXProject, collection: TWXCollection, contentItem: TWXContentItem, page: Int, analyticsName: String, source: String)
    fun viewSlideshowSlide(project: TWXProject, collection: TWXCollection, contentItem: TWXContentItem, page: Int, analyticsName: String, source: String)
    fun viewImageSequence(project: TWXProject, collection: TWXCollection, contentItem: TWXContentItem, page: Int, analyticsName: String, source: String)
    fun viewOverlayButton(project: TWXProject, collection: TWXCollection, contentItem: TWXContentItem, page: Int, analyticsName: String, source: String)
    fun viewScrollableContent(project: TWXProject, collection: TWXCollection, contentItem: TWXContentItem, page: Int, analyticsName: String, source: String)
    /**
     * Carries only the collection and source, with no content item or page.
     */
    fun viewPaywall(project: TWXProject, collection: TWXCollection, source: String)
    fun viewButton(project: TWXProject, collection: TWXCollection, contentItem: TWXContentItem, page: Int, analyticsName: String, source: String?)
    fun entitlementLogin(project: TWXProject)
    fun entitlementLogout(project: TWXProject)
    /**
     * The notification is identified only by its id string.
     */
    fun notificationOpen(project: TWXProject, notificationId: String)
    fun purchaseItem(project: TWXProject, collection: TWXCollection, contentItem: TWXContentItem?)
    fun purchaseSubscription(project: TWXProject, collection: TWXCollection, contentItem: TWXContentItem?, productIdSubscriptionDuration: String)
    fun purchaseRestore(project: TWXProject, source: String)
    fun socialShare(project: TWXProject, collection: TWXCollection, contentItem: TWXContentItem, shareMedium: String)
    fun viewSettings(project: TWXProject)
}
