/*
 * Builds a vertical, centred error block of a bold title, a message and a button. The init block
 * creates and adds the three views once, and each configure call afterwards only changes their
 * texts and the layout's gravity. A null or empty text hides its view, so the same instance can
 * show a full error or a lone message. The button forwards clicks to the callback given at
 * construction. Text colours can come from a collection style through setForegroundTextColor.
 */
package com.allalin.articlelibrary.ui.error

import android.content.Context
import android.graphics.Typeface
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.allalin.articlelibrary.data.callbacks.TWXCallback
import com.allalin.articlelibrary.data.room.models.TWXCollectionStyle
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.kits.TWXColorKit
import com.allalin.articlelibrary.kits.TWXPixelKit

/** A centred title, message and button; an empty text hides its view. */
class TWXErrorWithButtonView(context: Context?, title: String?, message: String?, button: String?, callback: TWXCallback?) :
    LinearLayout(context) {

    private val titleView = TextView(context)
    private val messageView = TextView(context)
    private val buttonView = Button(context)

    /**
     * Each id is resolved with context.getString before delegating, so every id must name an
     * existing string resource.
     */
    constructor(context: Context, titleId: Int, descriptionId: Int, buttonLabelId: Int, callback: TWXCallback?) :
            this(context, context.getString(titleId), context.getString(descriptionId), context.getString(buttonLabelId), callback)

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        val padding = TWXPixelKit.scaledPixel(20f, getContext())
        setPadding(padding, padding, padding, padding)
        titleView.textSize = 20f
        titleView.setTypeface(titleView.typeface, Typeface.BOLD)
        listOf(titleView, messageView).forEach {
            it.gravity = Gravity.CENTER_HORIZONTAL
            addView(it, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        }
        // With a null callback the button stays clickable but a click does nothing.
        buttonView.setOnClickListener { callback?.callback() }
        addView(buttonView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        // Runs last, after all three views are added, so the first texts and visibilities apply to
        // views already in the layout.
        configureWithError(title, message, button)
    }

    fun configureWithError(title: String?, message: String?, button: String?) {
        gravity = Gravity.CENTER
        setText(titleView, title)
        setText(messageView, message)
        setText(buttonView, button)
    }

    /** Only [message], at the top of the view. */
    fun configureWithErrorTopMessage(message: String?) {
        configureWithError(null, message, null)
        // Must come after configureWithError, which sets gravity back to CENTER; swapping the two
        // lines would leave the message centred vertically.
        gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
    }

    fun setButtonVisibility(visibility: Int) {
        buttonView.visibility = visibility
    }

    fun setForegroundTextColor(color: Int) {
        // The button keeps its own text colour; only the title and message change.
        titleView.setTextColor(color)
        messageView.setTextColor(color)
    }

    /** Texts take the collection's text colour. */
    fun configureWithCollection(project: TWXProject?, style: TWXCollectionStyle?) {
        // A null style leaves the current colours unchanged.
        if (style != null) setForegroundTextColor(TWXColorKit.parseColor(style.textColor))
    }

    private fun setText(view: TextView, text: String?) {
        view.text = text
        // Null and "" both give GONE, which removes the view from layout as well as hiding it, so
        // the remaining views stay centred together.
        view.visibility = if (text.isNullOrEmpty()) GONE else VISIBLE
    }
}
