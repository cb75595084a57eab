/*
 * Wraps a TWXMultistateView in a FrameLayout that the view fills, passing every constructor
 * dependency straight through; its two methods only delegate to that view. The FrameLayout is
 * built with activity!!, so a null activity throws.
 */
package com.allalin.pageslibrary.views.multistate

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.widget.FrameLayout
import androidx.activity.result.ActivityResultLauncher
import androidx.recyclerview.widget.RecyclerView
import com.allalin.pageslibrary.adapter.TWXArticleRecyclerPageAdapter
import com.allalin.pageslibrary.models.TWXMultistate
import com.allalin.pageslibrary.models.interfaces.TWXCallbackAnalyticEvent
import com.allalin.pageslibrary.models.interfaces.TWXWebViewListener
import com.allalin.pageslibrary.views.viewpager.TWXViewPager

/**
 * Holds a multistate shown on its own (the fullscreen overlay of a slideshow).
 */
@SuppressLint("ViewConstructor")
class TWXMultistateContainer(
    activity: Activity?,
    launcher: ActivityResultLauncher<Intent>,
    analyticEventListener: TWXCallbackAnalyticEvent,
    twxWebViewListener: TWXWebViewListener,
    viewPager2Listener: TWXViewPager.OnViewPager2Listener,
    fileContentRepositoryName: String,
    fileFontRepositoryName: String,
    audioPlaysInBackground: Boolean
) : FrameLayout(activity!!) {

    val multistateView = TWXMultistateView(
        context, launcher, analyticEventListener, twxWebViewListener, viewPager2Listener,
        fileContentRepositoryName, fileFontRepositoryName, audioPlaysInBackground
    )

    /**
     * MATCH_PARENT both ways, so the slideshow takes the container's full size.
     */
    init {
        addView(multistateView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    /**
     * Call this before setMultistate: the view hands the pool to slides only while building them,
     * so a later pool reaches no existing slide.
     */
    fun setRecycledViewPool(pool: RecyclerView.RecycledViewPool?) = multistateView.setRecycledViewPool(pool)

    /**
     * Replaces all slides of the inner view and shows the first; currentPage and scale go to each
     * slide's adapter and view.
     */
    fun setMultistate(
        multistate: TWXMultistate,
        listener: TWXArticleRecyclerPageAdapter.AdapterListener,
        currentPage: Int,
        scale: Double
    ) = multistateView.setMultistate(multistate, listener, currentPage, scale)
}
