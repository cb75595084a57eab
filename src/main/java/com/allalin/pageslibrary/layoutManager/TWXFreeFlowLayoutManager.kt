/*
 * Positions each adapter item at a fixed rectangle taken from layoutData rather than flowing
 * items, giving a free-form canvas that scrolls vertically, horizontally, both or not at all and
 * can be zoomed. The layoutData setter records the outermost items, which the bound checks, scroll
 * clamps and scrollbar extents read. onLayoutChildren attaches views for items inside the viewport
 * widened by extraRenderSpace. Scroll calls clamp the requested distance against the outermost
 * items plus spacing, then scrollBy shifts every item's data, attaches or recycles views that
 * cross the window and offsets the attached children. scrollBy does nothing until a layout or
 * scroll pass has stored a Recycler.
 */
package com.allalin.pageslibrary.layoutManager

import android.content.Context
import android.graphics.PointF
import android.util.Log
import android.view.View
import android.view.ViewGroup
import androidx.annotation.IntDef
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView

/**
 * scrollDirection takes one of the companion's SCROLL_ constants; canScrollHorizontally and
 * canScrollVertically read the property on each call rather than caching it.
 */
class TWXFreeFlowLayoutManager(scrollDirection: Int, private val context: Context) : RecyclerView.LayoutManager() {

    /**
     * Gaps in pixels kept between the outermost items and the view edges; set only through
     * setSpacing and read by the begin/end checks and the scroll clamps.
     */
    var spacingRight: Int = 0
        private set
    var spacingLeft: Int = 0
        private set
    var spacingTop: Int = 0
        private set
    var spacingBottom: Int = 0
        private set
    /**
     * Setting the list scans it once to find the items with the largest right, smallest left,
     * smallest top and largest bottom. Strict comparisons keep the first item on ties, and an
     * empty list leaves the earlier extreme items in place. The scan runs before the list is
     * stored, then a new layout is requested.
     */
    var layoutData: List<TWXLayoutData> = mutableListOf()
        set(layoutData) {
            // Start below any possible value so the first item wins each comparison.
            var width = -Double.MAX_VALUE
            var height = -Double.MAX_VALUE
            var minLeft = Double.MAX_VALUE
            var minTop = Double.MAX_VALUE

            for (data in layoutData) {
                if (data.right > width) {
                    width = data.right
                    lastWidthItem = data
                }

                if (data.left < minLeft) {
                    minLeft = data.left
                    firstWidthItem = data
                }

                if (data.top < minTop) {
                    minTop = data.top
                    firstHeightItem = data
                }

                if (data.bottom > height) {
                    height = data.bottom
                    lastHeightItem = data
                }
            }
            field = layoutData
            requestLayout()
        }
    /**
     * Setting scale sets both current and initial scale, so reset() returns to this value; reading
     * gives the current scale, which rescale changes.
     */
    var scale: Double
        get() = currentScale
        set(scale) {
            currentScale = scale
            initialScale = scale
            requestLayout()
        }
    private var currentScale = 1.0
    private var initialScale = 1.0

    var scrollDirection: Int = 0

    /**
     * Pixels beyond each view edge within which items still get views, so content is ready before
     * it scrolls in; e.g. with 200 and height 1000 an item whose top is 1150 is laid out, one at
     * 1250 is not.
     */
    private var extraRenderSpace: Int = 0
    /**
     * Outermost items found by the layoutData setter; until a list is set they are placeholders
     * with all-zero coordinates.
     */
    private var lastWidthItem: TWXLayoutData = TWXLayoutData("", 0.0, 0.0, 0.0, 0.0, false)
    private var lastHeightItem: TWXLayoutData = TWXLayoutData("", 0.0, 0.0, 0.0, 0.0, false)
    private var firstWidthItem: TWXLayoutData = TWXLayoutData("", 0.0, 0.0, 0.0, 0.0, false)
    private var firstHeightItem: TWXLayoutData = TWXLayoutData("", 0.0, 0.0, 0.0, 0.0, false)
    /**
     * Kept from the last layout or scroll pass because scrollBy, also reached through
     * setInitialOffset and scrollToPosition, needs one and receives none as a parameter; null
     * until then.
     */
    private var recycler: RecyclerView.Recycler? = null

    /**
     * Full content width at the current scale, from the leftmost left to the rightmost right;
     * reported as the horizontal scrollbar extent.
     */
    private val realWidth: Int
        get() = lastWidthItem.getRight(scale) - firstWidthItem.getLeft(scale)

    private val realHeight: Int
        get() = lastHeightItem.getBottom(scale) - firstHeightItem.getTop(scale)

    val lastWidthItemRight: Int
        get() = lastWidthItem.getRight(scale)

    val lastHeightItemBottom: Int
        get() = lastHeightItem.getBottom(scale)

    /**
     * True when the rightmost item's right edge plus spacingRight fits within the view width; e.g.
     * width 1000, right 990, spacing 20 gives -10, so false.
     */
    val isHorizontalEnd: Boolean
        get() {
            var isEnd = true
            if (lastWidthItem != null) {
                if (width - (lastWidthItem.getRight(scale) + spacingRight) < 0) {
                    isEnd = false
                }
            }
            return isEnd
        }

    val isVerticalEnd: Boolean
        get() {
            var isEnd = true
            if (lastHeightItem != null) {
                if (height - (lastHeightItem.getBottom(scale) + spacingBottom) < 0) {
                    isEnd = false
                }
            }
            return isEnd
        }

    /**
     * True when the leftmost item's left edge is at least spacingLeft from the view's left edge.
     */
    val isHorizontalBegin: Boolean
        get() {
            var isBegin = true
            if (firstWidthItem != null) {
                if (firstWidthItem.getLeft(scale) - spacingLeft < 0) {
                    isBegin = false
                }
            }
            return isBegin
        }

    val isVerticalBegin: Boolean
        get() {
            var isBegin = true
            if (firstHeightItem != null) {
                if (firstHeightItem.getTop(scale) - spacingTop < 0) {
                    isBegin = false
                }
            }
            return isBegin
        }

    val firstWidthItemLeft: Int
        get() = firstWidthItem.getLeft(scale)

    val firstHeightItemTop: Int
        get() = firstHeightItem.getTop(scale)

    init {
        this.scrollDirection = scrollDirection
    }

    fun setExtraRenderSpace(extraRenderSpace: Int) {
        this.extraRenderSpace = extraRenderSpace
    }

    fun setSpacing(spacingTop: Int, spacingBottom: Int, spacingLeft: Int, spacingRight: Int) {
        this.spacingBottom = spacingBottom
        this.spacingTop = spacingTop
        this.spacingLeft = spacingLeft
        this.spacingRight = spacingRight
    }

    override fun generateDefaultLayoutParams(): RecyclerView.LayoutParams {
        return RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    /**
     * Rebuilds the attached views from scratch: every item loses its view reference, items not
     * marked keep-on-screen lose their visible flag and all views go to scrap. Views are then
     * fetched again for items inside the widened viewport, or for kept items that stayed visible.
     */
    override fun onLayoutChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State) {
        this.recycler = recycler
        if (itemCount == 0) {
            removeAllViews()
            return// if no layoutData do not render
        }

        for (i in layoutData.indices) {
            val item = layoutData[i]
            item.v = null
            if (!item.isKeepOnScreen) item.isVisible = false
        }

        detachAndScrapAttachedViews(recycler)

        // Views are laid out only when the adapter has at least as many items as layoutData, since
        // getItemCount caps the count at the list size; with fewer adapter items nothing is
        // attached.
        if (itemCount == layoutData.size) {
            for (i in layoutData.indices) {
                val item = layoutData[i]
                // draw only items that are
                // a. on screen and not already displayed
                // b. already on screen
                if (((item.getBottom(scale) >= -extraRenderSpace && item.getTop(scale) <= height + extraRenderSpace && item.getRight(scale) >= -extraRenderSpace && item.getLeft(scale) <= width + extraRenderSpace))
                    || item.isKeepOnScreen && item.isVisible
                ) {
                    // A failed view lookup or layout leaves the item invisible, so the next scroll
                    // pass tries it again instead of counting it as shown.
                    try {
                        val view = recycler.getViewForPosition(i)
                        addView(view, item)
                        item.isVisible = true
                    } catch (e: Exception) {
                        if (LOG_EXCEPTIONS) {
                            Log.e(LOG_TAG_FOR_EXCEPTIONS, "onLayoutChildren", e)
                        }
                        item.isVisible = false
                    }
                }
            }
        }
    }

    /**
     * Writes exact pixel sizes into the view's own layout params, the item's size less decoration
     * insets, so measuring and laying out with decorations gives the item's full rectangle.
     */
    private fun getItemParams(v: View, item: TWXLayoutData): ViewGroup.LayoutParams {
        val decoratedChildHeight = getTopDecorationHeight(v) + getBottomDecorationHeight(v) + 0
        val decoratedChildWidth = getLeftDecorationWidth(v) + getRightDecorationWidth(v) + 0
        v.layoutParams.height = (item.getHeight(scale) - decoratedChildHeight)
        v.layoutParams.width = (item.getWidth(scale) - decoratedChildWidth)
        return v.layoutParams
    }

    /**
     * Params must be set before measuring so the exact sizes drive the measure spec; the view is
     * stored on the item so scrollBy can later recycle it.
     */
    private fun addView(v: View, item: TWXLayoutData) {
        // scale children according to their zoom levels and scrolling position before adding them to the view
        v.layoutParams = getItemParams(v, item)

        measureChildWithMargins(v, item.getWidth(scale), item.getHeight(scale))
        item.v = v
        addView(v)
        layoutDecoratedWithMargins(v, item.getLeft(scale), item.getTop(scale), item.getRight(scale), item.getBottom(scale))
    }

    /**
     * Has effect only after a layout or scroll pass has stored the Recycler and while attached;
     * earlier calls are dropped, not queued.
     */
    fun setInitialOffset(dx: Int, dy: Int) {
        scrollBy(dx, dy)
    }

    /**
     * dx and dy are the distances to move content, signed as offsetChildren expects (negative
     * moves it left or up). For each item the window test uses its position before this shift.
     * Items that enter get a fresh view, and items that leave and are not kept are recycled. Then
     * updateData receives the shift divided by scale, e.g. dx -100 at scale 2.0 passes -50.0.
     * Attached children are moved last by the full pixel amount.
     */
    private fun scrollBy(dx: Int, dy: Int) {
        val recycler = recycler // only scroll if layout is initialized
        if (recycler != null && isAttachedToWindow) {
            for (i in layoutData.indices) {
                val item = layoutData[i]
                try {
                    // draw only items that are
                    // a. on screen and not already displayed
                    // b. already on screen
                    if (item.getBottom(scale) >= -extraRenderSpace
                        && item.getTop(scale) <= height + extraRenderSpace
                        && item.getRight(scale) >= -extraRenderSpace
                        && item.getLeft(scale) <= width + extraRenderSpace
                    ) {
                        if (!item.isVisible) {
                            item.isVisible = true
                            if (item.v != null) {
                                // A view still referenced is recycled first, so it is not left
                                // attached next to the new one.
                                removeAndRecycleView(item.v!!, recycler)
                            }
                            val view = recycler.getViewForPosition(i)
                            addView(view, item)
                            item.isVisible = true
                        }
                    } else if (item.isVisible && !item.isKeepOnScreen) {
                        if (item.v != null) {
                            removeAndRecycleView(item.v!!, recycler)
                            item.v = null
                        }
                        item.isVisible = false
                    }
                } catch (e: Exception) {
                    if (LOG_EXCEPTIONS) {
                        Log.e(LOG_TAG_FOR_EXCEPTIONS, "scrollBy", e)
                    }
                }

                item.updateData((dx / scale).toDouble(), (dy / scale).toDouble())
            }
            if (dx != 0) {
                offsetChildrenHorizontal(dx)
            }
            if (dy != 0) {
                offsetChildrenVertical(dy)
            }
        }
    }

    override fun canScrollHorizontally(): Boolean {
        return scrollDirection == SCROLL_HORIZONTAL || scrollDirection == SCROLL_FREE
    }

    override fun canScrollVertically(): Boolean {
        return scrollDirection == SCROLL_VERTICAL || scrollDirection == SCROLL_FREE
    }

    override fun computeHorizontalScrollExtent(state: RecyclerView.State): Int {
        return realWidth
    }

    /**
     * Offset is the left edge of the first visible item in list order, not a scrolled distance; 0
     * when nothing is visible.
     */
    override fun computeHorizontalScrollOffset(state: RecyclerView.State): Int {
        for (item in layoutData) {
            if (item.isVisible) {
                return item.getLeft(scale)
            }
        }
        return 0
    }

    /**
     * Range is the span of the first run of consecutive visible items: the right of the run's last
     * item minus the left of its first, e.g. visible A left 0, visible B right 400, hidden C gives
     * 400. Leading hidden items are skipped, and if the run reaches the end of the list the loop
     * finishes and 0 is returned.
     */
    override fun computeHorizontalScrollRange(state: RecyclerView.State): Int {
        var startItem: TWXLayoutData? = null
        var previousItem: TWXLayoutData? = null
        for (item in layoutData) {
            if (item.isVisible && (startItem == null || startItem.isVisible)) {
                if (previousItem == null) previousItem = item
                startItem = item
            } else if (startItem != null && startItem.isVisible && !item.isVisible) {
                return startItem.getRight(scale) - previousItem!!.getLeft(scale)
            }
        }
        return 0
    }

    override fun computeVerticalScrollExtent(state: RecyclerView.State): Int {
        return realHeight
    }

    override fun computeVerticalScrollOffset(state: RecyclerView.State): Int {
        for (item in layoutData) {
            if (item.isVisible) {
                return item.getTop(scale)
            }
        }
        return 0
    }

    /**
     * Vertical counterpart, using the tops and bottoms of the first run of visible items.
     */
    override fun computeVerticalScrollRange(state: RecyclerView.State): Int {
        var startItem: TWXLayoutData? = null
        var previousItem: TWXLayoutData? = null
        for (item in layoutData) {
            if (item.isVisible && (startItem == null || startItem.isVisible)) {
                if (previousItem == null) previousItem = item
                startItem = item
            } else if (startItem != null && startItem.isVisible && !item.isVisible) {
                return startItem.getBottom(scale) - previousItem!!.getTop(scale)
            }
        }
        return 0
    }

    override fun scrollHorizontallyBy(dx: Int, recycler: RecyclerView.Recycler, state: RecyclerView.State): Int {
        super.scrollHorizontallyBy(dx, recycler, state)

        this.recycler = recycler

        if (itemCount <= 0) return 0

        // For dx > 0 the limit is the negative room left before the rightmost item plus spacing
        // meets the right edge: width 1000, right 1300, spacing 20 gives -320, so dx 100 scrolls
        // 100 and dx 500 only 320. For dx < 0 it comes from the leftmost item: left -200, spacing
        // 10 gives -210, so dx -50 scrolls 50 and dx -300 scrolls 210.
        var maxScrollWidth: Int
        if (dx > 0) {
            maxScrollWidth = width - (lastWidthItem.getRight(scale) + spacingRight)
            if (-dx > maxScrollWidth) {
                maxScrollWidth = -dx
            }
        } else {
            val maxScrollLeft = firstWidthItem.getLeft(scale) - spacingLeft
            if (dx > maxScrollLeft) {
                maxScrollWidth = -dx
            } else {
                maxScrollWidth = -maxScrollLeft
            }
        }

        // When the content already fits or dx is 0, 0 is reported so RecyclerView sees the edge;
        // otherwise the return value is the distance consumed, with the sign of dx.
        if ((dx > 0 && maxScrollWidth <= 0) || (dx < 0 && maxScrollWidth >= 0)) {
            scrollBy(maxScrollWidth, 0)
            return -maxScrollWidth
        }
        return 0
    }

    override fun scrollVerticallyBy(dy: Int, recycler: RecyclerView.Recycler, state: RecyclerView.State): Int {
        super.scrollVerticallyBy(dy, recycler, state)

        this.recycler = recycler
        if (itemCount <= 0) return 0

        var maxScrollHeight: Int
        val maxScrollTop: Int
        if (dy > 0) {
            maxScrollHeight = height - (lastHeightItem.getBottom(scale) + spacingBottom)

            if (-dy > maxScrollHeight) {
                maxScrollHeight = -dy
            }
        } else {
            maxScrollTop = firstHeightItem.getTop(scale) - spacingTop
            if (dy > maxScrollTop) {
                maxScrollHeight = -dy
            } else {
                maxScrollHeight = -maxScrollTop
            }
        }

        // Unlike the horizontal check these comparisons are strict, so a zero limit skips the
        // scrollBy call entirely.
        if ((dy > 0 && maxScrollHeight < 0) || (dy < 0 && maxScrollHeight > 0)) {
            scrollBy(0, maxScrollHeight)
            return -maxScrollHeight
        }
        return 0
    }

    /**
     * Caps the adapter count at the layoutData size so layout and scrolling only address positions
     * that have a rectangle; e.g. 12 adapter items with 10 rectangles gives 10.
     */
    override fun getItemCount(): Int {
        var itemCount = super.getItemCount()
        if (itemCount >= layoutData.size) {
            itemCount = layoutData.size
        }
        return itemCount
    }

    /**
     * The scroller's target is position 0, while the direction and the distances come from the
     * captured position; each distance is the negated left or top, so that item's corner ends at
     * the origin.
     */
    override fun smoothScrollToPosition(recyclerView: RecyclerView, state: RecyclerView.State, position: Int) {
        val linearSmoothScroller = object : LinearSmoothScroller(recyclerView.context) {
            override fun computeScrollVectorForPosition(targetPosition: Int): PointF? {
                val reqLeft = layoutData[position].getLeft(scale).toFloat()
                val reqTop = layoutData[position].getTop(scale).toFloat()
                return PointF(reqLeft, reqTop)
            }

            override fun calculateDyToMakeVisible(view: View, snapPreference: Int): Int {
                return -layoutData[position].getTop(scale)
            }

            override fun calculateDxToMakeVisible(view: View, snapPreference: Int): Int {
                return -layoutData[position].getLeft(scale)
            }
        }

        linearSmoothScroller.targetPosition = 0
        startSmoothScroll(linearSmoothScroller)
    }

    /**
     * Moves the item's top-left corner to the view origin along the allowed axes, with no clamping
     * against spacing; e.g. left 300, top 50 in free mode calls scrollBy(-300, -50). Out-of-range
     * positions are ignored, and SCROLL_NONE still runs scrollBy(0, 0), which refreshes which
     * items have views.
     */
    override fun scrollToPosition(position: Int) {
        if (position < 0 || position >= layoutData.size) return
        if (canScrollVertically()) {
            if (canScrollHorizontally()) {
                scrollBy(-layoutData[position].getLeft(scale), -layoutData[position].getTop(scale))
            } else {
                scrollBy(0, -layoutData[position].getTop(scale))
            }
        } else if (canScrollHorizontally()) {
            scrollBy(-layoutData[position].getLeft(scale), 0)
        } else {
            scrollBy(0, 0)
        }
    }

    /**
     * Adds a delta to the current scale, e.g. 1.0 then rescale(0.5) gives 1.5; reset returns to
     * the value last set through scale.
     */
    fun rescale(scaling: Double) {
        currentScale += scaling
        requestLayout()
    }

    fun reset() {
        currentScale = initialScale
        requestLayout()
    }

    /**
     * Turns off RecyclerView's auto-measure pass for this manager.
     */
    override fun isAutoMeasureEnabled(): Boolean {
        return false
    }

    /**
     * Source-only marker restricting an Int to the SCROLL_ values.
     */
    @IntDef(SCROLL_VERTICAL, SCROLL_HORIZONTAL, SCROLL_FREE, SCROLL_NONE)
    @Retention(AnnotationRetention.SOURCE)
    annotation class ScrollDirection

    companion object {
        const val SCROLL_VERTICAL = 0
        const val SCROLL_HORIZONTAL = 1
        const val SCROLL_FREE = 2
        const val SCROLL_NONE = 3
        private const val LOG_TAG_FOR_EXCEPTIONS = "Free Flow Exception"
        /**
         * Switches the Log.e calls in the layout and scroll catch blocks on or off.
         */
        private const val LOG_EXCEPTIONS = true
    }
}
