package com.allalin.pageslibrary.helper

import android.view.MotionEvent
import android.view.View
import kotlin.math.abs

/**
 * Touch helpers of the page views: which way a drag goes, and keeping enclosing scrollers and pagers
 * from taking a drag a child handles.
 */
object TWXViewHelper {

    /**
     * Null while the finger is still within slop (dp) of the start; then true when the drag is more
     * horizontal than vertical.
     */
    fun isScrollingHorizontally(density: Float, startY: Float, startX: Float, event: MotionEvent, slop: Int): Boolean? {
        val dx = abs(event.x - startX)
        val dy = abs(event.y - startY)
        // slop is in dp. Slop 8 at density 2.75 is 22 px on each axis.
        if (dx <= slop * density && dy <= slop * density) return null
        // Equal moves count as vertical.
        return dx > dy
    }

    /**
     * Null, still within slop, stays null.
     */
    fun isScrollingVertically(density: Float, startY: Float, startX: Float, event: MotionEvent, slop: Int): Boolean? =
        isScrollingHorizontally(density, startY, startX, event, slop)?.not()

    /**
     * Both directions send the same request; the direction only names the call site.
     */
    fun requestDisallowVerticalViews(view: View, disallow: Boolean) = requestDisallowViews(view, disallow)

    fun requestDisallowHorizontalViews(view: View, disallow: Boolean) = requestDisallowViews(view, disallow)

    /** Asks every ancestor not to intercept the current gesture (the request travels up the chain). */
    fun requestDisallowViews(view: View, disallow: Boolean) {
        view.parent?.requestDisallowInterceptTouchEvent(disallow)
    }
}
