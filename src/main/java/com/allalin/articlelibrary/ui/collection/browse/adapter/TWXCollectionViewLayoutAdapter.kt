/*
 * Loads a collection's content items and custom fonts from the Room database and lays the items
 * out in a free-flow grid through a browse calculator. updateCollectionAndStyle stores the
 * collection and style, then hands this adapter to TWXDatabaseHelper.executeTask as a
 * RoomExecutor. execute reads fonts and items, adds collections resolved from weblink items, and
 * passes the items to processContentItems. preparingContentItemsAreDone, an override of the base
 * adapter, configures the calculator and reports the new size to the listener. updateContentItem
 * runs two separate database tasks, whose onResult callbacks refresh the affected rows, and
 * several steps force-unwrap the collection and style, so both must be set first.
 */
package com.allalin.articlelibrary.ui.collection.browse.adapter

import android.content.Context
import android.content.Intent
import androidx.activity.result.ActivityResultLauncher
import com.allalin.articlelibrary.data.room.RoomCallback
import com.allalin.articlelibrary.data.room.RoomExecutor
import com.allalin.articlelibrary.data.room.TWXDatabase
import com.allalin.articlelibrary.data.room.TWXDatabaseHelper
import com.allalin.articlelibrary.data.room.interfaces.TWXIStyle
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXCollectionStyle
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXCustomFont
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.data.room.models.relation.TWXContentItemWithRelation
import com.allalin.articlelibrary.kits.TWXPixelKit
import com.allalin.articlelibrary.ui.TWXUrlNavigator
import com.allalin.articlelibrary.ui.collection.base.adapter.TWXBaseCollectionAdapter
import com.allalin.articlelibrary.ui.collection.browse.calculator.TWXNewBrowseCalculator
import com.allalin.pageslibrary.layoutManager.TWXFreeFlowLayoutManager
import com.allalin.pageslibrary.models.interfaces.TWXWebViewListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * tag, project, context and listener are force-unwrapped, so passing null for any of them throws
 * NullPointerException at construction.
 */
class TWXCollectionViewLayoutAdapter(tag: String?, project: TWXProject?, context: Context?, listener: TWXBaseCollectionAdapter.CollectionAdapterListener?, twxWebViewListener: TWXWebViewListener, launcher: ActivityResultLauncher<Intent>)
    :TWXBaseCollectionAdapter(tag!!, project!!, context!!, listener!!, twxWebViewListener, launcher),
    RoomExecutor {
    /**
     * Supplies the column count and vertical spacing, and must be non-null whenever
     * preparingContentItemsAreDone receives items.
     */
    private var style: TWXCollectionStyle? = null

    /**
     * Created on the first call to preparingContentItemsAreDone and reused on later calls.
     */
    private var calculator: TWXNewBrowseCalculator? = null

    /**
     * Only the first item style counts; a null or empty list yields null.
     */
    override fun getStyle(relation: TWXContentItemWithRelation): TWXIStyle? {
        val itemStyles = relation.itemStyle
        if (itemStyles != null && itemStyles.isNotEmpty()) return itemStyles[0]
        return null
    }

    /**
     * Both fields and the project's token are overwritten even with null, but the database load is
     * scheduled only when both collection and style are present.
     */
    fun updateCollectionAndStyle(collection: TWXCollection?, style: TWXCollectionStyle?, entitlementToken: String?) {
        this.collection = collection
        this.style = style
        project.entitlementToken = entitlementToken
        if (collection != null && style != null) TWXDatabaseHelper.executeTask(context, this)
    }

    /**
     * Without a loaded collection nothing happens, because both tasks read this adapter's
     * collection id.
     */
    fun updateContentItem(item: TWXContentItem) {
        if (collection != null) {
            updateCurrentItem(item)
            updateItemsWithSameCollectionId(item)
        }
    }

    private fun updateCurrentItem(item: TWXContentItem) {
        TWXDatabaseHelper.executeTask(context, object : RoomCallback<TWXContentItemWithRelation> {
            // Written in executeQuery and read in onResult, it stays 0 when no row matches.
            private var position = 0
            override fun executeQuery(database: TWXDatabase): TWXContentItemWithRelation? {
                // When the item targets a known collection, that collection's offline state is
                // updated before the row search.
                val collection = database.collectionsDao()?.getById(item.targetCollectionId)
                if (collection != null) updateCollectionIsOffline(item, collection)
                val items = database.browseDao()!!.getItems(this@TWXCollectionViewLayoutAdapter.collection!!.id)!!
                for (i in items.indices) {
                    // Ids are compared ignoring case, and the first match wins; an item "AB" found
                    // as "ab" at index 2 sets position to 2.
                    if (items[i]!!.item!!.id.equals(item.id, ignoreCase = true)) {
                        position = i
                        return items[i]!!
                    }
                }
                return null
            }

            // A null result means the item is not in this collection, so no row is refreshed.
            override fun onResult(result: Any?) { if (result != null) notifyItemChanged(position) }
        })
    }

    private fun updateItemsWithSameCollectionId(item: TWXContentItem) {
        TWXDatabaseHelper.executeTask(context, object : RoomCallback<List<TWXContentItem>?> {
            private var collection: TWXCollection? = null
            private var contentItemsWithRelation: List<TWXContentItemWithRelation?>? = null
            override fun executeQuery(database: TWXDatabase): List<TWXContentItem>? {
                collection = database.collectionsDao()?.getById(item.targetCollectionId)
                contentItemsWithRelation = database.browseDao()!!.getItems(this@TWXCollectionViewLayoutAdapter.collection!!.id)
                // A target collection id takes precedence, a weblink's collection is resolved
                // through TWXUrlNavigator, and any other item returns null, so nothing is
                // refreshed.
                if (item.targetCollectionId != null) {
                    return getContentItemsWithCollection(item.targetCollectionId!!)
                } else if (item.contentType == "weblink") {
                    collection = TWXUrlNavigator.getCollectionInWeblink(item, database)
                    return if (collection != null) getContentItemsWithCollection(collection!!.id) else null
                }
                return null
            }

            override fun onResult(result: Any?) {
                // Use the result only if every element is a content item
                val list = result as? List<*>
                val filtered = list?.filterIsInstance<TWXContentItem>()
                // With three elements of which two are content items, the sizes differ and the
                // whole result is dropped.
                val resultList: List<TWXContentItem>? = if (filtered?.size == list?.size) filtered else null
                if (contentItemsWithRelation != null && resultList != null && resultList.isNotEmpty()) {
                    for (i in contentItemsWithRelation!!.indices) {
                        // Each row whose item id appears in the result is updated and refreshed at
                        // its own index i.
                        val contentItem = resultList.firstOrNull { it.id == contentItemsWithRelation!![i]!!.item?.id }
                        if (contentItem != null) {
                            if (collection != null) updateCollectionIsOffline(contentItemsWithRelation!![i]?.item!!, collection!!)
                            // The row refresh is posted to the Main dispatcher.
                            CoroutineScope(Dispatchers.Main).launch { notifyItemChanged(i) }
                        }
                    }
                }
            }
        })
    }

    override fun preparingContentItemsAreDone(contentItems: List<TWXContentItemWithRelation>) {
        if (calculator == null) calculator = TWXNewBrowseCalculator(context)
        if (contentItems.isNotEmpty()) {
            calculator!!.setNumberOfColumns(style!!.numberOfColumns)
            calculator!!.setSpacing(TWXPixelKit.scaledPixel(style!!.spacingVertical.toFloat(), context))
            calculator!!.setManager(recyclerView!!.layoutManager as TWXFreeFlowLayoutManager?)
            setItems(contentItems)
            calculator!!.setItems(contentItems)
            // A false result from start asks the listener to reload the recycler view, and
            // otherwise the item count is reported; an empty list reports size 0.
            if (!calculator!!.start(contentItems.size)) listener.reloadRecyclerView()
            else listener.onNewSize(contentItems.size, true, tag)
        } else listener.onNewSize(0, true, tag)
    }

    /**
     * If no collection is set, contentItems keeps its previous value and is processed again.
     */
    override fun execute(database: TWXDatabase?) {
        // Lists are only kept when all of their elements have the expected type
        val fonts = database!!.fontsDao()!!.all as? List<*>
        val filteredFonts = fonts?.filterIsInstance<TWXCustomFont>()
        // One element that is not a TWXCustomFont discards all fonts.
        this.fonts = if (filteredFonts?.size != fonts?.size) null else filteredFonts
        val collection = this.collection
        if (collection != null) {
            val items = database.browseDao()!!.getItems(collection.id)
            val filteredItems = items?.filterIsInstance<TWXContentItemWithRelation>()
            contentItems = if (filteredItems?.size == items?.size) filteredItems else null
        }
        val contentItems = this.contentItems
        // Weblink collections are attached before processing, so processContentItems sees them.
        getCollectionInWeblinks(contentItems, database)
        processContentItems(contentItems)
    }

    private fun getCollectionInWeblinks(contentItemWithRelations: List<TWXContentItemWithRelation>?, database: TWXDatabase) {
        if (contentItemWithRelations != null && contentItemWithRelations.isNotEmpty()) {
            for (contentItemWithRelation in contentItemWithRelations) {
                if (contentItemWithRelation.item?.contentType == "weblink") {
                    val collection = TWXUrlNavigator.getCollectionInWeblink(contentItemWithRelation.item!!, database)
                    // The relation's collections list must be an ArrayList for the cast and add to
                    // succeed.
                    if (collection != null) (contentItemWithRelation.collections as ArrayList<TWXCollection>).add(collection)
                }
            }
        }
    }

    override fun allowWebContent(): Boolean { return true }
}
