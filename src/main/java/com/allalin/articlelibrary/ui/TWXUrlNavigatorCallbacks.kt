package com.allalin.articlelibrary.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.result.ActivityResultLauncher
import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.data.callbacks.TWXCallbackCompletion
import com.allalin.articlelibrary.data.purchase.TWXRestorePurchaseRepo
import com.allalin.articlelibrary.data.retrofit.base.TWXRetroCallback
import com.allalin.articlelibrary.data.retrofit.model.RegisterModel
import com.allalin.articlelibrary.data.room.RoomCallback
import com.allalin.articlelibrary.data.room.TWXDatabase
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.kits.TWXTranslationKit
import com.allalin.articlelibrary.ui.activities.collection.browse.TWXBrowseCollectionActivity
import com.allalin.articlelibrary.ui.activities.detail.TWXDetailCollectionActivity
import com.allalin.articlelibrary.util.analytics.TWXNewAnalyticsService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

// Database and server callbacks of the TWXUrlNavigator handlers.

/** tp-share: looks up the current item and its collection, then opens the share sheet. */
internal class OnLoadUrlShareCallback(
    private val itemId: String?, private val contentItem: Ref.ObjectRef<TWXContentItem?>, private val project: TWXProject?,
    private val activity: Activity?, private val urlCallback: TWXUrlNavigator.UrlCallback?
) : RoomCallback<Any?> {
    override fun executeQuery(database: TWXDatabase): Any? {
        // A null itemId or an unknown item leaves element null, and the result is then null as
        // well.
        contentItem.element = itemId?.let { database.itemDao()!!.getById(it) }
        return contentItem.element?.collectionId?.let { database.collectionsDao()!!.getById(it) }
    }

    override fun onResult(result: Any?) {
        val item = contentItem.element
        // The share sheet needs all four values. Without them nothing is shown, but finish still
        // runs.
        if (result is TWXCollection && item != null && project != null && activity != null) {
            TWXNavigator.navigateToShare(project, result, item, activity)
        }
        TWXUrlNavigator.finish(urlCallback)
    }
}

/**
 * tp-pagelink://<item>/<page> and navto://<item>/<page> (page 1-based, or as #fragment): the same item
 * changes page, an item of the shown collection is shown in place, any other item opens its screen.
 * The item is found by name, else by id.
 */
internal class OnLoadUrlTpPageLinkCallback(
    private val itemId: String?, private val project: TWXProject, private val collection: TWXCollection?, private val uri: Uri,
    private val currentPageNumber: Int, private val activity: Activity?, private val tpCollectionCallback: TWXUrlNavigator.TpCollectionCallback?,
    private val launcher: ActivityResultLauncher<Intent>, private val urlCallback: TWXUrlNavigator.UrlCallback?
) : RoomCallback<Any?> {
    private var currentItem: TWXContentItem? = null
    private var itemCollection: TWXCollection? = null

    override fun executeQuery(database: TWXDatabase): Any? {
        // The host names the item. With no host the result is null and the link is handed back as
        // not a URL.
        val name = uri.host ?: return null
        // The name lookup uses the lowercased host, while the id lookup uses the host as given.
        val item = database.itemDao()!!.findByName(name.lowercase()) ?: database.itemDao()!!.getById(name)
        itemCollection = item?.collectionId?.let { database.collectionsDao()!!.getById(it) }
        // The item on screen; it is used only for tracking.
        currentItem = itemId?.let { database.itemDao()!!.getById(it) }
        return item
    }

    override fun onResult(result: Any?) {
        val item = result as? TWXContentItem
        if (item == null || activity == null) {
            urlCallback?.isNotUrl(uri)
            return
        }
        // currentPageNumber is 0-based, so the tracked page is 1-based. For example, 0 is tracked
        // as 1.
        TWXNewAnalyticsService.getInstance(activity)?.trackPageLink(project, collection, currentItem, currentPageNumber + 1, uri.toString())
        val page = pageOf(uri)
        // The same item is checked before the same collection. Both checks apply only when a
        // tpCollectionCallback is present.
        if (item.id == itemId && tpCollectionCallback != null) {
            tpCollectionCallback.onUrlLoadIsSameContentItem(page)
        } else if (itemCollection != null && itemCollection!!.id == collection?.id && tpCollectionCallback != null) {
            tpCollectionCallback.onUrlLoadIsSameCollection(item, page)
        } else {
            TWXNavigator.navigateToContentItem(item, itemCollection, project, page, activity, launcher)
        }
        TWXUrlNavigator.finish(urlCallback)
    }
}

/** 0-based page of a link whose page is the #fragment or the last path segment, 1-based; 0 when absent. */
private fun pageOf(uri: Uri): Int =
    ((uri.fragment ?: uri.lastPathSegment)?.toIntOrNull()?.minus(1) ?: 0).coerceAtLeast(0)

/** tp-collection://root with no collection on screen: opens the project's root collection. */
internal open class OnLoadUrlNavigateTpRootCallback(
    private val project: TWXProject, private val activity: Activity?,
    private val launcher: ActivityResultLauncher<Intent>, private val urlCallback: TWXUrlNavigator.UrlCallback?
) : RoomCallback<Any?> {
    // Null when the project has no root collection.
    override fun executeQuery(database: TWXDatabase): Any? = database.collectionsDao()!!.getRoot(project.id)

    override fun onResult(result: Any?) {
        if (activity == null) return
        // A result that is not a collection is passed on as null.
        TWXNavigator.navigateToViewControllerForCollection(result as? TWXCollection, null, project, activity, false, false, 0, launcher)
        TWXUrlNavigator.finish(urlCallback)
    }
}

/** tp-store://show with no collection on screen: the store is the project's root collection. */
internal class OnLoadUrlNavigateTpStoreCallback(
    project: TWXProject, activity: Activity?, launcher: ActivityResultLauncher<Intent>, urlCallback: TWXUrlNavigator.UrlCallback?
) : OnLoadUrlNavigateTpRootCallback(project, activity, launcher, urlCallback)

/**
 * tp-collection://<item>[/<collection>[/<page>]][#page]: the item (by name, else by id) in the named
 * collection, else in its own one; a host naming no item but a collection opens that collection.
 * The item on screen changes page, an item of the collection on screen is shown in place (unless the
 * link comes from outside), anything else opens its screen.
 */
internal class OnLoadUrlNavigateTpPageCallback(
    private val itemName: String, private val project: TWXProject, private val collectionName: String?,
    private val urlCallback: TWXUrlNavigator.UrlCallback?, private val uri: Uri,
    private val tpCollectionCallback: TWXUrlNavigator.TpCollectionCallback?, private val contentItemId: String?,
    private val pageNumber: Int, private val collection: TWXCollection?, private val extern: Boolean,
    private val activity: Activity?, private val launcher: ActivityResultLauncher<Intent>
) : RoomCallback<Any?> {
    private var targetCollection: TWXCollection? = null

    override fun executeQuery(database: TWXDatabase): Any? {
        val collections = database.collectionsDao()!!
        // The host is matched by name as given (not lowercased), then by id.
        val item = database.itemDao()!!.findByName(itemName) ?: database.itemDao()!!.getById(itemName)
        targetCollection = collectionName?.let { collections.find(it) }
            ?: item?.collectionId?.let { collections.getById(it) } ?: collections.find(itemName)
        return item
    }

    override fun onResult(result: Any?) {
        val item = result as? TWXContentItem
        // Going on needs an activity and at least one of the item and the collection.
        if (activity == null || (item == null && targetCollection == null)) {
            urlCallback?.isNotUrl(uri)
            return
        }
        if (item != null && item.id == contentItemId && tpCollectionCallback != null) {
            tpCollectionCallback.onUrlLoadIsSameContentItem(pageNumber)
        } else if (item != null && !extern && tpCollectionCallback != null && targetCollection?.id == collection?.id) {
            tpCollectionCallback.onUrlLoadIsSameCollection(item, pageNumber)
        } else {
            // The item may be null here; in that case the collection opens without a target item.
            TWXNavigator.navigateToViewControllerForCollection(targetCollection, item, project, activity, true, false, pageNumber, launcher)
        }
        TWXUrlNavigator.finish(urlCallback)
    }
}

/**
 * End of tp-restore-purchases: a restore without error is tracked and the screen reloaded in full;
 * "no purchases" and failures are told as in the settings.
 */
internal class OnLoadUrlTpRestorePurchaseCallback(
    private val activity: Activity?, private val project: TWXProject?, private val fullReloadCallback: TWXUrlNavigator.FullReloadCallback?
) : TWXCallbackCompletion {
    override fun complete(error: String?) {
        // The outcome is moved to the main thread because alerts and the reload touch the UI.
        CoroutineScope(Dispatchers.Main).launch {
            when {
                error == null -> {
                    // Tracking needs both an activity and a project, but the reload happens in
                    // either case.
                    if (activity != null && project != null) TWXNewAnalyticsService.getInstance(activity)?.trackPurchaseRestore(project, null)
                    fullReloadCallback?.onFullReload()
                }
                // Without an activity, errors are not shown.
                activity == null -> {}
                // The error is matched by equality with the repository's constant.
                error == TWXRestorePurchaseRepo.NO_PURCHASES_RESTORED -> TWXAlerter.showMessage(
                    R.string.restore_previous_purchases, R.string.no_previous_purchases, R.string.ok, activity, null
                )
                else -> TWXAlerter.showMessage(R.string.restore_purchases_failed_alert_message, activity, null)
            }
        }
    }
}

/** End of tp-entitlements-clear-token: the project is stored without its token, then the collection screen reloads. */
internal class OnLoadUrlLogoutCallback(
    private val project: TWXProject, collection: TWXCollection?,
    private val activity: Activity, private val urlCallback: TWXUrlNavigator.UrlCallback?
) : RoomCallback<Any?> {
    override fun executeQuery(database: TWXDatabase): Any? {
        // The token is cleared on the object that was passed in, so the caller's project loses it
        // too.
        project.entitlementToken = null
        database.projectsDao()!!.insert(project)
        return null
    }

    override fun onResult(result: Any?) {
        // Only these two screens reload; any other activity just goes on to finish.
        when (activity) {
            is TWXBrowseCollectionActivity -> activity.forceFullReloadWithHUD()
            is TWXDetailCollectionActivity -> activity.forceFullReloadWithHUD()
        }
        TWXUrlNavigator.finish(urlCallback)
    }
}

/** Answer of the test-device registration of tp-register-test-device. */
internal class OnLoadRegisterTestDeviceCallback(private val activity: Activity) : TWXRetroCallback<RegisterModel>() {
    /**
     * Every answer that reaches onResponse is reported as success; the body is not read.
     */
    override fun onResponse(code: Int, body: RegisterModel?) {
        TWXAlerter.showMessage(R.string.settings_register_test_device_title, R.string.settings_register_test_device_success, R.string.ok, activity, null)
    }

    override fun onFailure(t: Throwable?) {
        // The throwable's message is used when it has one, otherwise the translated fallback.
        TWXAlerter.showError(t?.message ?: TWXTranslationKit.translate(activity, R.string.settings_unable_to_register_test_device), activity)
    }
}
