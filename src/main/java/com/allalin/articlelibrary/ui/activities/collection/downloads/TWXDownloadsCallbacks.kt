package com.allalin.articlelibrary.ui.activities.collection.downloads

import com.allalin.articlelibrary.data.callbacks.TWXCallback
import com.allalin.articlelibrary.data.room.RoomCallback
import com.allalin.articlelibrary.data.room.TWXDatabase
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.ui.TWXNavigator

/** Pull-to-refresh finished: the downloaded collections are listed again (which stops the spinner). */
class OnCreateReloadCallback(private val activity: TWXDownloadsActivity) : TWXCallback {
    override fun callback() {
        // Posted to the UI thread, since displayDownloadedCollections rebuilds views.
        activity.runOnUiThread { activity.displayDownloadedCollections(activity.activityBrowseBinding.contentFrame) }
    }
}

/** Run after the first reload; the list itself is filled by displayDownloadedCollections. */
object OnCreateReloadAction : () -> Unit {
    override fun invoke() {}
}

/** Run after the reload of a resume; nothing more is due. */
object OnResumeReloadAction : () -> Unit {
    override fun invoke() {}
}

/** Run after the reload the adapter asked for; nothing more is due. */
object ReloadRecyclerViewAction : () -> Unit {
    override fun invoke() {}
}

/** Opens a tapped row (the item linking to a downloaded collection) within its own collection. */
class ContentItemClickedCallback(private val item: TWXContentItem?, private val activity: TWXDownloadsActivity) :
    RoomCallback<TWXCollection?> {
    override fun executeQuery(database: TWXDatabase): TWXCollection? =
        item?.collectionId?.let { database.collectionsDao()!!.getById(it) }

    override fun onResult(result: Any?) {
        // A tap before the project is known is dropped. With no collection found, the item still
        // opens, with a null collection.
        val project = activity.project ?: return
        if (item != null) TWXNavigator.navigateToContentItem(item, result as? TWXCollection, project, 0, activity, activity.launcher)
    }
}
