/*
 * Records reader analytics events in the local Room database and later sends them to the server in
 * one batch. Each public event method builds a Bundle with createPayloadBundle, which holds device
 * and app fields, and then adds fields for its own event. logEvent turns that Bundle into JSON and
 * stores it as a TWXAnalytics row. dispatch runs on an IO coroutine: it tags pending rows with a
 * new session id, gathers their JSON, gzips the text and passes it to AnalyticsCalls along with a
 * TWXDispatchCallback. setContext has to run before any event is logged, because the payload
 * builder dereferences the context with !!.
 */
package com.allalin.articlelibrary.util.analytics.providers

import android.content.Context
import android.database.sqlite.SQLiteDatabaseLockedException
import android.os.Bundle
import com.allalin.articlelibrary.data.retrofit.calls.AnalyticsCalls
import com.allalin.articlelibrary.data.room.TWXDatabase
import com.allalin.articlelibrary.data.room.models.TWXAnalytics
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.data.userSettings.TWXReaderSettings
import com.allalin.articlelibrary.kits.TWXDebugKit
import com.allalin.articlelibrary.kits.TWXDeviceKit
import com.allalin.articlelibrary.kits.core.TWXLogger
import com.allalin.articlelibrary.util.analytics.TWXNewAnalyticsService
import com.allalin.articlelibrary.util.categories.TWXUUID
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject

/**
 * Implements TWXNewAnalyticsProvider on top of the given TWXDatabase, which stores events until
 * dispatch reads them back. Context and project are plain mutable fields, and nothing here
 * synchronizes them.
 */
class TWXPlatformNewAnalyticsProvider(internal val database: TWXDatabase) : TWXNewAnalyticsProvider {

    /**
     * Set only through setContext. createPayloadBundle reads it for every device field, and
     * dispatch passes it to the network call. While it is null, every payload comes out empty.
     */
    private var context: Context? = null

    /**
     * Holds the project most recently passed to an event method. sessionEnd is the one event
     * method that does not update it.
     */
    private var project: TWXProject? = null

    /**
     * Holds the Bundle of the most recently logged event of any type, not only view events. It is
     * written under this object's monitor.
     */
    private var lastViewBundle: Bundle? = null

    /**
     * Copies each Bundle entry into a JSONObject, then inserts one row that holds the event name
     * and the JSON text. It runs on the caller's thread, so the database insert happens on that
     * thread.
     */
    private fun logEvent(event: String, bundle: Bundle) {
        // The lock covers only this assignment. The JSON building and the insert below run outside
        // it.
        synchronized(this) {
            lastViewBundle = bundle
        }
        val data = JSONObject()
        bundle.keySet().forEach { key ->
            try {
                // Keys not listed here are read with getString, so any new Int or Boolean field
                // must be added to this list. For an int stored under another key,
                // Bundle.getString returns null, and JSONObject.put with a null value removes that
                // key, so the field would silently disappear. For example, page 3 becomes the JSON
                // number 3, while "time" stays a string.
                data.put(key, when (key) {
                    "push_notifications_allowed",
                    "is_internal" -> bundle.getBoolean(key)
                    "device_screen_width" -> bundle.getInt(key)
                    "device_screen_height" -> bundle.getInt(key)
                    "page" -> bundle.getInt(key)
                    else -> bundle.getString(key)
                })
            } catch (e: JSONException) {
                // A key that fails to convert is logged and skipped. The other keys still go into
                // the row.
                TWXLogger.error("TWXANALYTICS LOG EVENT ERROR", e)
            }
        }
        // Only a locked-database error is caught here. Any other failure during the insert
        // propagates to the event method that called this.
        try {
            val analytic = TWXAnalytics()
            analytic.json = data.toString()
            analytic.event = event
            database.analytics()!!.insert(analytic)
            TWXLogger.info("[TwixlAnalytics] Twixl: included in database $event")
        } catch (e: SQLiteDatabaseLockedException) {
            // A locked database drops the event
        }

    }

    /**
     * Each call starts a new coroutine in a fresh scope on Dispatchers.IO and returns at once.
     * Overlapping calls each create their own session id.
     */
    override fun dispatch() {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // The event keys are read before the session id is assigned, and they drive the
                // per-event queries below.
                val eventKeys = database.analytics()?.eventKeys
                // A new id is generated for every dispatch and handed to updateSessionId. The rows
                // counted and queried afterwards are the ones carrying this id.
                val sessionId = TWXUUID.toUUIDString()
                database.analytics()!!.updateSessionId(sessionId)
                // If no rows carry the new id, the method returns without building a payload or
                // making any network call.
                if (database.analytics()!!.getCountForSessionID(sessionId) == 0) {
                    return@launch
                }
                val events = arrayListOf<String>()
                // Any exception in this loop, including a null eventKeys or a null query result,
                // ends collection silently. Whatever events were gathered up to that point are
                // still sent.
                try {
                    for (event in eventKeys!!) {
                        // Rows are fetched per event key and filtered to the current session id.
                        val analytics = database.analytics()!!.getAnalyticsByEvent(event, sessionId)
                        analytics!!.filter {
                            (it?.json != null)
                        }.forEach {
                            // Re-parses the stored JSON so the row id can be added as sort_order.
                            // For example, a row with id 42 holding {"event_type":"search"} is
                            // sent as {"event_type":"search","sort_order":42}.
                            val json = JSONObject(it!!.json.toString())
                            json.put("sort_order", it.id)
                            // The augmented string is assigned back to the entity object in memory
                            // before it is added to the list.
                            it.json = json.toString()
                            events.add(it.json!!)
                        }
                    }
                } catch (e: Exception) {
                }
                // The payload is newline-delimited JSON, with one event object per line and no
                // enclosing array.
                val data = events.joinToString("\n")
                TWXLogger.info("[TwixlAnalytics] Twixl: Dispatching New Analytics: ${events.size} events ($sessionId)")
                // If compression returns null, the let block is skipped and nothing is sent for
                // this session id.
                val gzipString = TWXNewAnalyticsService.compressStringToGzip(data)
                gzipString?.let {
                    // The callback receives this provider and the session id, so whatever it does
                    // on completion can refer to the same batch of rows.
                    AnalyticsCalls.newAnalyticsCall(
                        this@TWXPlatformNewAnalyticsProvider.context,
                        it,
                        TWXDispatchCallback(this@TWXPlatformNewAnalyticsProvider, sessionId))
                }
            } catch (e: SQLiteDatabaseLockedException) {
                // A locked database skips this dispatch
            }
        }
    }

    /**
     * Must be called with a non-null context before events are logged. Until then,
     * createPayloadBundle fails at its first context!! and returns an empty Bundle.
     */
    override fun setContext(context: Context?) {
        this.context = context
    }

    /**
     * Stores the project and logs a session-start event that carries only the common payload
     * fields.
     */
    override fun sessionStart(project: TWXProject) {
        this.project = project
        val bundle = createPayloadBundle("session-start", project.entitlementToken)
        logEvent("session-start", bundle)
    }

    /**
     * Does not update the stored project. It uses only the passed project's entitlement token.
     */
    override fun sessionEnd(project: TWXProject) {
        val bundle = createPayloadBundle("session-end", project.entitlementToken)
        logEvent("session-end", bundle)
    }

    /**
     * Adds the caller's stage string to the common payload.
     */
    override fun appInstall(project: TWXProject, stage: String) {
        this.project = project
        val bundle = createPayloadBundle("app-install", project.entitlementToken)
        bundle.putString("stage", stage)
        logEvent("app-install", bundle)
    }

    /**
     * The raw query text is stored as search_query.
     */
    override fun search(project: TWXProject, searchQuery: String) {
        this.project = project
        val bundle = createPayloadBundle("search", project.entitlementToken)
        bundle.putString("search_query", searchQuery)
        logEvent("search", bundle)
    }

    /**
     * Any exception is swallowed, so the event is dropped with no log. The other view methods use
     * the same pattern.
     */
    override fun viewCollection(project: TWXProject, collection: TWXCollection, viewMode: String) {
        this.project = project
        try {
            val bundle = createPayloadBundle("view-collection", project.entitlementToken)
            bundle.putString("owner_uuid", collection.id)
            bundle.putString("owner_name", collection.name)
            bundle.putString("owner_type", "collection")
            bundle.putString("view_mode", viewMode)
            logEvent("view-collection", bundle)
        } catch (e: Exception) {
        }
    }

    /**
     * Describes the content item as the owner and its collection as the parent. Page is stored as
     * an int, and logEvent emits it as a JSON number.
     */
    override fun viewContentItem(project: TWXProject, collection: TWXCollection, contentItem: TWXContentItem, page: Int, source: String) {
        this.project = project
        try {
            val bundle = createPayloadBundle("view-content-item", project.entitlementToken)
            bundle.putString("owner_uuid", contentItem.id)
            bundle.putString("owner_name", contentItem.name)
            bundle.putString("owner_type", "content-item")
            bundle.putString("owner_parent_uuid", collection.id)
            bundle.putString("owner_parent_name", collection.name)
            bundle.putString("owner_parent_type", "collection")
            bundle.putInt("page", page)
            bundle.putString("source", source)
            logEvent("view-content-item", bundle)
        } catch (e: Exception) {
        }
    }

    /**
     * Uses the same owner and parent layout as viewContentItem, with the page link string recorded
     * as analytics_name.
     */
    override fun viewPageLink(project: TWXProject, collection: TWXCollection, contentItem: TWXContentItem, page: Int, pagelink: String, source: String) {
        this.project = project
        try {
            val bundle = createPayloadBundle("view-pagelink", project.entitlementToken)
            bundle.putString("owner_uuid", contentItem.id)
            bundle.putString("owner_name", contentItem.name)
            bundle.putString("owner_type", "content-item")
            bundle.putString("owner_parent_uuid", collection.id)
            bundle.putString("owner_parent_name", collection.name)
            bundle.putString("owner_parent_type", "collection")
            bundle.putString("analytics_name", pagelink)
            bundle.putInt("page", page)
            bundle.putString("source", source)
            logEvent("view-pagelink", bundle)
        } catch (e: Exception) {
        }
    }

    /**
     * Same as viewPageLink, but the event type is view-weblink and analytics_name holds the web
     * link.
     */
    override fun viewWebLink(project: TWXProject, collection: TWXCollection, contentItem: TWXContentItem, page: Int, weblink: String, source: String) {
        this.project = project
        try {
            val bundle = createPayloadBundle("view-weblink", project.entitlementToken)
            bundle.putString("owner_uuid", contentItem.id)
            bundle.putString("owner_name", contentItem.name)
            bundle.putString("owner_type", "content-item")
            bundle.putString("owner_parent_uuid", collection.id)
            bundle.putString("owner_parent_name", collection.name)
            bundle.putString("owner_parent_type", "collection")
            bundle.putString("analytics_name", weblink)
            bundle.putInt("page", page)
            bundle.putString("source", source)
            logEvent("view-weblink", bundle)
        } catch (e: Exception) {
        }
    }

    /**
     * The movie's analyticsName goes into analytics_name; the rest of the payload matches the
     * other content-item events.
     */
    override fun viewMovie(project: TWXProject, collection: TWXCollection, contentItem: TWXContentItem, page: Int, analyticsName: String, source: String) {
        this.project = project
        try {
            val bundle = createPayloadBundle("view-movie", project.entitlementToken)
            bundle.putString("owner_uuid", contentItem.id)
            bundle.putString("owner_name", contentItem.name)
            bundle.putString("owner_type", "content-item")
            bundle.putString("owner_parent_uuid", collection.id)
            bundle.putString("owner_parent_name", collection.name)
            bundle.putString("owner_parent_type", "collection")
            bundle.putString("analytics_name", analyticsName)
            bundle.putInt("page", page)
            bundle.putString("source", source)
            logEvent("view-movie", bundle)
        } catch (e: Exception) {
        }
    }

    /**
     * Same shape as viewMovie, under event type view-sound.
     */
    override fun viewSound(project: TWXProject, collection: TWXCollection, contentItem: TWXContentItem, page: Int, analyticsName: String, source: String) {
        this.project = project
        try {
            val bundle = createPayloadBundle("view-sound", project.entitlementToken)
            bundle.putString("owner_uuid", contentItem.id)
            bundle.putString("owner_name", contentItem.name)
            bundle.putString("owner_type", "content-item")
            bundle.putString("owner_parent_uuid", collection.id)
            bundle.putString("owner_parent_name", collection.name)
            bundle.putString("owner_parent_type", "collection")
            bundle.putString("analytics_name", analyticsName)
            bundle.putInt("page", page)
            bundle.putString("source", source)
            logEvent("view-sound", bundle)
        } catch (e: Exception) {
        }
    }

    /**
     * Same shape as viewMovie, under event type view-slideshow-slide.
     */
    override fun viewSlideshowSlide(project: TWXProject, collection: TWXCollection, contentItem: TWXContentItem, page: Int, analyticsName: String, source: String) {
        this.project = project
        try {
            val bundle = createPayloadBundle("view-slideshow-slide", project.entitlementToken)
            bundle.putString("owner_uuid", contentItem.id)
            bundle.putString("owner_name", contentItem.name)
            bundle.putString("owner_type", "content-item")
            bundle.putString("owner_parent_uuid", collection.id)
            bundle.putString("owner_parent_name", collection.name)
            bundle.putString("owner_parent_type", "collection")
            bundle.putString("analytics_name", analyticsName)
            bundle.putInt("page", page)
            bundle.putString("source", source)
            logEvent("view-slideshow-slide", bundle)
        } catch (e: Exception) {
        }
    }

    /**
     * Same shape as viewMovie, under event type view-image-sequence.
     */
    override fun viewImageSequence(project: TWXProject, collection: TWXCollection, contentItem: TWXContentItem, page: Int, analyticsName: String, source: String) {
        this.project = project
        try {
            val bundle = createPayloadBundle("view-image-sequence", project.entitlementToken)
            bundle.putString("owner_uuid", contentItem.id)
            bundle.putString("owner_name", contentItem.name)
            bundle.putString("owner_type", "content-item")
            bundle.putString("owner_parent_uuid", collection.id)
            bundle.putString("owner_parent_name", collection.name)
            bundle.putString("owner_parent_type", "collection")
            bundle.putString("analytics_name", analyticsName)
            bundle.putInt("page", page)
            bundle.putString("source", source)
            logEvent("view-image-sequence", bundle)
        } catch (e: Exception) {
        }
    }

    /**
     * The event type sent is view-web-overlay-button, which differs from the method name.
     */
    override fun viewOverlayButton(project: TWXProject, collection: TWXCollection, contentItem: TWXContentItem, page: Int, analyticsName: String, source: String) {
        this.project = project
        try {
            val bundle = createPayloadBundle("view-web-overlay-button", project.entitlementToken)
            bundle.putString("owner_uuid", contentItem.id)
            bundle.putString("owner_name", contentItem.name)
            bundle.putString("owner_type", "content-item")
            bundle.putString("owner_parent_uuid", collection.id)
            bundle.putString("owner_parent_name", collection.name)
            bundle.putString("owner_parent_type", "collection")
            bundle.putString("analytics_name", analyticsName)
            bundle.putInt("page", page)
            bundle.putString("source", source)
            logEvent("view-web-overlay-button", bundle)
        } catch (e: Exception) {
        }
    }

    /**
     * Same shape as viewMovie, under event type view-scrollable-content.
     */
    override fun viewScrollableContent(project: TWXProject, collection: TWXCollection, contentItem: TWXContentItem, page: Int, analyticsName: String, source: String) {
        this.project = project
        try {
            val bundle = createPayloadBundle("view-scrollable-content", project.entitlementToken)
            bundle.putString("owner_uuid", contentItem.id)
            bundle.putString("owner_name", contentItem.name)
            bundle.putString("owner_type", "content-item")
            bundle.putString("owner_parent_uuid", collection.id)
            bundle.putString("owner_parent_name", collection.name)
            bundle.putString("owner_parent_type", "collection")
            bundle.putString("analytics_name", analyticsName)
            bundle.putInt("page", page)
            bundle.putString("source", source)
            logEvent("view-scrollable-content", bundle)
        } catch (e: Exception) {
        }
    }

    /**
     * Uses the collection as the owner. The payload has no page or parent fields.
     */
    override fun viewPaywall(project: TWXProject, collection: TWXCollection, source: String) {
        this.project = project
        try {
            val bundle = createPayloadBundle("view-paywall", project.entitlementToken)
            bundle.putString("owner_uuid", collection.id)
            bundle.putString("owner_name", collection.name)
            bundle.putString("owner_type", "collection")
            bundle.putString("source", source)
            logEvent("view-paywall", bundle)
        } catch (e: Exception) {
        }
    }

    /**
     * source may be null here. Bundle.putString stores the null, logEvent's getString returns
     * null, and JSONObject.put with null removes the key, so the JSON then has no source field.
     */
    override fun viewButton(project: TWXProject, collection: TWXCollection, contentItem: TWXContentItem, page: Int, analyticsName: String, source: String?) {
        this.project = project
        try {
            val bundle = createPayloadBundle("view-button", project.entitlementToken)
            bundle.putString("owner_uuid", contentItem.id)
            bundle.putString("owner_name", contentItem.name)
            bundle.putString("owner_type", "content-item")
            bundle.putString("owner_parent_uuid", collection.id)
            bundle.putString("owner_parent_name", collection.name)
            bundle.putString("owner_parent_type", "collection")
            bundle.putString("analytics_name", analyticsName)
            bundle.putInt("page", page)
            bundle.putString("source", source)
            logEvent("view-button", bundle)
        } catch (e: Exception) {
        }
    }

    /**
     * Logs login with only the common payload; the token comes from the passed project.
     */
    override fun entitlementLogin(project: TWXProject) {
        this.project = project
        val bundle = createPayloadBundle("entitlement-login", project.entitlementToken)
        logEvent("entitlement-login", bundle)
    }

    /**
     * Logs logout with only the common payload, in the same way as entitlementLogin.
     */
    override fun entitlementLogout(project: TWXProject) {
        this.project = project
        val bundle = createPayloadBundle("entitlement-logout", project.entitlementToken)
        logEvent("entitlement-logout", bundle)
    }

    /**
     * The notification id is the owner. No owner_name is set.
     */
    override fun notificationOpen(project: TWXProject, notificationId: String) {
        this.project = project
        val bundle = createPayloadBundle("notification-open", project.entitlementToken)
        bundle.putString("owner_uuid", notificationId)
        bundle.putString("owner_type", "notification")
        logEvent("notification-open", bundle)
    }

    /**
     * owner_uuid is always the collection id, even when owner_type is content-item.
     */
    override fun purchaseItem(project: TWXProject, collection: TWXCollection, contentItem: TWXContentItem?) {
        this.project = project
        try {
            val bundle = createPayloadBundle("purchase-item", project.entitlementToken)
            bundle.putString("owner_uuid", collection.id)
            // When contentItem is null, contentType?.equals("pdf", true) returns false, so the
            // branch falls back to the collection. A contentType of "PDF" matches because the
            // comparison ignores case.
            if (contentItem?.contentType.equals("pdf", true)) {
                bundle.putString("owner_name", contentItem?.name)
                bundle.putString("owner_type", "content-item")
            } else {
                bundle.putString("owner_name", collection.name)
                bundle.putString("owner_type", "collection")
            }
            logEvent("purchase-item", bundle)
        } catch (e: Exception) {
        }
    }

    /**
     * The owner is the subscription duration string. The collection, or a PDF content item,
     * becomes the parent.
     */
    override fun purchaseSubscription(project: TWXProject, collection: TWXCollection, contentItem: TWXContentItem?, productIdSubscriptionDuration: String) {
        this.project = project
        try {
            val bundle = createPayloadBundle("purchase-subscription", project.entitlementToken)
            bundle.putString("owner_name", productIdSubscriptionDuration)
            bundle.putString("owner_type", "subscription-duration")
            bundle.putString("owner_parent_uuid", collection.id)
            // The same null-safe, case-insensitive pdf check as purchaseItem chooses the parent
            // name and type.
            if (contentItem?.contentType.equals("pdf", true)) {
                bundle.putString("owner_parent_name", contentItem?.name)
                bundle.putString("owner_parent_type", "content-item")
            } else {
                bundle.putString("owner_parent_name", collection.name)
                bundle.putString("owner_parent_type", "collection")
            }
            logEvent("purchase-subscription", bundle)
        } catch (e: Exception) {
        }
    }

    /**
     * Adds only the caller's source string to the common payload.
     */
    override fun purchaseRestore(project: TWXProject, source: String) {
        this.project = project
        val bundle = createPayloadBundle("purchase-restore", project.entitlementToken)
        bundle.putString("source", source)
        logEvent("purchase-restore", bundle)
    }

    /**
     * Records the share medium together with the content-item owner and its collection parent.
     */
    override fun socialShare(project: TWXProject, collection: TWXCollection, contentItem: TWXContentItem, shareMedium: String) {
        this.project = project
        try {
            val bundle = createPayloadBundle("social-share", project.entitlementToken)
            bundle.putString("owner_uuid", contentItem.id)
            bundle.putString("owner_name", contentItem.name)
            bundle.putString("owner_type", "content-item")
            bundle.putString("owner_parent_uuid", collection.id)
            bundle.putString("owner_parent_name", collection.name)
            bundle.putString("owner_parent_type", "collection")
            bundle.putString("share_medium", shareMedium)
            logEvent("social-share", bundle)
        } catch (e: Exception) {
        }
    }

    /**
     * Builds the fields common to every event. The method always returns a Bundle and never
     * throws. If any step fails, the exception is logged, and the fields put before the failure
     * are kept.
     */
    private fun createPayloadBundle(eventType: String, entitlementToken: String?): Bundle {
        val bundle = Bundle()
        try {
            // This is the first use of context!!. When context is null, the method stops here and
            // the returned Bundle is empty, so logEvent stores "{}".
            val uuid = TWXDeviceKit.getUUID(context!!)
            // The time is stored as a string of whole seconds. For example, 1234567890123 ms
            // becomes "1234567890".
            bundle.putString("time", (Date().time / 1000).toString())
            bundle.putString("app_key", TWXReaderSettings.applicationId())
            bundle.putString("event_type", eventType)
            bundle.putString("device_uuid", uuid)
            bundle.putString("device_model", TWXDeviceKit.deviceModel(context!!))
            bundle.putString("device_type", TWXDeviceKit.getDeviceTypeByAspectRatio(context!!))
            bundle.putString("device_app_version", TWXReaderSettings.appVersion(context!!))
            bundle.putString("device_twixl_version", TWXReaderSettings.twixlVersion())
            bundle.putString("device_os_version", TWXReaderSettings.androidApiVersion())
            // Both screen dimensions are stored as ints, matching the Int keys in logEvent's list.
            bundle.putInt("device_screen_width", TWXDeviceKit.getScreenWidthPortraitAsScaledPixels(context!!))
            bundle.putInt("device_screen_height", TWXDeviceKit.getScreenHeightPortraitAsScaledPixels(context!!))
            // When the project has no entitlement token, the key is left out entirely.
            if (entitlementToken != null) {
                bundle.putString("entitlement_token", entitlementToken)
            }
            bundle.putString("orientation", TWXDeviceKit.deviceOrientation(context!!))
            // Stored as a Boolean, matching logEvent's Boolean keys.
            bundle.putBoolean("is_internal", TWXDebugKit.isDebugMode())
            // A missing country code becomes an empty string, so the country key is always present
            // in the JSON.
            if (TWXReaderSettings.getCountryCode() == null) {
                bundle.putString("country", "")
            } else {
                bundle.putString("country", TWXReaderSettings.getCountryCode())
            }
            bundle.putBoolean("push_notifications_allowed", TWXDeviceKit.isNotificationEnabled(context!!))
            bundle.putString("ui_style", TWXDeviceKit.twixlUiStyle(context!!))
        } catch (e: Exception) {
            TWXLogger.error(e)
        }
        return bundle
    }

    /**
     * Logs a settings view with only the common payload fields.
     */
    override fun viewSettings(project: TWXProject) {
        this.project = project
        val bundle = createPayloadBundle("view-settings", project.entitlementToken)
        logEvent("view-settings", bundle)
    }

}
