package com.allalin.articlelibrary.ui.activities.collection.library

import com.allalin.articlelibrary.data.callbacks.TWXCallback
import com.allalin.articlelibrary.data.room.RoomCallback
import com.allalin.articlelibrary.data.room.TWXDatabase
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.ui.TWXNavigator

/** Pull-to-refresh finished: the free collections are listed again (which stops the spinner). */
class OnCreateRefreshCallback(private val activity: TWXLibraryActivity) : TWXCallback {
    override fun callback() {
        // Posted to the UI thread, because displayFreeCollections rebuilds the content frame.
        activity.runOnUiThread { activity.displayFreeCollections(activity.activityBrowseBinding.contentFrame) }
    }
}

/** Run after the first reload; the list itself is filled by displayFreeCollections. */
class OnCreateReloadAction : () -> Unit {
    override fun invoke() {}
}

/** Run after the reload of a resume; nothing more is due. */
class OnResumeReloadAction : () -> Unit {
    override fun invoke() {}
}

/** Run after the reload the adapter asked for; nothing more is due. */
class ReloadRecyclerViewAction : () -> Unit {
    override fun invoke() {}
}

/** Opens a tapped row (the item linking to a free collection) within its own collection. */
class OnContentItemClickedCallback(private val item: TWXContentItem?, private val activity: TWXLibraryActivity) :
    RoomCallback<TWXCollection?> {
    override fun executeQuery(database: TWXDatabase): TWXCollection? =
        item?.collectionId?.let { database.collectionsDao()!!.getById(it) }

    override fun onResult(result: Any?) {
        // Without a project nothing opens. A missing collection still opens the item, with null
        // passed.
        val project = activity.project ?: return
        if (item != null) TWXNavigator.navigateToContentItem(item, result as? TWXCollection, project, 0, activity, activity.launcher)
    }
}
