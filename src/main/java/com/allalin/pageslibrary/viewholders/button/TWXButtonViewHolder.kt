package com.allalin.pageslibrary.viewholders.button

import android.annotation.SuppressLint
import android.content.Context
import android.view.MotionEvent
import android.widget.ImageView
import com.allalin.pageslibrary.adapter.TWXArticleRecyclerPageAdapter
import com.allalin.pageslibrary.models.TWXButton
import com.allalin.pageslibrary.models.interfaces.TWXCallbackAnalyticEvent
import com.allalin.pageslibrary.viewholders.base.TWXBaseArticleViewHolder
import com.squareup.picasso.Picasso
import java.io.File

/**
 * An image button: shows its click image while pressed, and a tap hands each of its actions to the
 * adapter's listener ("view-button" analytics per action).
 */
class TWXButtonViewHolder(context: Context, private val analyticEventListener: TWXCallbackAnalyticEvent) :
    TWXBaseArticleViewHolder<ImageView, TWXButton>(context, ImageView(context)) {

    private var button: TWXButton? = null

    override val id: String
        get() = button!!.id

    @SuppressLint("ClickableViewAccessibility")
    override fun onBind(element: TWXButton?, adapter: TWXArticleRecyclerPageAdapter?, showDebugInfo: Boolean) {
        super.onBind(element, adapter, showDebugInfo)
        button = element
        val listener = adapter!!.listener
        val normal = listener.getButtonNormalUrl(element)
        baseView.scaleType = ImageView.ScaleType.FIT_XY
        load(normal)
        // Without a click image no touch listener is set, so pressing changes nothing.
        if (element!!.click.isNotEmpty()) {
            val click = listener.getButtonClickUrl(element)
            baseView.setOnTouchListener { _, event ->
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> load(click)
                    // CANCEL restores the normal image too, so an interrupted press does not stay
                    // shown.
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> load(normal)
                }
                // false lets the view's click listener still receive the tap.
                false
            }
        }
        // Set on every bind, so a recycled view runs the current button's actions.
        baseView.setOnClickListener {
            for (action in element.actions) {
                // One event per action, sent before that action runs; a button without actions
                // does nothing.
                analyticEventListener.callback("view-button", action.analyticsName)
                listener.onButtonClicked(action)
            }
        }
    }

    /** A path with a query (a PDF page) goes to the Twixl Picasso handler, a plain one is a file. */
    private fun load(path: String) =
        (if (path.contains('?')) Picasso.get().load(path) else Picasso.get().load(File(path))).noFade().into(baseView)
}
