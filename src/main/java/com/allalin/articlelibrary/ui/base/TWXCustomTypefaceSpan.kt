package com.allalin.articlelibrary.ui.base

import android.graphics.Paint
import android.graphics.Typeface
import android.text.TextPaint
import android.text.style.TypefaceSpan

/** Draws the spanned text in a given typeface (a project's custom font), keeping the paint's style. */
class TWXCustomTypefaceSpan(family: String, private val typeface: Typeface) : TypefaceSpan(family) {
    override fun updateDrawState(paint: TextPaint) = apply(paint)

    override fun updateMeasureState(paint: TextPaint) = apply(paint)

    private fun apply(paint: Paint) {
        // These are the styles the paint asks for that the new typeface lacks, and they get faked.
        // Bold asked of a regular face gives fake bold; a bold-italic face needs nothing faked.
        val fake = (paint.typeface?.style ?: Typeface.NORMAL) and typeface.style.inv()
        if (fake and Typeface.BOLD != 0) paint.isFakeBoldText = true
        // A skew of -0.25 gives the usual synthetic italic slant.
        if (fake and Typeface.ITALIC != 0) paint.textSkewX = -0.25f
        paint.typeface = typeface
    }
}
