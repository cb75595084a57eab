/*
 * Recolours drawables in place. Both methods call mutate() first, so the change stays on this
 * drawable instead of reaching every drawable loaded from the same resource.
 */
package com.allalin.articlelibrary.kits

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import androidx.core.graphics.drawable.DrawableCompat

object TWXDrawableKit {

    fun setTintColor(drawable: Drawable, color: Int) {
        DrawableCompat.setTint(drawable.mutate(), color)
    }

    /** Paints the drawable's shape in [color], whatever colours it had. */
    fun setTintColorSrcIn(drawable: Drawable, color: Int) {
        drawable.mutate().colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
    }
}
