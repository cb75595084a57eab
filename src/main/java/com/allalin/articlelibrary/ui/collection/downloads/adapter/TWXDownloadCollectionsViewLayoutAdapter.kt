/*
 * updateCollectionAndStyle stores the token and the completion, then starts load with a query for
 * the offline collections. When the base class reports the layout done, onLoaded completes with a
 * message or null. The query, linkedCollections, is shared with the library list.
 */
package com.allalin.articlelibrary.ui.collection.downloads.adapter

import android.content.Context
import android.content.Intent
import androidx.activity.result.ActivityResultLauncher
import com.allalin.articlelibrary.data.callbacks.TWXCallbackCompletion
import com.allalin.articlelibrary.data.room.TWXDatabase
import com.allalin.articlelibrary.data.room.interfaces.TWXIStyle
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXCollectionStyle
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.ui.collection.base.adapter.TWXBaseCollectionAdapter
import com.allalin.articlelibrary.ui.collection.base.adapter.TWXCellStyleCollectionAdapter
import com.allalin.pageslibrary.models.interfaces.TWXWebViewListener

/** The downloads list: one row for each collection kept offline, shown by the item that links to it. */
class TWXDownloadCollectionsViewLayoutAdapter(
    tag: String,
    project: TWXProject,
    context: Context?,
    listener: TWXBaseCollectionAdapter.CollectionAdapterListener?,
    twxWebViewListener: TWXWebViewListener,
    launcher: ActivityResultLauncher<Intent>
) : TWXCellStyleCollectionAdapter(tag, project, context, listener, twxWebViewListener, launcher) {

    /**
     * Replaced on each call, so only the latest completion is completed.
     */
    private var completion: TWXCallbackCompletion? = null

    /** Completes with "NOTHING DOWNLOADED" when no collection is offline. */
    fun updateCollectionAndStyle(style: TWXCollectionStyle?, cellStyle: TWXIStyle?, entitlementToken: String?, completion: TWXCallbackCompletion) {
        // Stored on the shared project object before the query runs.
        project.entitlementToken = entitlementToken
        this.completion = completion
        load(style, cellStyle) { database -> linkedCollections(database, project) { it.isOffline } }
    }

    override fun onLoaded(count: Int) {
        // null tells the caller that rows were found.
        completion?.complete(if (count == 0) "NOTHING DOWNLOADED" else null)
    }

    /**
     * linkedCollections keeps the non-root collections that pass the filter and sorts them by
     * ascending sortOrder. It pairs each one with the first item that targets it and drops any
     * collection that no item targets. For example, 3 offline collections with one unlinked give 2
     * rows, and 0 linked ones give "NOTHING DOWNLOADED".
     */
    companion object {
        /** The collections of [project] (the root aside) that pass [filter], each with the first item linking to it. */
        internal fun linkedCollections(database: TWXDatabase, project: TWXProject, filter: (TWXCollection) -> Boolean): List<Pair<TWXContentItem, TWXCollection?>> =
            database.collectionsDao()!!.getByProjectId(project.id)
                .filter { !it.isRoot && filter(it) }
                .sortedBy { it.sortOrder }
                .mapNotNull { collection ->
                    database.itemDao()!!.getByTargetCollectionId(project.id, collection.id)?.firstOrNull()?.let { it to collection }
                }
    }
}
