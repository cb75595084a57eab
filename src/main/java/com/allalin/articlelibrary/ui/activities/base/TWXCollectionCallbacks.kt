package com.allalin.articlelibrary.ui.activities.base

import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.data.callbacks.TWXCallback
import com.allalin.articlelibrary.data.callbacks.TWXCallbackCompletion
import com.allalin.articlelibrary.data.callbacks.TWXCallbackWithResult
import com.allalin.articlelibrary.data.room.RoomCallback
import com.allalin.articlelibrary.data.room.TWXDatabase
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.data.userSettings.TWXReaderSettings
import com.allalin.articlelibrary.kits.TWXColorKit
import com.allalin.articlelibrary.kits.TWXDiskUsageKit
import com.allalin.articlelibrary.kits.core.TWXLogger
import com.allalin.articlelibrary.ui.TWXAlerter
import com.allalin.articlelibrary.ui.TWXNavigator

// Helpers of TWXBaseCollectionActivity. A download toggle reports true when the item may be opened
// (its content is there, or an on-demand download will start when its collection opens) and false
// when nothing is to be opened (the offline copy was dropped, or the download was declined).

/** The download button of the menu: the menu is rebuilt so the button shows the new state. */
class OptionsItemSelectedCallback(private val item: MenuItem, private val activity: TWXBaseCollectionActivity) :
    TWXCallbackWithResult<Boolean?> {
    override fun callback(result: Boolean?) {
        // The result is only logged; the menu is rebuilt either way.
        TWXLogger.debug("Menu item ${item.itemId}: offline toggle gave $result")
        // The menu is rebuilt on the UI thread, because this callback may arrive on another one.
        activity.runOnUiThread { activity.invalidateOptionsMenu() }
    }
}

/** An offline collection stops being kept offline; its content is then read online. */
class OfflineCollectionRoomCallback(
    private val project: TWXProject,
    private val collection: TWXCollection,
    private val activity: TWXBaseCollectionActivity,
    private val contentItem: TWXContentItem?,
    private val callback: TWXCallbackWithResult<Boolean?>
) : RoomCallback<Any?> {
    override fun executeQuery(database: TWXDatabase): Any? {
        // The passed collection is changed in place, then stored.
        collection.isOffline = false
        database.collectionsDao()!!.insert(collection)
        // The activity's own collection is updated too when its id matches, because it may be a
        // different object.
        if (activity.collection?.id == collection.id) activity.collection?.isOffline = false
        return null
    }

    override fun onResult(result: Any?) {
        TWXLogger.info("Collection ${collection.id} of ${project.id} (item ${contentItem?.id}) no longer kept offline")
        activity.invalidateOptionsMenu()
        // False, because there is nothing to open once the offline copy is dropped.
        callback.callback(false)
    }
}

/** Asks whether to download a collection (with its size); yes opens it with an on-demand download. */
class OnDemandWithDialogRoomCallback(
    private val project: TWXProject,
    private val collection: TWXCollection,
    private val activity: TWXBaseCollectionActivity,
    private val callback: TWXCallbackWithResult<Boolean?>
) : RoomCallback<Long?> {
    override fun executeQuery(database: TWXDatabase): Long? =
        database.collectionsDao()!!.getCollectionSize(project.id, collection.id)

    override fun onResult(result: Any?) {
        // A null size shows as 0 bytes.
        val size = TWXDiskUsageKit.readableFileSize((result as? Long) ?: 0L)
        TWXAlerter.showOkCancel(
            "", activity.getString(R.string.offline_on_demand_question, collection.title ?: "", size), activity,
            activity.getString(R.string.ok), activity.getString(R.string.cancel),
            object : TWXCallbackCompletion {
                override fun complete(error: String?) {
                    // The shared isOnDemand is set only on "OK". Cancel, or any other answer,
                    // reports false.
                    if (error == "OK") TWXBaseCollectionActivity.isOnDemand = true
                    callback.callback(error == "OK")
                }
            })
    }
}

/** Downloads a collection when it opens, without asking. */
class OnDemandWithoutDialogRoomCallback(
    private val project: TWXProject,
    private val collection: TWXCollection,
    private val callback: TWXCallbackWithResult<Boolean?>,
    private val activity: TWXBaseCollectionActivity
) : RoomCallback<Long?> {
    override fun executeQuery(database: TWXDatabase): Long? =
        database.collectionsDao()!!.getCollectionSize(project.id, collection.id)

    override fun onResult(result: Any?) {
        // The size is only logged; this always reports true.
        TWXLogger.info("On-demand download of ${collection.id} (${result ?: 0} bytes) from ${activity.localClassName}")
        TWXBaseCollectionActivity.isOnDemand = true
        callback.callback(true)
    }
}

/** The menu's download button on a collection not yet offline: downloads it here, with the progress overlay. */
class OnlineIconOnDemandRoomCallback(
    private val project: TWXProject,
    private val collection: TWXCollection,
    private val activity: TWXBaseCollectionActivity,
    private val callback: TWXCallbackWithResult<Boolean?>
) : RoomCallback<Long?> {
    override fun executeQuery(database: TWXDatabase): Long? =
        database.collectionsDao()!!.getCollectionSize(project.id, collection.id)

    override fun onResult(result: Any?) {
        // A null or zero size shows an error and starts no download.
        if ((result as? Long ?: 0L) == 0L) {
            TWXAlerter.showError(activity.getString(R.string.offline_nothing_to_download), activity)
            callback.callback(false)
            return
        }
        // These flags are set before the download starts.
        activity.isIconDownloadOnDemand = true
        TWXBaseCollectionActivity.isOnDemand = true
        activity.isDownloadCancelled = false
        activity.toggleOfflineOptionCollectionOnline(project, collection, activity.downloadId)
        callback.callback(true)
    }
}

/**
 * A long press on an item: an item without a collection just opens; an offline collection stops
 * being kept offline; any other is downloaded after asking.
 */
open class LongPressOfflineCollectionRoomCallback(
    private val item: TWXContentItem,
    protected val activity: TWXBaseCollectionActivity,
    protected val callback: TWXCallbackWithResult<Boolean?>
) : RoomCallback<TWXCollection?> {
    override fun executeQuery(database: TWXDatabase): TWXCollection? =
        item.targetCollectionId?.let { database.collectionsDao()!!.getById(it) }

    override fun onResult(result: Any?) {
        val collection = result as? TWXCollection
        val project = activity.project
        when {
            // With no target collection or no project, true is reported and the item simply opens.
            collection == null || project == null -> callback.callback(true)
            collection.isOffline -> activity.toggleOfflineOptionCollectionOffline(project, collection, item, callback)
            else -> download(project, collection)
        }
    }

    /**
     * This is the only step DownloadIconClickedRoomCallback overrides.
     */
    protected open fun download(project: TWXProject, collection: TWXCollection) {
        activity.toggleOfflineOptionCollectionOnlineOnDemandWithDialog(project, collection, callback)
    }
}

/** The download icon of a cell: as a long press, but the download starts without asking. */
class DownloadIconClickedRoomCallback(
    item: TWXContentItem,
    activity: TWXBaseCollectionActivity,
    callback: TWXCallbackWithResult<Boolean?>
) : LongPressOfflineCollectionRoomCallback(item, activity, callback) {
    override fun download(project: TWXProject, collection: TWXCollection) {
        activity.toggleOfflineOptionCollectionOnlineOnDemandWithoutDialog(project, collection, callback)
    }
}

/** A collection shown as "detail": its first item (by sort order) opens in place of the list. */
class FirstContentItemRoomCallback(
    private val project: TWXProject,
    private val collection: TWXCollection?,
    private val activity: TWXBaseCollectionActivity
) : RoomCallback<TWXContentItem?> {
    override fun executeQuery(database: TWXDatabase): TWXContentItem? = collection?.let { c ->
        database.itemDao()!!.getAllFromCollectionId(project.id, c.id).filterNotNull().minByOrNull { it.sortOrder }
    }

    override fun onResult(result: Any?) {
        val item = result as? TWXContentItem ?: return
        TWXNavigator.navigateToContentItem(item, collection, project, 0, activity, activity.launcher)
        // The screen is finished after navigating, so it leaves the back stack.
        activity.finish()
    }
}

/** The item that links to the shown collection, handed back on leaving so the caller redraws its cell. */
class ContentItemFromCollectionRoomCallback(
    private val project: TWXProject,
    private val collection: TWXCollection,
    private val activity: TWXBaseCollectionActivity
) : RoomCallback<TWXContentItem?> {
    override fun executeQuery(database: TWXDatabase): TWXContentItem? =
        database.itemDao()!!.getByTargetCollectionId(project.id, collection.id)?.firstOrNull()

    override fun onResult(result: Any?) {
        activity.setClickedContentItem(result as? TWXContentItem)
    }
}

/** After the server sent a new project: the stored project and collection are read again and the list redrawn. */
class UpdateProjectRoomCallback(
    private val activity: TWXBaseCollectionActivity,
    private val projectReloadDone: BooleanArray,
    private val callback: TWXCallback?
) : RoomCallback<Any?> {
    override fun executeQuery(database: TWXDatabase): Any? {
        // Rows that are missing keep the activity's current objects.
        database.projectsDao()!!.getProjectById(activity.project?.id)?.let { activity.project = it }
        activity.collection?.id?.let { id -> database.collectionsDao()!!.getById(id)?.let { activity.collection = it } }
        return null
    }

    override fun onResult(result: Any?) {
        // The shared array is marked before the reload and the callback run.
        projectReloadDone[0] = true
        activity.reloadRecyclerView()
        callback?.callback()
    }
}

/** Run after the list is reloaded once a download completed. */
object DownloadCompletedCallback : () -> Unit {
    override fun invoke() = TWXLogger.debug("List reloaded after the download")
}

/** Run after the stored data is reloaded when no full reload was due. */
object FullReloadCallback : () -> Unit {
    override fun invoke() = TWXLogger.debug("List reloaded from stored data")
}

/** Run after the stored data is reloaded when the project update failed. */
object UpdateProjectFailureCallback : () -> Unit {
    override fun invoke() = TWXLogger.debug("List reloaded after a failed project update")
}

/** Paints the action bar's overflow (three dots) button in the navigation bar's tint, once it is laid out. */
class OverflowButtonColorListener(
    private val decorView: ViewGroup,
    private val overflowDescription: String,
    private val activity: TWXBaseCollectionActivity,
    private val viewTreeObserver: ViewTreeObserver
) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        val views = ArrayList<View>()
        // The overflow button is found by its content description.
        decorView.findViewsWithText(views, overflowDescription, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
        val button = views.firstOrNull() as? ImageView ?: return
        // A null tint, or a project without one, falls back to the reader settings' tint.
        val color = activity.project?.navBarTintColor?.let { TWXColorKit.parseColor(it) } ?: TWXReaderSettings.navBarTintColor()
        button.setColorFilter(color)
        (if (viewTreeObserver.isAlive) viewTreeObserver else decorView.viewTreeObserver).removeOnGlobalLayoutListener(this)
    }
}
