/*
 * A RecyclerView that lays out one page's elements through a free-flow layout manager and decides,
 * gesture by gesture, whether it or the surrounding ViewPager2 gets the touch. Both touch hooks
 * record where the finger went down and classify later moves with TWXViewHelper against a slop.
 * When the content can still scroll the way the finger drags, they ask ancestors not to intercept,
 * tell the pager listener to disable paging, and set a per-gesture flag that lift or cancel
 * clears. An optional ScaleGestureDetector rescales the manager within minScale and maxScale.
 * setAdapter and refreshPage keep the manager's layoutData in step with the adapter's elements.
 */
package com.allalin.pageslibrary.views.recyclerview

import android.app.ActivityManager
import android.content.Context
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.RelativeLayout
import androidx.recyclerview.widget.RecyclerView
import com.allalin.pageslibrary.R
import com.allalin.pageslibrary.adapter.TWXArticleRecyclerPageAdapter
import com.allalin.pageslibrary.helper.TWXViewHelper
import com.allalin.pageslibrary.layoutManager.TWXFreeFlowLayoutManager
import com.allalin.pageslibrary.models.TWXPage
import com.allalin.pageslibrary.models.interfaces.IPageViewHolder
import com.allalin.pageslibrary.models.interfaces.TWXCallbackAnalyticEvent
import com.allalin.pageslibrary.viewholders.base.TWXBaseViewHolder
import com.allalin.pageslibrary.viewholders.scrollable.TWXScrollableHolder
import com.allalin.pageslibrary.views.movie.TWXMoviePlayer
import com.allalin.pageslibrary.views.viewpager.TWXViewPager
import kotlin.math.abs

/**
 * The primary constructor leaves analyticEventListener null, so the scrollable-content event is
 * only reported through the secondary constructor; scrollDirection defaults to SCROLL_VERTICAL.
 */
class TWXPageCollectionView(context: Context,
                            attrs: AttributeSet? = null,
                            private val onViewPager2Listener: TWXViewPager.OnViewPager2Listener,
                            private val scrollDirection: Int = SCROLL_VERTICAL) :
        RecyclerView(context, attrs), IPageViewHolder {

    private var clickListener: OnClickListener? = null
    private val manager = TWXFreeFlowLayoutManager(scrollDirection, context)
    private var scaleDetector: ScaleGestureDetector? = null
    private var onDoubleTapListener: OnDoubleTapListener? = null
    /**
     * Set once a disallow request has been sent for the current gesture, so later moves don't
     * repeat it; both flags are cleared on lift or cancel.
     */
    private var horizontalRequestCalled: Boolean = false
    private var verticalRequestCalled: Boolean = false
    /**
     * With both bounds at 1.0 a pinch never rescales: at scale 1.0 a change of 0.1 fails 1.0 >
     * 1.1, so the bounds must be widened first.
     */
    var maxScale: Double = 1.0
    var minScale: Double = 1.0
    /**
     * When true, lifting the finger snaps the vertical offset to a page boundary instead of
     * leaving it where the drag stopped.
     */
    var isPagingEnabled: Boolean = false
    /**
     * When false, interception is refused and move events only toggle the pager and feed the
     * gesture detector.
     */
    private var touchEnabled = true
    private var startScrollX = 0f
    private var startScrollY = 0f
    /**
     * Reading reports whether a detector exists; setting true builds a new detector each time, and
     * setting false drops it so pinches stop rescaling.
     */
    var isScalable: Boolean
        get() = scaleDetector != null
        set(scalable) {
            if (scalable) {
                scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.OnScaleGestureListener {
                    override fun onScale(detector: ScaleGestureDetector): Boolean {
                        adapter?.onStartRescale()
                        // Because onScale returns false, the detector keeps measuring from its
                        // last handled baseline, so scaleFactor accumulates over the pinch and the
                        // difference from the previous value gives the step: 1.02 then 1.05 yields
                        // 0.03.
                        val pinchChange = detector.scaleFactor - lastScaleFactor
                        // The && pairs bind before ||, so growth is applied only if the result
                        // stays strictly below maxScale and shrinking only if it stays strictly
                        // above minScale; at scale 1.4 with max 1.5, a change of 0.05 applies and
                        // 0.15 is dropped.
                        if (pinchChange > 0 && maxScale > manager.scale + pinchChange || pinchChange < 0 && minScale < manager.scale + pinchChange)
                            manager.rescale(pinchChange)
                        lastScaleFactor = detector.scaleFactor.toDouble()
                        return false
                    }

                    override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
                        // Seeds the previous factor so the first onScale difference starts from
                        // the gesture's opening factor rather than from an older pinch.
                        lastScaleFactor = detector.scaleFactor.toDouble()
                        isScaleBusy = true
                        return true
                    }

                    override fun onScaleEnd(detector: ScaleGestureDetector) {
                        isScaleBusy = false
                        adapter?.onEndRescale()
                    }
                })
            } else {
                scaleDetector = null
            }
        }
    /**
     * Kept apart from RecyclerView's own adapter so adapter-specific calls need no cast;
     * setAdapter fills it and clearAdapter nulls it.
     */
    private var adapter: TWXArticleRecyclerPageAdapter? = null
    /**
     * Every event reaching onTouchEvent passes through this detector, which routes taps and double
     * taps to PageCollectionListener.
     */
    private val gestureDetector = GestureDetector(context, PageCollectionListener())
    private var isScaleBusy = false
    private var lastScaleFactor: Double = 0.0
    private var analyticEventListener: TWXCallbackAnalyticEvent? = null

    val scale: Double
        get() = manager.scale

    override fun setScale(scale: Double) {
        manager.scale = scale
    }


    fun getOnClickListener(): OnClickListener? {
        return clickListener
    }

    override fun setOnClickListener(l: OnClickListener?) {
        clickListener = l
    }

    fun enable() {
        touchEnabled = true
    }

    /**
     * Delegates to the primary constructor with no attributes, then stores the listener used for
     * the one-time analytics event.
     */
    constructor(context: Context, onAnalyticEventListener: TWXCallbackAnalyticEvent, onViewPager2Listener: TWXViewPager.OnViewPager2Listener, scrollDirection: Int) : this(context, null, onViewPager2Listener, scrollDirection) {
        analyticEventListener = onAnalyticEventListener
    }


    /**
     * Set by a double tap so that the lift ending that gesture leaves the pager disabled; cleared
     * on every lift or cancel.
     */
    private var doubleTapRequestCalled = false
    /**
     * Keeps the scrollable-content analytics event to one report per view instance.
     */
    private var isScrollableEventSent: Boolean = false

    /**
     * Runs after all property initializers above, so the manager already exists when it is
     * installed as the layout manager.
     */
    init {
        layoutManager = manager
        setScrollDirection(scrollDirection)
    }

    fun setScrollDirection(scrollDirection: Int) {
        manager.scrollDirection = scrollDirection
    }

    /**
     * Returns the concrete manager type so callers reach its free-flow members without casting.
     */
    override fun getLayoutManager(): TWXFreeFlowLayoutManager {
        return manager
    }

    fun setOnDoubleTapListener(onDoubleTapListener: OnDoubleTapListener?) {
        this.onDoubleTapListener = onDoubleTapListener
    }

    /**
     * Low-RAM devices always get the fixed low-memory render space; otherwise a TWXPage media
     * holder sets it to that page's width at the current scale, and any other holder falls back to
     * the same fixed dimension.
     */
    fun setAdapter(adapter: TWXArticleRecyclerPageAdapter?) {
        super.setAdapter(adapter)
        this.adapter = adapter

        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        if (activityManager.isLowRamDevice) {
            manager.setExtraRenderSpace(resources.getDimensionPixelSize(R.dimen.render_space_low_memory))
        } else {
            if (adapter != null && adapter.mediaHolder is TWXPage) {
                manager.setExtraRenderSpace(adapter.mediaHolder!!.getWidth(manager.scale))
            } else {
                manager.setExtraRenderSpace(resources.getDimensionPixelSize(R.dimen.render_space_low_memory))
            }
        }

        // Copies the elements into a new list so later changes to the adapter's list don't alter
        // the manager's data; null elements leave layoutData as it was.
        adapter?.elements?.let {
            manager.layoutData = ArrayList(it)
        }
    }

    fun setInitialOffset(dx: Int, dy: Int) {
        manager.setInitialOffset(dx, dy)
    }

    /**
     * The field is nulled before detaching so adapter-dependent methods become no-ops, and the
     * manager gets an empty list rather than keeping stale elements.
     */
    fun clearAdapter() {
        adapter = null
        super.setAdapter(null)
        manager.layoutData = ArrayList()
    }

    override fun onInterceptTouchEvent(e: MotionEvent): Boolean {
        // Returning false here leaves every touch to the children when touch is off or the
        // direction is NONE_SCROLL.
        if (!touchEnabled || manager.scrollDirection == NONE_SCROLL)
            return false
        when (e.action) {
            MotionEvent.ACTION_DOWN -> {
                startScrollX = e.x
                startScrollY = e.y
                return super.onInterceptTouchEvent(e)
            }
            // Each gesture end re-enables the pager and clears the request flags before
            // RecyclerView sees the event.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                onViewPager2Listener.onViewPager2Disable(false)

                verticalRequestCalled = false
                horizontalRequestCalled = false
                return super.onInterceptTouchEvent(e)
            }
        }
        // Positive differences mean the finger moved up or left since the down event.
        val diffY = startScrollY - e.y
        val diffX = startScrollX - e.x

        val interceptTouchEvent = super.onInterceptTouchEvent(e)
        val isHorizontalScroll = TWXViewHelper.isScrollingHorizontally(resources.displayMetrics.density, startScrollY, startScrollX, e, TOUCH_SLOP_SCROLL)
        val isVerticalScroll = TWXViewHelper.isScrollingVertically(resources.displayMetrics.density, startScrollY, startScrollX, e, TOUCH_SLOP_SCROLL)

        // When the helpers return null for both axes, the result is whatever RecyclerView's own
        // interception decided.
        if (isHorizontalScroll != null || isVerticalScroll != null) {
            when (manager.scrollDirection) {
                SCROLL_VERTICAL -> {
                    // A disallow request is made only if content remains in the drag direction: a
                    // downward drag (diffY < 0) needs the view not at its vertical start, an
                    // upward drag not at its end.
                    if (isVerticalScroll == true && !verticalRequestCalled &&
                            (diffY < 0 && !manager.isVerticalBegin || (diffY > 0 && !manager.isVerticalEnd))) {
                        TWXViewHelper.requestDisallowVerticalViews(this, true)
                        verticalRequestCalled = true
                    }

                    // With scaling on, interception also requires the scale detector to report the
                    // event handled.
                    return if (scaleDetector != null) {
                        scaleDetector?.onTouchEvent(e)!! && isVerticalScroll == true
                    } else isVerticalScroll == true
                }
                SCROLL_HORIZONTAL -> {
                    if (isHorizontalScroll == true && !horizontalRequestCalled &&
                            (diffX < 0 && !manager.isHorizontalBegin || (diffX > 0 && !manager.isHorizontalEnd))) {
                        // Unlike the vertical branch, a horizontal lock also disables the pager
                        // before blocking ancestors.
                        onViewPager2Listener.onViewPager2Disable(true)
                        TWXViewHelper.requestDisallowHorizontalViews(this, true)
                        horizontalRequestCalled = true
                    }
                    return if (scaleDetector != null) {
                        scaleDetector?.onTouchEvent(e)!! && isHorizontalScroll == true
                    } else isHorizontalScroll == true
                }
                SCROLL_CORNERED -> {
                    if (isHorizontalScroll == true && !horizontalRequestCalled &&
                            (diffX < 0 && !manager.isHorizontalBegin || (diffX > 0 && !manager.isHorizontalEnd))) {
                        TWXViewHelper.requestDisallowHorizontalViews(this, true)
                        horizontalRequestCalled = true
                    }
                    if (isVerticalScroll == true && !verticalRequestCalled &&
                            (diffY < 0 && !manager.isVerticalBegin || (diffY > 0 && !manager.isVerticalEnd))) {
                        TWXViewHelper.requestDisallowVerticalViews(this, true)
                        verticalRequestCalled = true
                    }
                    // With scaling on, the cornered mode intercepts only on vertical movement,
                    // even though horizontal locks were requested above.
                    return if (scaleDetector != null) {
                        scaleDetector?.onTouchEvent(e)!! && isVerticalScroll == true
                    } else {
                        isVerticalScroll == true || isHorizontalScroll == true
                    }
                }
            }
        }
        return interceptTouchEvent
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // A horizontal move re-enables the pager so it can take the swipe; any other move keeps it
        // disabled, and RecyclerView's scrolling is skipped.
        if ((touchEnabled == false || manager.scrollDirection == NONE_SCROLL) && event.action == MotionEvent.ACTION_MOVE) {
            if (TWXViewHelper.isScrollingHorizontally(resources.displayMetrics.density, startScrollY, startScrollX, event, TOUCH_SLOP_SCROLL) == true) {
                onViewPager2Listener.onViewPager2Disable(false)
            } else {
                onViewPager2Listener.onViewPager2Disable(true)
            }
            return gestureDetector.onTouchEvent(event)
        }

        if (isScrollableEventSent == false && manager.scrollDirection != NONE_SCROLL) {
            analyticEventListener?.callback("view-scrollable-content", null)
            isScrollableEventSent = true
        }
        // A second finger landing disables the pager for the rest of the gesture.
        if (event.actionMasked == MotionEvent.ACTION_POINTER_DOWN) {
            onViewPager2Listener.onViewPager2Disable(true)
        }
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                startScrollX = event.x
                startScrollY = event.y
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // The pager is re-enabled on lift only if no horizontal block and no double tap
                // happened during the gesture. Otherwise it stays disabled until a later gesture
                // ends. The flags are cleared either way, so each gesture starts afresh.
                if (event.action == MotionEvent.ACTION_UP && !horizontalRequestCalled && !doubleTapRequestCalled) {
                    onViewPager2Listener.onViewPager2Disable(false)
                }
                horizontalRequestCalled = false
                verticalRequestCalled = false
                doubleTapRequestCalled = false
                if (isPagingEnabled) {
                    // Snap the vertical offset to a page boundary, depending on
                    // how far the user has dragged compared to a quarter of the height.
                    val deltaY = startScrollY - event.y
                    // The remainder of the first item's top within one view height locates the
                    // boundary: height 1000 and top -2300 give yMovement -300.
                    val yMovement = -abs(manager.firstHeightItemTop % height)
                    // Continuing that trace with a 250 px quarter: dragging up 400 scrolls 700 to
                    // the next boundary, dragging down 100 also scrolls 700, and a longer downward
                    // drag or a short upward one scrolls -300.
                    val currentOffsetY: Int = when {
                        deltaY > 0 && abs(deltaY) > height / 4 -> height + yMovement
                        deltaY < 0 && abs(deltaY) < height / 4 -> height + yMovement
                        else -> yMovement
                    }
                    // This three-argument overload is RecyclerView's, not the two-argument one
                    // that is overridden below to do nothing.
                    smoothScrollBy(
                            manager.firstWidthItemLeft,
                            currentOffsetY, AccelerateDecelerateInterpolator())
                    // Returns early, so on a paged lift RecyclerView's own handling and the scale
                    // detector never see the event.
                    return gestureDetector.onTouchEvent(event)
                }
            }

            else -> {
                // Horizontal detection here uses a slop of 5 rather than TOUCH_SLOP_SCROLL, and
                // the branches below treat a null result as horizontal.
                val isHorizontalScroll = TWXViewHelper.isScrollingHorizontally(resources.displayMetrics.density, startScrollY, startScrollX, event, 5)
                val isVerticalScroll = TWXViewHelper.isScrollingVertically(resources.displayMetrics.density, startScrollY, startScrollX, event, TOUCH_SLOP_SCROLL)
                when (manager.scrollDirection) {
                    SCROLL_VERTICAL -> {
                        if (isVerticalScroll == true && !verticalRequestCalled) {
                            val diffY = startScrollY - event.y

                            if ((diffY < 0 && !manager.isVerticalBegin || (diffY > 0 && !manager.isVerticalEnd))) {
                                TWXViewHelper.requestDisallowVerticalViews(this, true)
                                verticalRequestCalled = true
                            }
                            // The pager is disabled on any detected vertical move, even when the
                            // content is at an edge and no disallow request was sent.
                            onViewPager2Listener.onViewPager2Disable(true)
                        }
                    }
                    SCROLL_HORIZONTAL -> {
                        if ((isHorizontalScroll == null || isHorizontalScroll == true) && !horizontalRequestCalled) {
                            val diffX = startScrollX - event.x
                            if ((diffX < 0 && !manager.isHorizontalBegin || (diffX > 0 && !manager.isHorizontalEnd))) {
                                TWXViewHelper.requestDisallowHorizontalViews(this, true)
                                horizontalRequestCalled = true
                            }
                            onViewPager2Listener.onViewPager2Disable(true)
                        }
                    }
                    SCROLL_CORNERED -> {
                        if ((isHorizontalScroll == null || isHorizontalScroll == true) && !horizontalRequestCalled) {
                            val diffX = startScrollX - event.x
                            if ((diffX < 0 && !manager.isHorizontalBegin || (diffX > 0 && !manager.isHorizontalEnd))) {
                                TWXViewHelper.requestDisallowHorizontalViews(this, true)
                                horizontalRequestCalled = true
                            }
                        }
                        if (isVerticalScroll == true && !verticalRequestCalled) {
                            val diffY = startScrollY - event.y
                            if (diffY < 0 && !manager.isVerticalBegin || (diffY > 0 && !manager.isVerticalEnd)) {
                                TWXViewHelper.requestDisallowVerticalViews(this, true)
                                verticalRequestCalled = true
                            }
                        }
                    }
                }
            }
        }
        // Because onDown returns true, the detector claims each down event, so the down never
        // reaches RecyclerView or the scale detector; the scale detector runs only when
        // RecyclerView reports an event handled.
        if (scaleDetector != null) {
            return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event) && scaleDetector?.onTouchEvent(event)!!
        }
        return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event)
    }

    /**
     * Accepts RelativeLayout parameters and forwards them unchanged to RecyclerView's
     * implementation.
     */
    override fun setLayoutParams(params: RelativeLayout.LayoutParams?) {
        super<RecyclerView>.setLayoutParams(params)
    }

    /**
     * Throws a NullPointerException if no adapter is set or it has no holder for the id.
     */
    override fun getItemViewHolder(id: String?): TWXBaseViewHolder<*> {
        return adapter!!.getItemViewHolder(id)!!
    }

    override fun getCurrentPage(): Int {
        return 0
    }

    override fun showPage(page: Int, animated: Boolean) {

    }

    override fun showNextPage(animated: Boolean) {

    }

    override fun showPreviousPage(animated: Boolean) {

    }

    /**
     * Scrolls back to the start first; a scrollable holder as sender gets only that scroll, while
     * any other sender also resets the manager and passes the reset to the adapter with this view
     * as sender.
     */
    override fun onReset(animated: Boolean, sender: Any?) {
        goToTopOfPage(animated)
        showPage(0, animated)
        if (sender !is TWXScrollableHolder) {
            manager.reset()
            adapter?.onReset(animated, this@TWXPageCollectionView)
        }
    }

    override fun areTheSamePages(pages: List<TWXPage>?): Boolean {
        return adapter?.areTheSamePages(pages) ?: false
    }

    /**
     * Only the first page is used; null or an empty list clears the layout data, and without an
     * adapter nothing changes.
     */
    override fun refreshPages(pages: List<TWXPage>?) {
        if (adapter != null) {
            if (pages?.isNotEmpty() == true) {
                refreshPage(pages[0])
            } else {
                manager.layoutData = ArrayList()
            }
        }
    }

    /**
     * Calls of this two-argument overload don't move the view; internal scrolling goes through
     * super or the interpolator overload.
     */
    override fun smoothScrollBy(dx: Int, dy: Int) {
        //NOOP
    }

    /**
     * Layout data is replaced before the adapter refreshes, so the manager already holds the new
     * elements when views rebind.
     */
    fun refreshPage(page: TWXPage) {
        if (adapter != null) {
            manager.layoutData = ArrayList(page.getElements())
            adapter!!.refreshPage(page)
        }
    }

    override fun isPageVisible(pageVisible: Int): Boolean {
        return true
    }

    override fun getPagesCount(): Int {
        return 1
    }

    /**
     * The first item's left and top are applied as a scroll delta, not an absolute position.
     */
    override fun goToTopOfPage(animate: Boolean) {
        val xMovement = manager.firstWidthItemLeft
        val yMovement = manager.firstHeightItemTop
        if (animate) {
            super.smoothScrollBy(xMovement, yMovement)
        } else {
            super.scrollBy(xMovement, yMovement)
        }
    }

    override fun goToBottomOfPage(animate: Boolean) {
        val xMovement = manager.lastWidthItemRight
        val yMovement = manager.lastHeightItemBottom
        if (animate) {
            super.smoothScrollBy(xMovement, yMovement)
        } else {
            super.scrollBy(xMovement, yMovement)
        }
    }

    override fun onResume() {
        adapter?.onResume()
    }

    override fun onPause() {
        adapter?.onPause()
    }

    inner class PageCollectionListener : GestureDetector.SimpleOnGestureListener() {

        /**
         * Only with a listener set does a double tap disable the pager and mark the gesture; the
         * event counts as handled either way.
         */
        override fun onDoubleTap(e: MotionEvent): Boolean {
            if (onDoubleTapListener != null) {
                onDoubleTapListener?.onDoubleTap()
                onViewPager2Listener.onViewPager2Disable(true)
                doubleTapRequestCalled = true
            }
            return true
        }

        override fun onDown(e: MotionEvent): Boolean {
            return true
        }

        /**
         * A click is suppressed while the movie player's shared flag is set, and the flag is
         * cleared after every single tap.
         */
        override fun onSingleTapUp(e: MotionEvent): Boolean {
            if (clickListener != null && !TWXMoviePlayer.isOnTouchEventLaunched) {
                clickListener!!.onClick(this@TWXPageCollectionView)
            }
            TWXMoviePlayer.isOnTouchEventLaunched = false
            return true
        }
    }

    /**
     * The direction constants are compared against manager.scrollDirection; TOUCH_SLOP_SCROLL is
     * passed with the display density to the TWXViewHelper checks.
     */
    companion object {

        private const val SCROLL_VERTICAL = 0
        private const val SCROLL_HORIZONTAL = 1
        private const val SCROLL_CORNERED = 2
        private const val NONE_SCROLL = 3

        private const val TOUCH_SLOP_SCROLL = 20
    }

    interface OnDoubleTapListener {
        fun onDoubleTap()
    }
}
