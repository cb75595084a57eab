/*
 * Holds a list of item maps and the content items read for them. reloadData must be called first.
 * It stores the list, builds a FragmentStateAdapter over it and jumps to the start item, then
 * reads the content items in a database task. Until that task returns, getContentItem and
 * currentContentItem give null. onNewPage tracks currentIndex, so each page change unloads the old
 * fragment and loads the new one.
 */
package com.allalin.articlelibrary.ui.detail

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.allalin.articlelibrary.data.room.RoomCallback
import com.allalin.articlelibrary.data.room.TWXDatabase
import com.allalin.articlelibrary.data.room.TWXDatabaseHelper
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXCollectionStyle
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.ui.detail.fragment.TWXDetailPage
import com.allalin.articlelibrary.ui.detail.fragment.TWXDetailPageArticle
import com.allalin.articlelibrary.ui.detail.fragment.TWXDetailPageWebviewer
import com.allalin.pageslibrary.views.viewpager.TWXViewPager

/**
 * Horizontal pager over the items of a collection, one TWXDetailPage fragment per item: InDesign
 * articles get a TWXDetailPageArticle, every other type a TWXDetailPageWebviewer. The page that
 * becomes current is loaded and the one left is unloaded.
 */
class TWXDetailViewPager(private val context: Context?) : TWXViewPager(context!!) {
    /**
     * Each map is one item, and only its "id" and "contentType" keys are read. reloadData replaces
     * the list whole, and the identity of the list tells a late database result from a current
     * one.
     */
    private var items: List<Map<String, String>> = emptyList()
    /**
     * Keyed by item id and filled asynchronously, so it is empty until the task of the latest
     * reloadData returns.
     */
    private var contentItems: Map<String, TWXContentItem> = emptyMap()
    private var fragmentManager: FragmentManager? = null
    /**
     * The item and page to open at. createFragment gives startPage only to the fragment of
     * startId, and goToItem moves both fields.
     */
    private var startId: String? = null
    private var startPage = 0
    /**
     * Stays -1 until reloadData sets it; getDetailPage(-1) finds no fragment.
     */
    private var currentIndex = -1
    private var pagingDefault = true

    val defaultPagingEnabled: Boolean
        get() = pagingDefault

    fun setDefaultPagingEnabled(enabled: Boolean) {
        pagingDefault = enabled
    }

    var adapter: RecyclerView.Adapter<*>?
        get() = pageViewer2?.adapter
        set(value) {
            pageViewer2?.adapter = value
        }

    val currentContentItem: TWXContentItem?
        get() = getContentItem(pageViewer2!!.currentItem)

    val currentDetailPage: TWXDetailPage?
        get() = getDetailPage(pageViewer2!!.currentItem)

    /**
     * Null when the index is outside items, the map has no id, or the item has not been read yet.
     * Example: with ids a, b, c and contentItems still empty, getContentItem(1) is null.
     */
    fun getContentItem(index: Int): TWXContentItem? = contentItems[items.getOrNull(index)?.get("id")]

    // FragmentStateAdapter tags its fragments "f" + item id, and the item id is the position.
    private fun getDetailPage(index: Int) = fragmentManager?.findFragmentByTag("f$index") as? TWXDetailPage

    /**
     * True only for a detail page whose position equals the pager's current item.
     */
    fun isFragmentVisible(fragment: Fragment): Boolean =
        fragment is TWXDetailPage && fragment.position == pageViewer2?.currentItem

    fun reloadData(fragmentManager: FragmentManager, lifecycle: Lifecycle, project: TWXProject, collection: TWXCollection,
                   style: TWXCollectionStyle, items: List<Map<String, String>>, startId: String?, page: Int) {
        this.fragmentManager = fragmentManager
        this.items = items
        this.startId = startId
        startPage = page
        // A new adapter on each call, capturing this call's items, project, collection and style.
        // startId and startPage are read from the fields when each fragment is created, so
        // goToItem affects pages created later.
        adapter = object : FragmentStateAdapter(fragmentManager, lifecycle) {
            override fun getItemCount() = items.size

            override fun createFragment(position: Int): Fragment {
                val id = items[position]["id"]
                // Example: with startId "b" and page 3, b's fragment opens at page 3 and every
                // other fragment at 0.
                val initialPage = if (id == this@TWXDetailViewPager.startId) startPage else 0
                // The neighbours are handed over so the page can preload them.
                val neighbours = listOfNotNull(items.getOrNull(position - 1)?.get("id"), items.getOrNull(position + 1)?.get("id"))
                return if (items[position]["contentType"] == "indesign-article") {
                    TWXDetailPageArticle.newInstance(position, project, collection, style, id, initialPage, ArrayList(neighbours))
                } else {
                    TWXDetailPageWebviewer.newInstance(position, project, collection, style, id, initialPage, ArrayList(neighbours))
                }
            }
        }
        // Positions the pager before the content items exist. If startId is not in the list,
        // goToItem returns false and the pager is not moved.
        goToItem(startId, page, false)
        // Recorded so that the first page change unloads this page.
        currentIndex = pageViewer2!!.currentItem

        // Items whose id has no row are left out of the map.
        TWXDatabaseHelper.executeTask(context, object : RoomCallback<Map<String, TWXContentItem>> {
            override fun executeQuery(database: TWXDatabase): Map<String, TWXContentItem> =
                items.mapNotNull { database.itemDao()!!.getById(it["id"]) }.associateBy { it.id }

            override fun onResult(result: Any?) {
                // A result for a list that a later reloadData has replaced is dropped, by
                // reference comparison.
                if (this@TWXDetailViewPager.items !== items) return
                @Suppress("UNCHECKED_CAST")
                contentItems = result as Map<String, TWXContentItem>
                // The page shown was reported before its item was read, so it is reported again
                newPageListener?.onNewPage(pageViewer2!!.currentItem, -1, false)
            }
        })
    }

    /**
     * Shows the item with the given id at the given page; false when the item is not in the pager.
     */
    fun goToItem(id: String?, page: Int, smooth: Boolean): Boolean {
        // A null id matches the first map that has no "id" key.
        val index = items.indexOfFirst { it["id"] == id }
        if (index < 0) return false
        startId = id
        startPage = page
        setCurrentItem(index, smooth)
        (getDetailPage(index) as? TWXDetailPageArticle)?.scrollToPage(page)
        return true
    }

    override fun onNewPage(newPage: Int) {
        // Repeat reports of the same page are ignored. Example: going from 2 to 3, page 2 gets
        // onUnload and then page 3 gets onLoad; fragments not yet created are skipped.
        if (newPage == currentIndex) return
        getDetailPage(currentIndex)?.onUnload()
        currentIndex = newPage
        getDetailPage(newPage)?.onLoad()
    }
}
