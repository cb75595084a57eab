/*
 * Shows the states of a TWXMultistate as stacked page views, one VISIBLE and the rest GONE, with
 * currentSlide the index of the visible child. setMultistate builds the children, and goTo
 * switches slides by resetting the old one and starting the new one's media. Autoplay is a
 * self-reposting Runnable tracked by playing.
 */
package com.allalin.pageslibrary.views.multistate

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.view.GestureDetector
import android.view.MotionEvent
import android.widget.FrameLayout
import androidx.activity.result.ActivityResultLauncher
import androidx.recyclerview.widget.RecyclerView
import com.allalin.pageslibrary.adapter.TWXArticleRecyclerPageAdapter
import com.allalin.pageslibrary.models.TWXMultistate
import com.allalin.pageslibrary.models.interfaces.TWXCallbackAnalyticEvent
import com.allalin.pageslibrary.models.interfaces.TWXWebViewListener
import com.allalin.pageslibrary.views.recyclerview.TWXPageCollectionView
import com.allalin.pageslibrary.views.viewpager.TWXViewPager
import kotlin.math.abs

/**
 * A slideshow: each state of the multistate is a page view of its own, one shown at a time. Swipes
 * (when allowed) and taps (tap to play) move it, autoplay moves on every interval seconds.
 */
@SuppressLint("ViewConstructor")
class TWXMultistateView(
    context: Context,
    private val launcher: ActivityResultLauncher<Intent>,
    private val analyticEventListener: TWXCallbackAnalyticEvent,
    private val twxWebViewListener: TWXWebViewListener,
    private val viewPager2Listener: TWXViewPager.OnViewPager2Listener,
    private val fileContentRepositoryName: String,
    private val fileFontRepositoryName: String,
    private val audioPlaysInBackground: Boolean
) : FrameLayout(context) {

    var currentSlide = 0
        private set
    private var multistate: TWXMultistate? = null
    private var pool: RecyclerView.RecycledViewPool? = null
    private var swipeAllowed = false
    private var tapToPlay = false
    private var playing = false
    private var doubleTapListener: ((TWXMultistate?, Int) -> Unit)? = null

    /**
     * Wraps past the last slide, e.g. with 3 slides index 2 goes to (2 + 1) % 3 = 0, then posts
     * itself again. startPlaying posts it only when there are at least two slides.
     */
    private val autoPlay = object : Runnable {
        override fun run() {
            goTo((currentSlide + 1) % childCount)
            postDelayed(this, intervalMillis())
        }
    }

    private val detector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent): Boolean = true

        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            // Flings that are more vertical than horizontal, and every fling while swiping is off,
            // are left to others. E.g. velocityX -1200 with velocityY 300 goes to the next slide,
            // and each accepted fling stops autoplay.
            if (!swipeAllowed || abs(velocityX) < abs(velocityY)) return false
            stopPlaying()
            goTo(if (velocityX < 0) currentSlide + 1 else currentSlide - 1)
            return true
        }

        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            // Confirmed single taps arrive only when no double tap follows, so a double tap does
            // not also toggle autoplay.
            if (!tapToPlay) return false
            if (playing) stopPlaying() else startPlaying()
            return true
        }

        override fun onDoubleTap(e: MotionEvent): Boolean {
            doubleTapListener?.invoke(multistate, currentSlide)
            return doubleTapListener != null
        }
    })

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // While swiping is allowed, the parent is asked at each gesture start not to intercept, so
        // an enclosing pager does not take the horizontal fling.
        if (swipeAllowed && ev.action == MotionEvent.ACTION_DOWN) parent?.requestDisallowInterceptTouchEvent(true)
        detector.onTouchEvent(ev)
        super.dispatchTouchEvent(ev)
        // The detector sees every event before the children, and returning true keeps this view
        // the target of the whole gesture even when no child consumes ACTION_DOWN.
        return true
    }

    fun setRecycledViewPool(pool: RecyclerView.RecycledViewPool?) {
        this.pool = pool
    }

    fun setSwipeAllowed(swipeAllowed: Boolean) {
        this.swipeAllowed = swipeAllowed
    }

    fun setTapToPlay(tapToPlay: Boolean) {
        this.tapToPlay = tapToPlay
    }

    fun setDoubleTapListener(listener: (TWXMultistate?, Int) -> Unit) {
        doubleTapListener = listener
    }

    /** Builds one page view per state at the given scale; the first state shows. */
    fun setMultistate(
        multistate: TWXMultistate,
        listener: TWXArticleRecyclerPageAdapter.AdapterListener,
        currentPage: Int,
        scale: Double
    ) {
        // Autoplay stops before the old children are removed, so the pending Runnable cannot step
        // through the previous slideshow.
        stopPlaying()
        removeAllViews()
        this.multistate = multistate
        currentSlide = 0
        for (state in multistate.states) {
            val slide = TWXPageCollectionView(context, null, viewPager2Listener, NONE_SCROLL)
            slide.setScale(scale)
            pool?.let { slide.setRecycledViewPool(it) }
            slide.setAdapter(
                TWXArticleRecyclerPageAdapter(
                    context, launcher, state, listener, currentPage, analyticEventListener, twxWebViewListener,
                    viewPager2Listener, fileContentRepositoryName, fileFontRepositoryName, audioPlaysInBackground
                )
            )
            // Only the first child added is visible, matching currentSlide 0.
            slide.visibility = if (childCount == 0) VISIBLE else GONE
            addView(slide, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        }
    }

    /** Shows a slide (ignored out of range): the one left is reset, the new one starts its media. */
    fun goTo(slide: Int) {
        // Moving to the slide already shown is ignored, so no reset or analytics event is sent for
        // it.
        if (slide !in 0 until childCount || slide == currentSlide) return
        slideAdapter(currentSlide)?.onReset(false, this)
        getChildAt(currentSlide).visibility = GONE
        currentSlide = slide
        getChildAt(slide).visibility = VISIBLE
        slideAdapter(slide)?.startPlaying()
        analyticEventListener.callback("view-slideshow-slide", multistate?.analyticsName)
    }

    fun startPlaying() {
        // The playing flag keeps a second call from posting a second Runnable; a single slide
        // never autoplays.
        if (!playing && childCount > 1) {
            playing = true
            postDelayed(autoPlay, intervalMillis())
        }
    }

    fun stopPlaying() {
        playing = false
        removeCallbacks(autoPlay)
    }

    /**
     * Seconds to milliseconds, e.g. the default 2.0 gives 2000 and 0.35 gives 350; with no
     * multistate it is 0.
     */
    private fun intervalMillis(): Long = ((multistate?.interval ?: 0.0) * 1000).toLong()

    private fun slideAdapter(slide: Int) =
        (getChildAt(slide) as TWXPageCollectionView).adapter as? TWXArticleRecyclerPageAdapter

    companion object {
        private const val NONE_SCROLL = 3
    }
}
