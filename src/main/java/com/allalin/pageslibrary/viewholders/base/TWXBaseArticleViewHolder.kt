package com.allalin.pageslibrary.viewholders.base

import android.content.Context
import android.view.View
import com.allalin.pageslibrary.adapter.TWXArticleRecyclerPageAdapter
import com.allalin.pageslibrary.models.TWXTwixlElement
import kotlin.math.roundToInt

/**
 * Holder of one page element. The page adapter drives the lifecycle: bind, background loaded (start
 * media), pause / resume / reset with the page, rescale while pinching, unbind and destroy.
 */
abstract class TWXBaseArticleViewHolder<V : View, E : TWXTwixlElement>(context: Context, view: V) :
    TWXBaseViewHolder<V>(context, view) {

    /** Id of the bound element; button actions find holders by it. */
    abstract val id: String

    /** Puts the element at its z-order in the container shown by the adapter. */
    open fun onBind(element: E?, adapter: TWXArticleRecyclerPageAdapter?, showDebugInfo: Boolean) {
        // A missing element gives 0; higher values draw above lower ones among siblings.
        baseView.elevation = (element?.getElevation(adapter?.mediaHolder) ?: 0).toFloat()
    }

    /**
     * The defaults do nothing; holders override only the steps they need.
     */
    open fun onUnBind() {}
    open fun onBackgroundIsLoaded() {}
    open fun onDestroy() {}
    open fun onPause() {}
    open fun onResume() {}
    open fun onReset(animated: Boolean, sender: Any?) {}
    open fun onStartRescale() {}
    open fun onEndRescale() {}

    /**
     * Density-independent units to pixels, e.g. 10 at density 2.625 gives 26.25, rounded to 26.
     */
    protected fun scaledPixel(value: Int, context: Context): Int =
        (value * context.resources.displayMetrics.density).roundToInt()
}
