/*
 * Hosts a scrollable's elements in a nested TWXPageCollectionView. Bind sets the element's scroll
 * direction and the parent's scale, then installs the parent adapter's child adapter for this
 * scrollable. Later lifecycle calls from the page adapter are forwarded to that nested view or to
 * its adapter.
 */
package com.allalin.pageslibrary.viewholders.scrollable

import android.content.Context
import com.allalin.pageslibrary.adapter.TWXArticleRecyclerPageAdapter
import com.allalin.pageslibrary.layoutManager.TWXFreeFlowLayoutManager
import com.allalin.pageslibrary.models.TWXScrollable
import com.allalin.pageslibrary.models.interfaces.TWXCallbackAnalyticEvent
import com.allalin.pageslibrary.viewholders.base.TWXBaseArticleViewHolder
import com.allalin.pageslibrary.views.recyclerview.TWXPageCollectionView
import com.allalin.pageslibrary.views.viewpager.TWXViewPager

/**
 * A scrolling area of a page: a page view of its own over the scrollable's elements.
 */
class TWXScrollableHolder(
    context: Context,
    onAnalyticEventListener: TWXCallbackAnalyticEvent,
    onViewPager2Listener: TWXViewPager.OnViewPager2Listener
) : TWXBaseArticleViewHolder<TWXPageCollectionView, TWXScrollable>(
    context, TWXPageCollectionView(context, onAnalyticEventListener, onViewPager2Listener, TWXFreeFlowLayoutManager.SCROLL_VERTICAL)
) {
    /**
     * Set on bind; id reads it with !!, so id throws before the first bind.
     */
    private var scrollable: TWXScrollable? = null

    override val id: String
        get() = scrollable!!.id

    /**
     * Read from the view on each call. It is null until an adapter of this type is set, and then
     * the start and rescale calls are skipped.
     */
    private val contentAdapter: TWXArticleRecyclerPageAdapter?
        get() = baseView.adapter as? TWXArticleRecyclerPageAdapter

    override fun onBind(element: TWXScrollable?, adapter: TWXArticleRecyclerPageAdapter?, showDebugInfo: Boolean) {
        super.onBind(element, adapter, showDebugInfo)
        scrollable = element
        // The view was built with SCROLL_VERTICAL; the element's own direction replaces it on
        // every bind.
        baseView.setScrollDirection(element!!.scrollDirection)
        baseView.setScale(adapter!!.scale)
        baseView.setAdapter(adapter.childAdapter(element))
    }

    override fun onBackgroundIsLoaded() {
        contentAdapter?.startPlaying()
    }

    override fun onPause() = baseView.onPause()

    override fun onResume() = baseView.onResume()

    override fun onReset(animated: Boolean, sender: Any?) {
        // Passes this holder as the sender of the reset.
        baseView.onReset(animated, this)
    }

    override fun onStartRescale() {
        contentAdapter?.onStartRescale()
    }

    override fun onEndRescale() {
        contentAdapter?.onEndRescale()
    }
}
