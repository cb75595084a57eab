/*
 * Binds one ImageView to either a background tile or a thumbnail tile. The base onBind sets
 * elevation, the old image is cleared, and the adapter's listener supplies the file that Picasso
 * loads. A thumbnail tile waits for its load to finish, then gets a matrix that scales and shifts
 * the image.
 */
package com.allalin.pageslibrary.viewholders.background

import android.content.Context
import android.graphics.Matrix
import android.widget.ImageView
import com.allalin.pageslibrary.adapter.TWXArticleRecyclerPageAdapter
import com.allalin.pageslibrary.models.TWXTwixlElement
import com.allalin.pageslibrary.models.background.TWXBackgroundImage
import com.allalin.pageslibrary.models.background.TWXThumb
import com.allalin.pageslibrary.viewholders.base.TWXBaseArticleViewHolder
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

/**
 * Shows a background tile of its container's file, or a tile of the page thumbnail (the thumbnail is
 * scaled to the page width and shifted up by the tile's startY).
 */
class TWXBackgroundViewHolder(context: Context) :
    TWXBaseArticleViewHolder<ImageView, TWXTwixlElement>(context, ImageView(context)) {

    /**
     * Set on each bind; id reads it with !!, so id throws before the first bind.
     */
    private var element: TWXTwixlElement? = null

    override val id: String
        get() = element!!.id

    override fun onBind(element: TWXTwixlElement?, adapter: TWXArticleRecyclerPageAdapter?, showDebugInfo: Boolean) {
        super.onBind(element, adapter, showDebugInfo)
        this.element = element
        // Clears the image a recycled holder showed for its previous element, so nothing stale
        // shows while the new file loads.
        baseView.setImageDrawable(null)
        val scale = adapter!!.scale
        if (element is TWXBackgroundImage) {
            baseView.scaleType = ImageView.ScaleType.FIT_XY
            val url = adapter.listener.getBackgroundUrl(element, scale)
            // An empty url loads nothing and leaves the tile blank.
            if (url.isNotEmpty()) Picasso.get().load(url).into(baseView)
        } else if (element is TWXThumb) {
            val file = adapter.listener.getThumbUrl(element) ?: return
            baseView.scaleType = ImageView.ScaleType.MATRIX
            Picasso.get().load(file).into(baseView, object : Callback {
                override fun onSuccess() {
                    val drawable = baseView.drawable ?: return
                    // The thumbnail's pixel width is fitted to the tile's width at scale, e.g.
                    // 1080 / 270 = 4. The translation then lifts the image by startY at scale,
                    // e.g. startY 512 at scale 2 shifts it up 1024 px, so each tile shows its own
                    // stretch of the thumbnail.
                    val factor = element.getWidth(scale).toFloat() / drawable.intrinsicWidth
                    baseView.imageMatrix = Matrix().apply {
                        setScale(factor, factor)
                        postTranslate(0f, (-element.startY * scale).toFloat())
                    }
                }

                // A failed load leaves the tile empty.
                override fun onError(e: Exception) {}
            })
        }
    }
}
