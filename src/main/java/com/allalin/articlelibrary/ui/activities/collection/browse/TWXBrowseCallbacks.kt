package com.allalin.articlelibrary.ui.activities.collection.browse

import android.content.Intent
import com.allalin.articlelibrary.data.callbacks.TWXCallback
import com.allalin.articlelibrary.data.room.RoomCallback
import com.allalin.articlelibrary.data.room.TWXDatabase
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.kits.TWXActivityKit

/**
 * The result of a screen opened from the browse list. Project, collection and item are read again
 * (a purchase, login or download may have changed them), then the result message is acted on:
 * 1 reload all, 3 close (after the paywall, 7, or entitlements, 8: only when still not entitled),
 * 5 go to the root, 8 go up MESSAGE_NUMBERS_OF_BACK levels, 9 redraw the list.
 */
class LauncherRoomCallback(
    private val activity: TWXBrowseCollectionActivity,
    private val data: Intent?,
    private val message: Int,
    private val requestCode: Int?
) : RoomCallback<Any?> {
    override fun executeQuery(database: TWXDatabase): Any? {
        // If either row comes back null, onResult does nothing but go back.
        activity.project = database.projectsDao()!!.getProjectById(activity.project?.id)
        activity.collection = database.collectionsDao()!!.getById(activity.collection?.id)
        // The item is read again only when this screen shows one, so a collection screen keeps a
        // null item.
        if (activity.contentItem != null) activity.contentItem = database.itemDao()!!.getById(activity.contentItem?.id)
        return null
    }

    override fun onResult(result: Any?) {
        val collection = activity.collection
        val project = activity.project
        if (collection == null || project == null) {
            TWXActivityKit.finishWithMessage(TWXActivityKit.MESSAGE_JUST_BACK, activity)
            return
        }
        // An error from the opened screen wins over the message. An invalid app key error is not
        // shown here.
        data?.getStringExtra("error")?.let { error ->
            if (!activity.isInvalidAppKeyException(error)) activity.displayError(error)
            return
        }
        when (message) {
            TWXActivityKit.MESSAGE_REFRESH -> activity.forceFullReloadWithHUD()
            // && binds tighter than ||. This finishes unless the result came from the paywall or
            // entitlements screen and the project now has a token and the collection is purchased.
            TWXActivityKit.MESSAGE_FINISH -> if (requestCode != TWXActivityKit.kPaywallRequestCode && requestCode != TWXActivityKit.kEntitlementsRequestCode || !(project.hasEntitlementToken() && collection.isPurchased(activity))) activity.finish()
            // At the root there is nothing further back, so it reloads. Otherwise the message is
            // passed to the screen below.
            TWXActivityKit.MESSAGE_GO_TO_ROOT -> if (collection.isRoot) activity.forceFullReloadWithHUD() else TWXActivityKit.finishWithMessage(TWXActivityKit.MESSAGE_GO_TO_ROOT, activity)
            TWXActivityKit.MESSAGE_NAVIGATE_UP -> {
                // A missing count reads as -1. Each screen passes on one less: 3 arriving sends 2
                // on, and the next screen sends 1. A count of 1 or less, or the root, stops here.
                val numberOfBack = data?.getIntExtra(TWXActivityKit.MESSAGE_NUMBERS_OF_BACK, -1) ?: -1
                if (numberOfBack > 1 && !collection.isRoot) TWXActivityKit.finishWithNavigateUp(activity, numberOfBack - 1)
            }
            TWXActivityKit.MESSAGE_RELOAD_DATA -> activity.reloadRecyclerView()
        }
    }
}

/** Pull-to-refresh finished: the spinner stops. */
class OnCreateRefreshCallback(private val activity: TWXBrowseCollectionActivity) : TWXCallback {
    override fun callback() {
        // The refresh view is touched on the UI thread, whatever thread calls back.
        activity.runOnUiThread { activity.activityBrowseBinding.swipeRefreshLayout.isRefreshing = false }
    }
}

/** Run after the reload that a resume asked for; nothing more is due. */
class OnResumeReload : () -> Unit {
    override fun invoke() {}
}

/** Run after the list was rebuilt on the adapter's request; nothing more is due. */
class ReloadRecyclerViewAction : () -> Unit {
    override fun invoke() {}
}

/** A collection came back downloaded from a screen opened here: the list is redrawn with its new state. */
class ReloadContentItemsCallback(
    project: TWXProject,
    private val collection: TWXCollection,
    private val activity: TWXBrowseCollectionActivity
) : RoomCallback<TWXCollection?> {
    override fun executeQuery(database: TWXDatabase): TWXCollection? =
        database.collectionsDao()!!.getById(collection.id)

    override fun onResult(result: Any?) {
        // Redraws only when the collection is still in the database. The row read is not used
        // itself.
        if (result != null) activity.reloadRecyclerView()
    }
}
