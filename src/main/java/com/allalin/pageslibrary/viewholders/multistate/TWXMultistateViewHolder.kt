/*
 * Connects a TWXMultistate to its TWXMultistateView. Bind builds the slides and wires swipes, taps
 * and double taps. Autoplay waits until the page background has loaded, and button actions move
 * the view through goTo, next and back.
 */
package com.allalin.pageslibrary.viewholders.multistate

import com.allalin.pageslibrary.adapter.TWXArticleRecyclerPageAdapter
import com.allalin.pageslibrary.models.TWXAction
import com.allalin.pageslibrary.models.TWXMultistate
import com.allalin.pageslibrary.viewholders.base.TWXBaseArticleViewHolder
import com.allalin.pageslibrary.views.multistate.TWXMultistateView

/**
 * A slideshow on a page; slideshow button actions move it.
 */
class TWXMultistateViewHolder(view: TWXMultistateView) :
    TWXBaseArticleViewHolder<TWXMultistateView, TWXMultistate>(view.context, view) {

    private var multistate: TWXMultistate? = null

    override val id: String
        get() = multistate!!.id

    override fun onBind(element: TWXMultistate?, adapter: TWXArticleRecyclerPageAdapter?, showDebugInfo: Boolean) {
        super.onBind(element, adapter, showDebugInfo)
        multistate = element
        // Each slide gets the parent adapter's listener, page position and scale.
        baseView.setMultistate(element!!, adapter!!.listener, adapter.position, adapter.scale)
        baseView.setSwipeAllowed(element.isUserInteractionAllowed)
        baseView.setTapToPlay(element.isTapPlayPause)
        baseView.setDoubleTapListener { state, _ -> adapter.listener.onMultistateDoubleTap(baseView, state) }
    }

    override fun onBackgroundIsLoaded() {
        if (multistate!!.isAutoPlay) baseView.startPlaying()
    }

    /**
     * Pausing only stops autoplay; onResume is not overridden, so resuming the page does not
     * restart it here.
     */
    override fun onPause() = baseView.stopPlaying()

    override fun onReset(animated: Boolean, sender: Any?) {
        baseView.stopPlaying()
        // goTo(0) does nothing when slide 0 already shows.
        baseView.goTo(0)
    }

    /**
     * state is zero-based; an index outside the slides is ignored by the view.
     */
    fun goTo(action: TWXAction) = baseView.goTo(action.state)

    /**
     * next and back ignore the action and do not wrap: a move past either end is ignored by goTo.
     */
    fun next(action: TWXAction) = baseView.goTo(baseView.currentSlide + 1)

    fun back(action: TWXAction) = baseView.goTo(baseView.currentSlide - 1)
}
