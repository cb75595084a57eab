/*
 * Runs a full-text search over the project's search database and turns the hits into collection
 * cells. search hands a query lambda to the inherited load. The lambda maps each hit id to its
 * item and pairs it with that item's collection. When loading is done, onLoaded fires the callback
 * given at construction.
 */
package com.allalin.articlelibrary.ui.collection.search.adapter

import android.content.Context
import android.content.Intent
import androidx.activity.result.ActivityResultLauncher
import com.allalin.articlelibrary.data.callbacks.TWXCallback
import com.allalin.articlelibrary.data.room.TWXDatabaseHelper
import com.allalin.articlelibrary.data.room.interfaces.TWXIStyle
import com.allalin.articlelibrary.data.room.migrations.helper.TWXSQLiteHelper
import com.allalin.articlelibrary.data.room.models.TWXCollectionStyle
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.ui.collection.base.adapter.TWXBaseCollectionAdapter
import com.allalin.articlelibrary.ui.collection.base.adapter.TWXCellStyleCollectionAdapter
import com.allalin.pageslibrary.models.interfaces.TWXWebViewListener

/** The search results: the items whose text, in the project's search database, holds every word. */
class TWXSearchViewLayoutAdapter(
    tag: String,
    project: TWXProject?,
    context: Context?,
    listener: TWXBaseCollectionAdapter.CollectionAdapterListener?,
    twxWebViewListener: TWXWebViewListener,
    launcher: ActivityResultLauncher<Intent>,
    private val callback: TWXCallback
) : TWXCellStyleCollectionAdapter(tag, project, context, listener, twxWebViewListener, launcher) {

    /**
     * A null query is searched as the empty string. Hit ids with no item row are dropped. The
     * collection is looked up by targetCollectionId first, then collectionId, and is null when
     * both are null or not found.
     */
    fun search(style: TWXCollectionStyle?, cellStyle: TWXIStyle?, query: String?) {
        load(style, cellStyle) { database ->
            TWXSQLiteHelper.search(TWXDatabaseHelper.getSearchDBPath(context, project.id), query ?: "")
                .mapNotNull { id -> database.itemDao()!!.getById(id) }
                .map { item -> item to (item.targetCollectionId ?: item.collectionId)?.let { database.collectionsDao()!!.getById(it) } }
        }
    }

    /**
     * Fires on every load, whatever the count, including zero hits.
     */
    override fun onLoaded(count: Int) {
        callback.callback()
    }
}
