/*
 * Wraps the base class's ViewPager2 for article pages and passes scale, view pool, page refresh,
 * scrolling to the top or bottom, and lifecycle calls on to its adapter, which is either cast to
 * TWXArticleViewPagerAdapter or checked as IPageViewAdapter. It keeps its own page index, myPage,
 * which showPage sets, showNextPage and showPreviousPage step, and onNewPage overwrites when the
 * base class reports a selected page. isPageVisible reads that index, while getCurrentPage reads
 * the pager's currentItem. Most methods need pageViewer2 and its adapter to be set, because they
 * use !! or unchecked casts.
 */
package com.allalin.pageslibrary.views.viewpager

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.RelativeLayout
import androidx.recyclerview.widget.RecyclerView
import com.allalin.pageslibrary.adapter.TWXArticleRecyclerPageAdapter
import com.allalin.pageslibrary.adapter.TWXArticleViewPagerAdapter
import com.allalin.pageslibrary.models.TWXPage
import com.allalin.pageslibrary.models.interfaces.IPageViewAdapter
import com.allalin.pageslibrary.models.interfaces.IPageViewHolder
import com.allalin.pageslibrary.viewholders.base.TWXBaseViewHolder

/**
 * Hold the article view
 *
 */
class TWXArticlePageViewPager constructor(context: Context, orientation: Int = TWXViewPager.ORIENTATION_VERTICAL) : TWXViewPager(context, orientation), IPageViewHolder {

    private val me = this
    private val gestureDetector: GestureDetector = GestureDetector(context, GestureDetectorListener())
    /**
     * The page index that isPageVisible answers from. It changes before the pager moves and again
     * in onNewPage, so it can differ from currentItem for a short time.
     */
    private var myPage: Int = 0

    var onClickListener: View.OnClickListener? = null

    private inner class GestureDetectorListener : GestureDetector.SimpleOnGestureListener() {
        /**
         * On a single tap, onClickListener gets the inner ViewPager2 as the clicked view, and the
         * default SimpleOnGestureListener result is returned.
         */
        override fun onSingleTapUp(e: MotionEvent): Boolean {
            if (onClickListener != null) onClickListener!!.onClick(me.pageViewer2!!)
            return super.onSingleTapUp(e)
        }
    }

    override fun setScale(scale: Double) {
        val adapter = pageViewer2?.adapter
        // A null adapter makes the nullable cast yield null, so setScale is skipped. A non-null
        // adapter is always a RecyclerView.Adapter, so it is cast to TWXArticleViewPagerAdapter.
        if (adapter == null || adapter is RecyclerView.Adapter<*>) {
            (pageViewer2!!.adapter as TWXArticleViewPagerAdapter?)?.setScale(scale)
        }
    }

    override fun setLayoutParams(params: RelativeLayout.LayoutParams?) {
        pageViewer2!!.layoutParams = params
    }

    /**
     * The holder is looked up on the pager's current item, not on myPage.
     */
    override fun getItemViewHolder(id: String?): TWXBaseViewHolder<*>? = (pageViewer2?.adapter as TWXArticleViewPagerAdapter).getItemViewHolder(id, getCurrentPage())

    override fun onReset(animate: Boolean, sender: Any?) {
        // Showing currentItem again also sets myPage to it, before the adapter resets its own
        // pages.
        this.showPage(pageViewer2!!.currentItem, animate)
        if (pageViewer2?.adapter is IPageViewAdapter) {
            (this.pageViewer2!!.adapter as IPageViewAdapter).onReset(animate, this)
        }
    }

    override fun areTheSamePages(pages: MutableList<TWXPage>?): Boolean {
        return if (pageViewer2!!.adapter is IPageViewAdapter) {
            (pageViewer2?.adapter as IPageViewAdapter).areTheSamePages(pages)
        } else {
            false
        }
    }

    override fun setRecycledViewPool(pool: RecyclerView.RecycledViewPool?) {
        pageViewer2!!.adapter
        (pageViewer2?.adapter as TWXArticleViewPagerAdapter).setRecyclePool(pool)
    }

    override fun refreshPages(pages: MutableList<TWXPage>?) {
        pageViewer2!!.adapter
        (this.pageViewer2?.adapter as TWXArticleViewPagerAdapter).refreshPages(pages)
    }

    override fun showNextPage(animate: Boolean) {
        // myPage is stepped along with the requested item, so isPageVisible already reports the
        // target page while the move animates. On the last page neither moves.
        if (myPage < getPagesCount() - 1) myPage++
        setCurrentItem(pageViewer2!!.currentItem + 1, animate)
    }

    override fun showPreviousPage(animate: Boolean) {
        // Works like showNextPage: myPage stops at 0, but the pager is still asked for currentItem
        // - 1.
        if (myPage > 0) myPage--
        setCurrentItem(pageViewer2!!.currentItem - 1, animate)
    }

    override fun showPage(page: Int, animate: Boolean) {
        // Example: showPage(3, true) sets myPage to 3 at once, and onNewPage sets it again once
        // position 3 is selected.
        myPage = page
        setCurrentItem(page, animate)
    }

    override fun getPagesCount(): Int {
        pageViewer2!!.adapter
        // This is the adapter's itemCount, which is the upper bound that showNextPage uses for
        // myPage.
        return pageViewer2?.adapter!!.itemCount
    }

    override fun goToTopOfPage(animate: Boolean) {
        // Acts on the page view at the pager's currentItem, not on myPage.
        pageViewer2!!.adapter
        (this.pageViewer2?.adapter as TWXArticleViewPagerAdapter).getView(pageViewer2!!.currentItem).goToTopOfPage(animate)
    }

    override fun goToBottomOfPage(animate: Boolean) {
        pageViewer2!!.adapter
        (this.pageViewer2?.adapter as TWXArticleViewPagerAdapter).getView(pageViewer2!!.currentItem).goToBottomOfPage(animate)
    }

    override fun isPageVisible(pageVisible: Int): Boolean {
        return myPage == pageVisible
    }

    override fun getCurrentPage(): Int = pageViewer2!!.currentItem

    override fun onResume() {
        if (pageViewer2!!.adapter is IPageViewAdapter) {
            (pageViewer2?.adapter as IPageViewAdapter).onResume()
        }
    }

    override fun onPause() {
        if (pageViewer2!!.adapter is IPageViewAdapter) {
            (pageViewer2?.adapter as IPageViewAdapter).onPause()
        }
    }


    override fun onNewPage(newPage: Int) {
        // myPage is set before the check for a null adapter, so it follows the selection even when
        // there is no adapter.
        myPage = newPage
        if (pageViewer2!!.adapter == null) {
            return
        }
        // This is where we check which articlePageView to reset & which to resume
        val adapter = pageViewer2?.adapter as TWXArticleViewPagerAdapter
        // Page views are keyed by pager position. Only the view at newPage resumes, and every
        // other view is reset without animation. This runs once for each page change.
        for (i in 0 until adapter.pagesViews.size()) {
            val articlePageView = adapter.pagesViews.valueAt(i)
            val articlePosition = adapter.pagesViews.keyAt(i)

            // Positions with no page view or no inner adapter are neither resumed nor reset.
            if (articlePageView == null || articlePageView.adapter == null) {
                continue
            }

            if (articlePosition == newPage) {
                (articlePageView.adapter as TWXArticleRecyclerPageAdapter).onResume()
            } else {
                (articlePageView.adapter as TWXArticleRecyclerPageAdapter).onReset(false, this)
            }
        }
    }
}
