/*
 * Turns each task into a named Firebase Analytics event. Every task fills a Bundle with its own
 * fields and passes it to log, which adds the project id and sends the event. The entitlement
 * token and the service are accepted but never written into an event.
 */
package com.allalin.articlelibrary.util.analytics

import android.os.Bundle
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase

// The events of TWXAnalyticsService, run off the main thread and logged to Firebase Analytics.

internal fun signinWithEntitlementTokenTask(entitlementToken: String, project: TWXProject, service: TWXAnalyticsService) {
    log("login", project, Bundle())
}

internal fun signoutFromProjectTask(project: TWXProject, service: TWXAnalyticsService) {
    log("logout", project, Bundle())
}

internal fun trackCollectionIdViewTask(collection: TWXCollection, project: TWXProject, viewMode: String, service: TWXAnalyticsService) {
    val bundle = Bundle()
    bundle.putString("collection_id", collection.id)
    bundle.putString("view_mode", viewMode)
    log("view_collection", project, bundle)
}

internal fun trackContentItemIdViewTask(project: TWXProject, collection: TWXCollection, contentItem: TWXContentItem, page: Int, service: TWXAnalyticsService) {
    val bundle = Bundle()
    bundle.putString("collection_id", collection.id)
    bundle.putString("content_item_id", contentItem.id)
    // page is stored as an Int, while every other field is a string.
    bundle.putInt("page", page)
    log("view_content_item", project, bundle)
}

/**
 * Adds project_id to the caller's bundle, so any project_id a task had already put there is
 * overwritten.
 */
private fun log(event: String, project: TWXProject, bundle: Bundle) {
    bundle.putString("project_id", project.id)
    Firebase.analytics.logEvent(event, bundle)
}
