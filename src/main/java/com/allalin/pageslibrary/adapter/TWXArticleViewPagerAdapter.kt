/*
 * Adapter for a ViewPager2 of article pages. Each position gets an empty full-size RelativeLayout
 * holder, and onBindViewHolder fills it with a newly built TWXPageCollectionView backed by its own
 * TWXArticleRecyclerPageAdapter. Built page views are kept in pagesViews by position, and that map
 * is how scale changes, page refreshes and resume, pause and reset calls reach the pages.
 * Lifecycle calls and view-holder lookups go only to the page at the pager's current item. Scale
 * and the recycled view pool are stored here and applied on every bind.
 */
package com.allalin.pageslibrary.adapter

import android.content.Context
import android.content.Intent
import android.util.SparseArray
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout

import androidx.activity.result.ActivityResultLauncher
import androidx.core.util.forEach
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

import com.allalin.pageslibrary.layoutManager.TWXFreeFlowLayoutManager
import com.allalin.pageslibrary.models.TWXPage
import com.allalin.pageslibrary.models.interfaces.IPageViewAdapter
import com.allalin.pageslibrary.models.interfaces.TWXCallbackAnalyticEvent
import com.allalin.pageslibrary.models.interfaces.TWXWebViewListener
import com.allalin.pageslibrary.viewholders.base.TWXBaseViewHolder
import com.allalin.pageslibrary.views.recyclerview.TWXPageCollectionView
import com.allalin.pageslibrary.views.viewpager.TWXArticlePageViewPager
import com.allalin.pageslibrary.views.viewpager.TWXViewPager

/**
 * pages may start as null, but getItemCount, onBindViewHolder and areTheSamePages force-unwrap it,
 * so a non-null list must be set before the pager asks for items.
 */
internal class TWXArticleViewPagerAdapter(
    private val context: Context,
    private val launcher: ActivityResultLauncher<Intent>,
    private var pages: List<TWXPage?>?,
    private val pager: TWXArticlePageViewPager,
    private val viewPager2Listener: TWXViewPager.OnViewPager2Listener?,
    private val listener: TWXArticleRecyclerPageAdapter.AdapterListener,
    private val analyticEventListener: TWXCallbackAnalyticEvent,
    private val twxWebViewListener: TWXWebViewListener,
    private val fileContentRepositoryName: String,
    private val fileFontRepositoryName: String,
    private val audioPlaysInBackground: Boolean
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), IPageViewAdapter {

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * Each bind puts a view here and overwrites any earlier view at that position; this class
     * never removes entries.
     */
    val pagesViews = SparseArray<TWXPageCollectionView>()
    /**
     * Kept so that pages bound later get the last scale set.
     */
    private var scale = 1.0
    private var pool: RecyclerView.RecycledViewPool? = null

    /**
     * Stores the scale for future binds and also pushes it to every page view already built.
     */
    fun setScale(scale: Double) {
        this.scale = scale
        this.pagesViews.forEach { _, value ->
            value.setScale(scale)
        }
    }

    fun setRecyclePool(recyclerViewPool: RecyclerView.RecycledViewPool?) {
        pool = recyclerViewPool
    }

    /**
     * The check compares references, so passing the same list instance does nothing even if its
     * contents changed. Otherwise, cached views whose position lies inside the new list refresh in
     * place, and notifyDataSetChanged then rebinds. The new list and its entries at those
     * positions must be non-null.
     */
    override fun refreshPages(pages: List<TWXPage?>?) {
        if (pages !== this.pages) {
            this.pages = pages
            this.pagesViews.forEach { position, page ->
                if (position >= 0 && position < pages!!.size) {
                    page.refreshPage(pages[position]!!)
                }
            }

            this.notifyDataSetChanged()
        }
    }

    /**
     * Only the page at the pager's current item is resumed, and pageViewer2 must be non-null.
     */
    override fun onResume() {
        this.pagesViews.forEach { position, page ->
            if (page.adapter is TWXArticleRecyclerPageAdapter && position == pager.pageViewer2!!.currentItem)
                (page.adapter as TWXArticleRecyclerPageAdapter).onResume()
        }
    }

    override fun onPause() {
        this.pagesViews.forEach { position, page ->
            if (page.adapter is TWXArticleRecyclerPageAdapter && position == pager.pageViewer2!!.currentItem)
                (page.adapter as TWXArticleRecyclerPageAdapter).onPause()
        }
    }

    override fun getItemViewHolder(id: String): TWXBaseViewHolder<*>? {
        return this.getItemViewHolder(id, pager.pageViewer2!!.currentItem)
    }

    /**
     * The current page is reset first and then starts playing, in that order.
     */
    override fun onReset(animated: Boolean, sender: Any?) {
        this.pagesViews.forEach { position, item ->
            if (item.adapter is TWXArticleRecyclerPageAdapter && position == pager.pageViewer2!!.currentItem) {
                (item.adapter as TWXArticleRecyclerPageAdapter).onReset(animated, this)
                (item.adapter as TWXArticleRecyclerPageAdapter).startPlaying()
            }
        }
    }

    /**
     * Pages are compared by size, then element by element with equals. For example, [a, b] against
     * [a, c] returns false at index 1. Both lists must be non-null.
     */
    override fun areTheSamePages(pages: List<TWXPage?>?): Boolean {
        if (pages!!.size != this.pages!!.size) return false
        for (i in 0 until pages.size) {
            if (this.pages!![i]!! != pages[i]) return false
        }
        return true
    }

    /**
     * Returns null if no view is cached at that position or if its adapter is not a
     * TWXArticleRecyclerPageAdapter.
     */
    fun getItemViewHolder(item: String?, currentPosition: Int): TWXBaseViewHolder<*>? {
        return this.pagesViews.get(currentPosition)?.let { page ->
            if (page.adapter is TWXArticleRecyclerPageAdapter) {
                (page.adapter as TWXArticleRecyclerPageAdapter).getItemViewHolder(item)
            } else null
        }
    }

    /**
     * Only positions bound so far have a view in pagesViews.
     */
    fun getView(position: Int): TWXPageCollectionView {
        return this.pagesViews.get(position)
    }

    /**
     * Every holder is an empty, parent-sized container, and viewType is not used. The page content
     * is attached later in onBindViewHolder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val relativeLayout =
            RelativeLayout(context).apply {
                layoutParams = RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.MATCH_PARENT,
                    RecyclerView.LayoutParams.MATCH_PARENT
                )
            }
        return ViewHolder(relativeLayout)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Vertical pagers use the supplied listener; otherwise the page toggles this pager itself
        val viewPager2Listener: TWXViewPager.OnViewPager2Listener =
            if (pager.orientation == ViewPager2.ORIENTATION_VERTICAL)
                // In vertical orientation, the supplied listener must be non-null or this cast
                // throws.
                this.viewPager2Listener as TWXViewPager.OnViewPager2Listener
            else object : TWXViewPager.OnViewPager2Listener {
                override fun onViewPager2Disable(isViewPager2Disable: Boolean) {
                    if (isViewPager2Disable) pager.disable()
                    else pager.enable()
                }
            }
        val page = pages!![position]
        // A new page view and a new page adapter are built on every bind; nothing is reused from
        // the holder.
        val pageView = TWXPageCollectionView(context, null, viewPager2Listener)
        pageView.setOnClickListener(pager.onClickListener)
        pageView.setAdapter(TWXArticleRecyclerPageAdapter(
            context,
            launcher,
            page!!,
            listener,
            position,
            analyticEventListener,
            twxWebViewListener,
            viewPager2Listener,
            fileContentRepositoryName,
            fileFontRepositoryName,
            audioPlaysInBackground
        ))
        // Every page shares the pool given to setRecyclePool, or null if it was never set.
        pageView.setRecycledViewPool(pool)

        // Long pages scroll vertically inside the page.
        if (page.isLongPage) {
            pageView.setScrollDirection(TWXFreeFlowLayoutManager.SCROLL_VERTICAL)
        } else {
            pageView.setScrollDirection(TWXFreeFlowLayoutManager.SCROLL_NONE)
        }
        pageView.setScale(scale)
        // The view is registered before it is attached, so scale and lifecycle calls can reach it
        // at once.
        this.pagesViews.put(position, pageView)
        pageView.layoutParams =
            RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.MATCH_PARENT
            )
        (holder.itemView as ViewGroup).removeAllViews()
        (holder.itemView as ViewGroup).addView(pageView)
    }

    /**
     * Throws if pages is null.
     */
    override fun getItemCount(): Int {
        return pages!!.size
    }
}
