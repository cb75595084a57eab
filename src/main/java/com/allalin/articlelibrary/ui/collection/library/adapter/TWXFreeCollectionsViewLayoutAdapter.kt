/*
 * Builds the free-collections list with the same path as the downloads list.
 * updateCollectionAndStyle stores the token and completion, load runs the shared linkedCollections
 * query with an isFree filter, and onLoaded completes once the rows are laid out.
 */
package com.allalin.articlelibrary.ui.collection.library.adapter

import android.content.Context
import android.content.Intent
import androidx.activity.result.ActivityResultLauncher
import com.allalin.articlelibrary.data.callbacks.TWXCallbackCompletion
import com.allalin.articlelibrary.data.room.interfaces.TWXIStyle
import com.allalin.articlelibrary.data.room.models.TWXCollectionStyle
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.ui.collection.base.adapter.TWXBaseCollectionAdapter
import com.allalin.articlelibrary.ui.collection.base.adapter.TWXCellStyleCollectionAdapter
import com.allalin.articlelibrary.ui.collection.downloads.adapter.TWXDownloadCollectionsViewLayoutAdapter
import com.allalin.pageslibrary.models.interfaces.TWXWebViewListener

/** The library list: one row for each free collection, shown by the item that links to it. */
class TWXFreeCollectionsViewLayoutAdapter(
    tag: String,
    project: TWXProject,
    context: Context?,
    listener: TWXBaseCollectionAdapter.CollectionAdapterListener?,
    twxWebViewListener: TWXWebViewListener,
    launcher: ActivityResultLauncher<Intent>
) : TWXCellStyleCollectionAdapter(tag, project, context, listener, twxWebViewListener, launcher) {

    /**
     * Replaced on each call; only the latest completion is completed.
     */
    private var completion: TWXCallbackCompletion? = null

    /** Completes with "NOTHING FREE" when the project has no free collection. */
    fun updateCollectionAndStyle(style: TWXCollectionStyle?, cellStyle: TWXIStyle?, entitlementToken: String?, completion: TWXCallbackCompletion) {
        // Set on the shared project object before the query runs.
        project.entitlementToken = entitlementToken
        this.completion = completion
        // isFree == true also excludes collections whose flag is null. linkedCollections sorts the
        // rows and drops any collection that no item targets.
        load(style, cellStyle) { database ->
            TWXDownloadCollectionsViewLayoutAdapter.linkedCollections(database, project) { it.isFree == true }
        }
    }

    override fun onLoaded(count: Int) {
        // null tells the caller that at least one row was found.
        completion?.complete(if (count == 0) "NOTHING FREE" else null)
    }
}
