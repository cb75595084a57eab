/*
 * Renders one content item as a card whose look comes from a TWXItemStyle. Image layers, text
 * layers, line layers and status text layers become child views of a root ConstraintLayout, and
 * one ConstraintSet per bind positions them. onBind sets click handling and the background, then
 * onBindPost resets the pool counters, binds each layer kind in a fixed order, and detaches pooled
 * views this bind did not use. Each view kind comes from its own list, which grows on demand and
 * is reused by index across binds, so the counters and per-layer routing flags are shared mutable
 * state that must be reset before every bind. Text lines are routed into five vertical sections of
 * a per-layer container, and a line whose text is the download-status placeholder becomes an icon
 * view wired to the listener.
 */
package com.allalin.articlelibrary.ui.collection.base.viewholders.itemstyle

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.VectorDrawable
import android.net.Uri
import android.os.Build
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.style.ImageSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.DrawableCompat
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.Picasso
import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXCustomFont
import com.allalin.articlelibrary.data.room.models.TWXItemStyle
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.data.room.models.style.TWXBaseLayer
import com.allalin.articlelibrary.data.room.models.style.TWXColor
import com.allalin.articlelibrary.data.room.models.style.TWXImageLayer
import com.allalin.articlelibrary.data.room.models.style.TWXInsets
import com.allalin.articlelibrary.data.room.models.style.TWXLineLayer
import com.allalin.articlelibrary.data.room.models.style.TWXTextLayer
import com.allalin.articlelibrary.data.room.models.style.TWXTextLine
import com.allalin.articlelibrary.data.userSettings.TWXReaderSettings
import com.allalin.articlelibrary.kits.TWXColorKit
import com.allalin.articlelibrary.kits.TWXPixelKit
import com.allalin.articlelibrary.kits.core.TWXLogger
import com.allalin.articlelibrary.ui.base.TWXTextView
import com.allalin.articlelibrary.ui.collection.base.adapter.TWXBaseCollectionAdapter
import com.allalin.articlelibrary.ui.collection.base.decoration.TWXBorderDrawable
import com.allalin.articlelibrary.util.categories.TWXString
import com.allalin.pageslibrary.viewholders.base.TWXBaseViewHolder
import java.util.Locale

/**
 * Holds a root ConstraintLayout as the item view. context must be non-null because it is
 * dereferenced with !! when the base class is built. The three ConstraintSets are applied to each
 * text layer container once its lines are placed: centerSet when a line landed in the center
 * section, centerButCenterInvisible when only the sections next to the center were used, and
 * noCenterSet otherwise. project may be null, in which case image layers get no URL.
 */
open class TWXItemStyleViewHolder(
    context: Context?,
    private val listener: TWXBaseCollectionAdapter.CollectionAdapterListener?,
    private val centerSet: ConstraintSet,
    private val noCenterSet: ConstraintSet,
    private val centerButCenterInvisible: ConstraintSet,
    private val project: TWXProject?
) :
    TWXBaseViewHolder<ConstraintLayout>(
        context!!,
        ConstraintLayout(context)
    ) {
    // keep track of created text views to be reused.
    private var textIndex = 0
    private val textViews: ArrayList<TWXTextView> = ArrayList()

    // keep track of created icon views to be reused.
    private var iconIndex = 0
    private val iconViews: ArrayList<ImageView> = ArrayList()

    // keep track of created image views to be reused.
    private var imageIndex = 0
    private val imageViews: ArrayList<ImageView> = ArrayList()

    // keep track of created line views to be reused.
    private var lineIndex = 0
    private val lineViews: ArrayList<View> = ArrayList()

    // keep track of created constraint views to be reused.
    private var constraintIndex = 0
    private val constraintLayouts: ArrayList<ConstraintLayout> = ArrayList()

    /**
     * Placeholder compared case-insensitively against each line's remapped text. A line that
     * equals it is bound as a download icon ImageView. A line that only contains it is shown as
     * text with the placeholder removed and an icon span appended.
     */
    private val iconDownloadStatus = "{icon-download-status}"

    /**
     * Style of the last bind, compared with == to decide whether restyling and constraints can be
     * skipped; it is only updated at the end of onBind.
     */
    private var previousStyle: TWXItemStyle? = null

    /**
     * Per-text-layer routing state, written by onBindTextView and onBindIconView as lines are
     * placed, and cleared at the start of each text layer and in reset(). textLayerHasCenter is
     * known before placement starts (some line centers vertically), while the Had flags record
     * which sections have received a view so far.
     */
    private var textLayerHasCenter: Boolean = false
    private var textLayerHadTop: Boolean = false
    private var textLayerHadCenterTop: Boolean = false
    private var textLayerHadCenter: Boolean = false
    private var textLayerHadCenterBottom: Boolean = false
    private var textLayerHadBottom: Boolean = false
    /**
     * Index of the last line in the current text layer whose layout centers vertically; once the
     * center has started, lines up to this index also go into the center section.
     */
    private var lastCenterIndex: Int = 0
    /**
     * Whether the line placed just before had a bottom margin; a line with only a bottom margin
     * opens the centerTop or bottom section only when the line before it had none.
     */
    private var prevHadBottom: Boolean = false
    /**
     * Sections of the container currently being bound. onBindContainer points them at that
     * container's children, so they are only valid for the text layer most recently passed to it.
     */
    private var centerTopLayout: LinearLayout? = null
    private var centerBottomLayout: LinearLayout? = null
    private var centerLayout: LinearLayout? = null
    private var topLayout: LinearLayout? = null
    private var bottomLayout: LinearLayout? = null

    /**
     * Set by onBindImageView and includeDownloadIconInImageView; when false, cleanup() leaves the
     * matching pool untouched for this bind.
     */
    private var shouldCleanImageViews: Boolean = true
    private var shouldCleanIconViews: Boolean = true

    /**
     * Entry point for each bind. item must be non-null because it is dereferenced with !! before
     * any layer is bound. Constraints are gathered in a fresh ConstraintSet and applied to the
     * root only when the style differs from the previous bind, because with the same style the
     * layer binders skip layoutLayer and margins and add nothing to the set.
     */
    fun onBind(
        collection: TWXCollection?,
        item: TWXContentItem?,
        itemStyle: TWXItemStyle,
        fonts: List<TWXCustomFont>?,
        showDebugInfo: Boolean
    ) {
        // Listeners are replaced on every bind so they capture the current item; the long click
        // returns true and consumes the event even when there is no listener.
        baseView!!.setOnClickListener {
            listener?.onContentItemClicked(item)
        }
        baseView!!.setOnLongClickListener {
            if (listener != null && item != null) {
                listener.onContentItemLongClicked(item)
            }
            true
        }

        // The item background falls back to transparent when the style has no color.
        baseView!!.setBackgroundColor(
            toColor(
                itemStyle.backgroundColor,
                Color.TRANSPARENT
            )
        )

        val set = ConstraintSet()
        // Equality with the last style drives every isSameStyle branch below.
        val isSameStyle = itemStyle == previousStyle
        val textLayers = itemStyle.textLayers
        val imageLayers = itemStyle.imageLayers
        val lineLayers = itemStyle.lineLayers
        val statusLayers = itemStyle.statusLayers
        val textLibrary = item!!.textLibrary
        // The style's layer lists are passed separately, and the item's textLibrary is passed as
        // texts, the map each line's text is remapped against.
        onBindPost(
            collection,
            item,
            itemStyle,
            set,
            isSameStyle,
            textLayers,
            imageLayers,
            lineLayers,
            statusLayers,
            textLibrary,
            fonts,
            showDebugInfo
        )

        if (!isSameStyle) {
            set.applyTo(baseView)
        }
        previousStyle = itemStyle
    }

    /**
     * Binds layers in stacking order: each binder appends its views to a parent as it goes, so
     * later layers draw over earlier ones, with image layers lowest, then text layers, line layers
     * and status layers on top. reset() must run first so the pools are reused from index zero,
     * and cleanup() must run last so only views past the used counts are dropped.
     */
    protected open fun onBindPost(
        collection: TWXCollection?,
        item: TWXContentItem?,
        itemStyle: TWXItemStyle?,
        set: ConstraintSet,
        isSameStyle: Boolean,
        textLayers: List<TWXTextLayer>?,
        imageLayers: List<TWXImageLayer>?,
        lineLayers: List<TWXLineLayer>?,
        statusLayers: List<TWXTextLayer>?,
        texts: Map<String, String>?,
        fonts: List<TWXCustomFont>?,
        debugMode: Boolean
    ) {
        reset()
        onBindTWXImageLayers(imageLayers, isSameStyle, collection, item, set, debugMode)
        onBindTWXTextLayers(collection, item, textLayers, fonts, isSameStyle, texts, set, debugMode)
        onBindTWXLineLayers(lineLayers, set, isSameStyle)
        onBindTWXTextLayers(collection, item, statusLayers, fonts, isSameStyle, texts, set, debugMode)

        cleanup()
    }

    /**
     * Each image layer is bound directly onto the root view.
     */
    private fun onBindTWXImageLayers(
        imageLayers: List<TWXImageLayer>?,
        isSameStyle: Boolean,
        collection: TWXCollection?,
        item: TWXContentItem?,
        set: ConstraintSet,
        debugMode: Boolean
    ) {
        if (imageLayers != null) {
            for (imageLayer in imageLayers) {
                onBindImageView(
                    isSameStyle, imageLayer, baseView!!, collection, item, set, debugMode
                )
            }
        }
    }

    /**
     * For each text layer, a container is taken from the pool, the routing flags are cleared, and
     * then the lines are placed in two passes.
     */
    protected fun onBindTWXTextLayers(
        collection: TWXCollection?,
        item: TWXContentItem?,
        textLayers: List<TWXTextLayer>?,
        fonts: List<TWXCustomFont>?,
        isSameStyle: Boolean,
        texts: Map<String, String>?,
        set: ConstraintSet,
        debugMode: Boolean
    ) {
        if (textLayers != null) {
            for (textLayer in textLayers) {
                // onBindContainer must run before the lines, because it sets the five section
                // fields that the line binders add to.
                val parent = onBindContainer(isSameStyle, textLayer, set, debugMode)
                textLayerHasCenter = false
                textLayerHadTop = false
                textLayerHadCenterTop = false
                textLayerHadCenter = false
                textLayerHadCenterBottom = false
                textLayerHadBottom = false
                lastCenterIndex = 0
                prevHadBottom = false
                // The first pass only finds whether any line centers vertically and where the last
                // such line is. Example: centered lines at indexes 1 and 3 give textLayerHasCenter
                // true and lastCenterIndex 3.
                if (textLayer.textLines != null) {
                    for (i in 0 until (textLayer.textLines!!.size)) {
                        val line = textLayer.textLines!![i]
                        if (line.layout != null) {
                            if (line.layout!!.centerVertically) {
                                textLayerHasCenter = true
                                lastCenterIndex = i
                            }
                        }
                    }

                    // Second pass: for each line, exactly one of the two binders creates a view
                    // (text unless the remapped text equals the placeholder), and the other only
                    // records a vertical-center flag. Example with lines A (top margin), B (bottom
                    // margin only), C (centered), D (no margins), E (bottom margin only): A goes
                    // to top, B to centerTop, C to center, D to centerBottom because index 3 is
                    // past lastCenterIndex 2, and E to bottom.
                    for (i in textLayer.textLines!!.indices) {
                        val line = textLayer.textLines!![i]
                        onBindTextView(collection, line, texts, fonts, i, debugMode)
                        onBindIconView(collection, item, line, texts, i, debugMode)
                    }

                    // Which sections were used picks which of the constructor's constraint sets
                    // lays out the container's five sections.
                    if (textLayerHadCenter) {
                        centerSet.applyTo(parent)
                    } else if (textLayerHadCenterTop || textLayerHadCenterBottom) {
                        centerButCenterInvisible.applyTo(parent)
                    } else {
                        noCenterSet.applyTo(parent)
                    }

                    // Sections that received no line in this pass are hidden with GONE.
                    if (!textLayerHadCenterTop) {
                        centerTopLayout!!.visibility = View.GONE
                    }
                    if (!textLayerHadCenterBottom) {
                        centerBottomLayout!!.visibility = View.GONE
                    }
                    if (!textLayerHadBottom) {
                        bottomLayout!!.visibility = View.GONE
                    }
                    if (!textLayerHadTop) {
                        topLayout!!.visibility = View.GONE
                    }
                }


            }
        }
    }

    /**
     * Each line layer becomes a plain View on the root; layers with a lineWidth of 0 or less
     * produce nothing and use no pool slot.
     */
    protected fun onBindTWXLineLayers(
        lineLayers: List<TWXLineLayer>?,
        set: ConstraintSet,
        isSameStyle: Boolean
    ) {
        if (lineLayers != null) {
            for (lineLayer in lineLayers) {
                onBindLineView(
                    isSameStyle,
                    lineLayer,
                    baseView!!,
                    set
                )
            }
        }
    }

    /**
     * Rewinds all pool counters to zero so this bind reuses pooled views from the start, and
     * clears the routing flags.
     */
    protected fun reset() {
        textIndex = 0
        imageIndex = 0
        iconIndex = 0
        lineIndex = 0
        constraintIndex = 0

        textLayerHasCenter = false
        textLayerHadTop = false
        textLayerHadCenterTop = false
        textLayerHadCenter = false
        textLayerHadCenterBottom = false
        textLayerHadBottom = false
        lastCenterIndex = 0
        prevHadBottom = false
    }

    /**
     * Drops pooled views past the counts this bind used. Icons, images, lines and texts are
     * detached and removed from their pools. Containers are only detached, so they can be reused
     * later with their sections intact. The image and icon pools are skipped when their flag is
     * false.
     */
    protected fun cleanup() {
        if (shouldCleanIconViews) {
            cleanUpView(iconViews, iconIndex, true)
        }
        if (shouldCleanImageViews) {
            cleanUpView(imageViews, imageIndex, true)
        }
        cleanUpView(lineViews, lineIndex, true)
        cleanUpView(textViews, textIndex, true)
        cleanUpView(constraintLayouts, constraintIndex, false)
    }

    /**
     * Returns null when the layer has no positive width.
     */
    private fun onBindLineView(
        isSameStyle: Boolean,
        lineLayer: TWXLineLayer,
        parent: ConstraintLayout,
        set: ConstraintSet
    ): View? {
        var view: View? = null
        if (lineLayer.lineWidth > 0) {
            // Reuses the pooled view at lineIndex, or creates one with a generated id so the
            // ConstraintSet can refer to it.
            view = if (lineIndex < lineViews.size) {
                lineViews[lineIndex]
            } else {
                val startView = View(context)
                startView.id = View.generateViewId()
                lineViews.add(startView)
                startView
            }
            // A reused view is detached first because addView throws for a view that already has a
            // parent; re-adding it also moves it to the top of the stacking order.
            if (view.parent != null) {
                (view.parent as ViewGroup).removeView(view)
            }
            parent.addView(view)

            // linePosition decides which of the four side flags passed to TWXBorderDrawable is
            // true; any other value passes false for every side, as a null position does.
            if (!isSameStyle) {
                if (lineLayer.linePosition != null) {
                    view.background = TWXBorderDrawable(
                        0,
                        toColor(lineLayer.lineColor, Color.BLACK),
                        toPx(lineLayer.lineWidth).toFloat(),
                        lineLayer.linePosition == "left",
                        lineLayer.linePosition == "right",
                        lineLayer.linePosition == "top",
                        lineLayer.linePosition == "bottom"
                    )
                } else {
                    view.background = TWXBorderDrawable(
                        0,
                        toColor(lineLayer.lineColor, Color.BLACK),
                        toPx(lineLayer.lineWidth).toFloat(),
                        false,
                        false,
                        false,
                        false
                    )
                }

                // A line layer's padding becomes ConstraintSet margins on the view rather than
                // view padding; null sides are skipped and each set side goes through toPx.
                val padding = lineLayer.padding
                if (padding != null) {
                    if (padding.left != null) {
                        set.setMargin(view.id, ConstraintSet.START, toPx(padding.left).toInt())
                    }
                    if (padding.right != null) {
                        set.setMargin(view.id, ConstraintSet.END, toPx(padding.right).toInt())
                    }
                    if (padding.bottom != null) {
                        set.setMargin(view.id, ConstraintSet.BOTTOM, toPx(padding.bottom).toInt())
                    }
                    if (padding.top != null) {
                        set.setMargin(view.id, ConstraintSet.TOP, toPx(padding.top).toInt())
                    }
                }
                layoutLayer(lineLayer, view.id, set)
            }

            // Counted only when a view was actually bound, so cleanup keeps exactly the line views
            // that were used.
            lineIndex++
        }
        return view
    }

    /**
     * Linear search that returns the first font whose id equals fontId, or null when fonts is null
     * or nothing matches.
     */
    private fun getCustomFont(fontId: String?, fonts: List<TWXCustomFont>?): TWXCustomFont? {
        if (fonts == null) return null
        for (font in fonts) {
            if (font.id == fontId) {
                return font
            }
        }
        return null
    }

    /**
     * Binds one image layer to a pooled ImageView on the root. Nothing is bound when the layer
     * names no image. The result is null in that case and also when the view already shows the
     * same tagged URL.
     */
    private fun onBindImageView(
        isSameStyle: Boolean,
        imageLayer: TWXImageLayer,
        parent: ConstraintLayout,
        collection: TWXCollection?,
        item: TWXContentItem?,
        set: ConstraintSet,
        debugMode: Boolean
    ): ImageView? {
        var view: ImageView? = null
        if (imageLayer.image != null) {
            val imageView = if (imageIndex < imageViews.size) {
                imageViews[imageIndex]
            } else {
                val startView = ImageView(context)
                startView.id = View.generateViewId()
                imageViews.add(startView)
                startView
            }
            view = imageView

            // url stays empty when the item lacks the image or there is no project; that path
            // clears the view, and its posted load returns at the empty check.
            var url: String? = ""
            // imageView.width and height are still 0 for a new view that has not been laid out.
            if (item!!.hasImage(imageLayer.image!!) && project != null) {
                // The last argument is true only for a non-free collection that has a preview
                // collection id.
                url = item.getImage(
                    imageLayer.image!!,
                    !project.offlineMode,
                    imageView.width,
                    imageView.height,
                    collection != null && collection.isFree == false && collection.previewCollectionId != null
                )

                val uri = Uri.parse(url)

                // The tag keeps only the path and the v query parameter, so changes to other
                // parameters do not force a reload. Example: img/a.jpg?w=300&v=7 is tagged
                // img/a.jpg?v=7, and img/a.jpg?w=300 becomes img/a.jpg.
                val tagUrl = if (uri.getQueryParameter("v") != null) {
                    url?.substringBefore("?") + "?v=" + uri.getQueryParameter("v")
                } else {
                    url?.substringBefore("?")
                }

                // Same tagged URL as the view already shows: nothing is reloaded, imageIndex moves
                // on to the next pooled view, and image cleanup is turned off for this bind.
                if (view.tag != null && view.tag.toString().equals(tagUrl, true)) {
                    shouldCleanImageViews = false
                    imageIndex++
                    return null
                } else {
                    shouldCleanImageViews = true
                }

                view.tag = tagUrl

                // The old drawable is cleared before the new load so a recycled view does not keep
                // showing the previous item's image meanwhile.
                imageView.setImageDrawable(null)
                if (!isSameStyle) {
                    if (debugMode) {
                        view.background =
                            debugDrawable(
                                toColor(imageLayer.backgroundColor, Color.TRANSPARENT),
                                Color.BLUE
                            )
                    } else {
                        imageView.setBackgroundColor(
                            toColor(
                                imageLayer.backgroundColor,
                                Color.TRANSPARENT
                            )
                        )
                    }

                    if (item.title != null) {
                        imageView.contentDescription =
                            "${item.contentType} ${item.title}"
                    }
                    // setPadding reads the background set just above to add its border widths, so
                    // it must stay after the background assignment.
                    setPadding(imageView, imageLayer.padding)
                    layoutLayer(imageLayer, imageView.id, set)
                }

                // The cast holds because image views are only ever added to the root
                // ConstraintLayout in this class.
                if (imageView.parent != null) {
                    (imageView.parent as ConstraintLayout).removeView(imageView)
                }
                parent.addView(imageView)

                // Loading is posted, so it runs after this bind, and the parent's width and height
                // are read only when the runnable executes. The last argument is true outside
                // reviewer mode, which makes the first attempt cache-only.
                imageView.post {
                    loadImage(
                        url,
                        parent,
                        imageLayer,
                        imageView,
                        !TWXReaderSettings.isReviewerMode
                    )
                }
            } else {
                imageView.setImageDrawable(null)
                // The tag goes with the image, so a later bind to the same URL loads it again.
                imageView.tag = null
                if (!isSameStyle) {
                    if (debugMode) {
                        view.background =
                            debugDrawable(
                                toColor(imageLayer.backgroundColor, Color.TRANSPARENT),
                                Color.BLUE
                            )
                    } else {
                        imageView.setBackgroundColor(
                            toColor(
                                imageLayer.backgroundColor,
                                Color.TRANSPARENT
                            )
                        )
                    }

                    if (item.title != null) {
                        imageView.contentDescription =
                            "${item.contentType} ${item.title}"
                    }
                    setPadding(imageView, imageLayer.padding)
                    layoutLayer(imageLayer, imageView.id, set)
                }

                if (imageView.parent != null) {
                    (imageView.parent as ConstraintLayout).removeView(imageView)
                }
                parent.addView(imageView)

                // This runs with the empty url, so loadImage returns without starting a request.
                imageView.post {
                    loadImage(
                        url,
                        parent,
                        imageLayer,
                        imageView,
                        !TWXReaderSettings.isReviewerMode
                    )
                }
            }

            // Counted only for bound layers; the same-URL path above advances the counter itself
            // before returning.
            imageIndex++
        }
        return view
    }

    /**
     * Starts a Picasso request sized from the parent. With isOffline true the request may not use
     * the network; otherwise it bypasses the memory and HTTP caches. Any exception while building
     * the request is logged and leaves the view empty; this includes Picasso rejecting a resize
     * with a negative size or with both sizes zero.
     */
    private fun loadImage(
        url: String?,
        parent: ConstraintLayout,
        imageLayer: TWXImageLayer,
        imageView: ImageView,
        isOffline: Boolean
    ) {
        if (url.isNullOrEmpty()) {
            return
        }

        try {
            var requestCreator = if (isOffline) {
                Picasso.get().load(url).networkPolicy(NetworkPolicy.OFFLINE)
            } else {
                Picasso.get().load(url).memoryPolicy(MemoryPolicy.NO_CACHE)
                    .networkPolicy(NetworkPolicy.NO_CACHE)
            }

            // The target size is the parent's size minus the image view's padding. Example: a
            // 300x200 parent with 10 px padding on each side gives 280x180. A parent that reports
            // 0 yields negative sizes.
            val calculatedWidth = parent.width - imageView.paddingLeft - imageView.paddingRight
            val calculatedHeight = parent.height - imageView.paddingTop - imageView.paddingBottom

            // contentMode maps to a Picasso transform plus a scale type, and unknown values behave
            // like center. Only scaleAspectFill uses fit(), which waits for the ImageView's own
            // measured size instead of the parent's.
            when (imageLayer.contentMode) {
                "center" -> {
                    requestCreator.centerInside()
                    requestCreator.resize(calculatedWidth, calculatedHeight)
                    imageView.scaleType = ImageView.ScaleType.CENTER
                }
                "scaleToFill" -> {
                    requestCreator.centerInside()
                    requestCreator.resize(calculatedWidth, calculatedHeight)
                    imageView.scaleType = ImageView.ScaleType.FIT_XY
                }
                "scaleAspectFit" -> {
                    requestCreator.centerInside()
                    requestCreator.resize(calculatedWidth, calculatedHeight)
                    imageView.scaleType = ImageView.ScaleType.FIT_CENTER
                }
                "scaleAspectFill" -> {
                    requestCreator.centerCrop()
                    requestCreator.fit()
                    imageView.scaleType = ImageView.ScaleType.CENTER_CROP
                }
                else -> {
                    requestCreator.centerInside()
                    requestCreator.resize(calculatedWidth, calculatedHeight)
                    imageView.scaleType = ImageView.ScaleType.CENTER
                }
            }

            if (calculatedWidth > 0 && calculatedHeight > 0) {
                requestCreator.into(imageView, object : com.squareup.picasso.Callback {
                    // The fallback call passes isOffline false, so it can fail at most once more
                    // and does not repeat.
                    override fun onError(e: Exception) {
                        // fall back to loading from the network once
                        if (isOffline) {
                            loadImage(url, parent, imageLayer, imageView, false)
                        }
                    }

                    override fun onSuccess() {

                    }

                })
            } else {
                requestCreator.into(imageView, object : com.squareup.picasso.Callback {
                    override fun onError(e: Exception) {
                        // fall back to loading from the network once
                        if (isOffline) {
                            loadImage(url, parent, imageLayer, imageView, false)
                        }
                    }

                    override fun onSuccess() {

                    }

                })
            }
        } catch (e: Exception) {
            TWXLogger.error(e)
        }
    }

    /**
     * Builds a debug background: a TWXBorderDrawable with border width 3f on all four sides and
     * setInnerBorder(true). setPadding only adds border widths for drawables whose isInnerBorder
     * is false. A fully transparent background is replaced by a random color, and AND-ing it with
     * 0x55FFFFFF caps its alpha byte at 0x55 so the fill stays translucent.
     */
    private fun debugDrawable(backgroundColor: Int, borderColor: Int): Drawable {
        val debugDrawable: TWXBorderDrawable
        if (Color.alpha(backgroundColor) != 0) {
            debugDrawable = TWXBorderDrawable(
                backgroundColor,
                borderColor,
                3f,
                true,
                true,
                true,
                true
            )
            debugDrawable.setInnerBorder(true)
        } else {
            debugDrawable =
                TWXBorderDrawable(
                    TWXColorKit.randomColor() and 0x55FFFFFF,
                    borderColor,
                    3f,
                    true,
                    true,
                    true,
                    true
                )
            debugDrawable.setInnerBorder(true)
        }
        return debugDrawable
    }

    /**
     * Binds one line as a pooled TWXTextView unless its remapped text is exactly the placeholder.
     * In that case no view is created, the result is null, and only a vertical-center flag is
     * recorded for routing. layoutParam is rebuilt on each call, so no margins or gravity carry
     * over from the view's previous use.
     */
    private fun onBindTextView(
        collection: TWXCollection?,
        line: TWXTextLine,
        texts: Map<String, String>?,
        fonts: List<TWXCustomFont>?,
        index: Int,
        debugMode: Boolean
    ): TextView? {
        val text = line.text
        var view: TWXTextView? = null
        val layoutParam = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        // The line text is passed through TWXString.remapString with the item's texts before any
        // placeholder check.
        val finalText = TWXString.remapString(text, texts)
        val isDownloadStatus = finalText.equals(iconDownloadStatus, true)
        var showIcon = false

        if (!isDownloadStatus) {
            // A line that only contains the placeholder is shown without it, and showIcon later
            // appends the icon span.
            val s = if (finalText.contains(iconDownloadStatus, true)) {
                finalText.replace(iconDownloadStatus, "")
            } else {
                finalText
            }
            showIcon = finalText.contains(iconDownloadStatus, true)
            view = if (textIndex < textViews.size) {
                textViews[textIndex]
            } else {
                val startView = TWXTextView(context)
                startView.id = View.generateViewId()
                textViews.add(startView)
                startView
            }

            // textTransform applies to the text with the placeholder already removed; unknown
            // values leave it unchanged.
            var finalText = ""
            if (line.style != null) {
                if (line.style!!.textTransform != null) {
                    finalText = when (line.style!!.textTransform) {
                        "lowercase" -> s.lowercase(Locale.getDefault())
                        "uppercase" -> s.uppercase(Locale.getDefault())
                        "titlecase" -> TWXString.toTitleCase(s)
                        else -> s
                    }
                } else {
                    finalText = s
                }
            } else {
                finalText = s
            }

            // Blank text without an icon is hidden but given a single space, so the INVISIBLE view
            // still holds one line of height in its section.
            if (finalText.trim { it <= ' ' }.isEmpty() && !showIcon) {
                view.visibility = View.INVISIBLE
                view.text = " "
            } else {
                view.visibility = View.VISIBLE
                view.text = finalText
            }
            view.gravity = Gravity.TOP
            if (line.style != null) {
                val overridingLineStyle = line.style
                if (debugMode) {
                    view.background =
                        debugDrawable(
                            toColor(overridingLineStyle!!.backgroundColor, Color.TRANSPARENT),
                            Color.RED
                        )
                } else {
                    view.background = TWXBorderDrawable(
                        toColor(overridingLineStyle!!.backgroundColor, Color.TRANSPARENT),
                        toColor(overridingLineStyle.borderColor, Color.BLACK),
                        toPx(overridingLineStyle.borderWidth).toFloat(),
                        overridingLineStyle.isHasLeftBorder,
                        overridingLineStyle.isHasRightBorder,
                        overridingLineStyle.isHasTopBorder,
                        overridingLineStyle.isHasBottomBorder
                    )
                }
                view.setTextColor(toColor(overridingLineStyle.textColor, Color.BLACK))
                if (overridingLineStyle.font != null) {
                    // The font size is reduced by 2 before the sp conversion, and a font without a
                    // size throws. Example: size 16 becomes 14 sp, which is 28 px at a scaled
                    // density of 2.
                    view.setTextSize(
                        TypedValue.COMPLEX_UNIT_PX,
                        spToPx((overridingLineStyle.font!!.size!! - 2).toFloat()).toFloat()
                    )

                    val customFont = getCustomFont(overridingLineStyle.font!!.id, fonts)
                    if (customFont != null) {
                        view.typeface = customFont.getTypeface(context)
                    } else {
                        // Without a matching custom font, the font id itself selects the look. The
                        // italic and bold markers combine into a Typeface style, and the first of
                        // thin, light, medium, bold or black found picks the family. Example: an
                        // id like title-bold-italic gives sans-serif-bold with BOLD_ITALIC. The id
                        // must be non-null here.
                        val weight = when {
                            overridingLineStyle.font!!.id!!.contains("italic") && overridingLineStyle.font!!.id!!.contains(
                                "bold"
                            ) -> Typeface.BOLD_ITALIC
                            overridingLineStyle.font!!.id!!.contains("italic") -> Typeface.ITALIC
                            overridingLineStyle.font!!.id!!.contains("bold") -> Typeface.BOLD
                            else -> Typeface.NORMAL
                        }

                        val typeface = when {
                            overridingLineStyle.font!!.id!!.contains("thin") -> Typeface.create(
                                "sans-serif-thin",
                                weight
                            )
                            overridingLineStyle.font!!.id!!.contains("light") -> Typeface.create(
                                "sans-serif-light",
                                weight
                            )
                            overridingLineStyle.font!!.id!!.contains("medium") -> Typeface.create(
                                "sans-serif-medium",
                                weight
                            )
                            overridingLineStyle.font!!.id!!.contains("bold") -> Typeface.create(
                                "sans-serif-bold",
                                weight
                            )
                            overridingLineStyle.font!!.id!!.contains("black") -> Typeface.create(
                                "sans-serif-black",
                                weight
                            )
                            else -> Typeface.create("sans-serif", weight)
                        }

                        view.typeface = typeface
                    }
                } else {
                    view.typeface = Typeface.DEFAULT
                }

                // justify keeps start alignment and turns on inter-word justification, which only
                // exists from API 29 (Q); older devices get start-aligned text.
                if (overridingLineStyle.textAlignment != null) {
                    when (overridingLineStyle.textAlignment) {
                        "center" -> view.textAlignment = View.TEXT_ALIGNMENT_CENTER
                        "justify" -> {
                            view.textAlignment = View.TEXT_ALIGNMENT_VIEW_START
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                view.justificationMode =
                                    android.text.Layout.JUSTIFICATION_MODE_INTER_WORD
                            }
                        }
                        "left" -> view.textAlignment = View.TEXT_ALIGNMENT_TEXT_START
                        "right" -> view.textAlignment = View.TEXT_ALIGNMENT_TEXT_END
                        else -> view.textAlignment = View.TEXT_ALIGNMENT_TEXT_START
                    }
                } else {
                    view.textAlignment = View.TEXT_ALIGNMENT_TEXT_START
                }

                // lineHeightMultiple is required whenever a style is present; it becomes the line
                // spacing multiplier with no added spacing.
                view.setLineSpacing(
                    0f,
                    overridingLineStyle.lineHeightMultiple!!.toFloat()
                )
            } else {
                // Without a style, the styled properties are reset, because a pooled view may
                // still carry another line's settings.
                view.setBackgroundColor(Color.TRANSPARENT)
                view.setTextColor(Color.BLACK)
                view.textAlignment = View.TEXT_ALIGNMENT_INHERIT
                view.setLineSpacing(0f, 1f)
                view.typeface = Typeface.DEFAULT
            }
            // Padding is set after the background so border widths are included. Any non-null
            // margin counts as present here, even 0.0, which maps to 0 px.
            if (line.layout != null) {
                val layout = line.layout
                setPadding(view, layout!!.padding)
                var hasStart = false
                var hasEnd = false
                var hasBottom = false
                var hasTop = false

                if (layout.margins != null) {
                    val margins = layout.margins
                    if (margins!!.left != null) {
                        layoutParam.leftMargin = toPx(margins.left)
                        hasStart = true
                    }
                    if (margins.right != null) {
                        layoutParam.rightMargin = toPx(margins.right)
                        hasEnd = true
                    }
                    if (margins.bottom != null) {
                        layoutParam.bottomMargin = toPx(margins.bottom)
                        hasBottom = true
                    }
                    if (margins.top != null) {
                        layoutParam.topMargin = toPx(margins.top)
                        hasTop = true
                    }
                }

                // Horizontal placement: explicit centering, or margins on both sides, centers the
                // view; an end margin alone aligns it to the end; otherwise it goes to the start.
                // Margins on both sides without explicit centering also stretch the view to the
                // section width.
                if (layout.centerHorizontally) {
                    layoutParam.gravity = Gravity.CENTER_HORIZONTAL
                } else if (hasStart && hasEnd) {
                    layoutParam.gravity = Gravity.CENTER_HORIZONTAL
                } else if (hasEnd) {
                    layoutParam.gravity = Gravity.END
                } else {
                    layoutParam.gravity = Gravity.START
                }

                if (hasStart && hasEnd && !layout.centerHorizontally) {
                    layoutParam.width = ViewGroup.LayoutParams.MATCH_PARENT
                } else {
                    layoutParam.width = ViewGroup.LayoutParams.WRAP_CONTENT
                }

                // Section routing: a centered line, or any line up to lastCenterIndex once the
                // center has started, goes to center. Before the center, a line with only a bottom
                // margin (whose predecessor had none) opens centerTop, and every later line
                // follows it there; after the center, the same test opens bottom, and otherwise
                // the line goes to centerBottom. When no line is centered, the test chooses
                // between bottom and top.
                if (layout.centerVertically || textLayerHadCenter && index <= lastCenterIndex) {
                    recycleTextViewIfNeeded(view, centerLayout!!)
                    textLayerHadCenter = true
                } else if (textLayerHasCenter) {
                    if (!textLayerHadCenter) {
                        if (hasBottom && !hasTop && !prevHadBottom || textLayerHadCenterTop) {
                            recycleTextViewIfNeeded(view, centerTopLayout!!)
                            textLayerHadCenterTop = true
                        } else {
                            recycleTextViewIfNeeded(view, topLayout!!)
                            textLayerHadTop = true
                        }
                    } else if (hasBottom && !hasTop && !prevHadBottom || textLayerHadBottom) {
                        recycleTextViewIfNeeded(view, bottomLayout!!)
                        textLayerHadBottom = true
                    } else {
                        recycleTextViewIfNeeded(view, centerBottomLayout!!)
                        textLayerHadCenterBottom = true
                    }
                } else {
                    if (hasBottom && !hasTop && !prevHadBottom || textLayerHadBottom) {
                        recycleTextViewIfNeeded(view, bottomLayout!!)
                        textLayerHadBottom = true
                    } else {
                        textLayerHadTop = true
                        recycleTextViewIfNeeded(view, topLayout!!)
                    }
                }

                // numberOfLines 0 means unlimited, and a null value throws.
                if (layout.numberOfLines == 0) {
                    view.maxLines = Integer.MAX_VALUE
                } else {
                    view.maxLines = layout.numberOfLines!!
                }

                // prevHadBottom is only updated for lines that have a layout.
                prevHadBottom = hasBottom
            } else {
                // Without a layout, the view gets only its background's border widths as padding,
                // unlimited lines and no section placement in this method.
                setPadding(view, null)
                view.maxLines = Integer.MAX_VALUE
            }
            // No font padding and end ellipsis apply to every bound text view, and the layoutParam
            // built above replaces the view's old params.
            view.includeFontPadding = false
            view.ellipsize = TextUtils.TruncateAt.END
            view.layoutParams = layoutParam
            textIndex++
        } else {
            if (line.layout != null) {
                val lineLayout = line.layout
                if (lineLayout!!.centerVertically) {
                    textLayerHadCenter = true
                }
            }
        }

        // The icon span is added after the text and style are final, since it reads the view's
        // text and line height.
        if (showIcon) {
            includeDownloadIconInTextView(collection, view!!, line)
        }

        return view
    }

    /**
     * Counterpart of onBindTextView for a line whose remapped text equals the placeholder: it
     * binds a pooled ImageView with the download icon and routes it into the sections by the same
     * rules. For any other line it returns null and only records a vertical-center flag, so
     * routing sees one sequence of lines whichever binder handles each line.
     */
    private fun onBindIconView(
        collection: TWXCollection?,
        item: TWXContentItem?,
        line: TWXTextLine,
        texts: Map<String, String>?,
        index: Int,
        debugMode: Boolean
    ): ImageView? {
        val text = line.text
        var view: ImageView? = null
        val layoutParam = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        val finalText = TWXString.remapString(text, texts)
        val isDownloadStatus = finalText.equals(iconDownloadStatus, true)

        if (isDownloadStatus) {
            view = if (iconIndex < iconViews.size) {
                iconViews[iconIndex]
            } else {
                val startView = ImageView(context)
                startView.id = View.generateViewId()
                iconViews.add(startView)
                startView
            }
            val iconView = view

            // text size
            var textSize: Double? = null
            // The icon's square size comes from the line's font size in dp, without the 2-unit
            // reduction applied to text. Example: size 16 at a density of 2 gives a 32 px bitmap.
            // Without a font, the drawable keeps its intrinsic size.
            if (line.style != null && line.style!!.font != null) {
                textSize = line.style!!.font!!.size
            }
            var size: Int? = null
            if (textSize != null) {
                size = dpToPx(textSize.toFloat())
            }
            includeDownloadIconInImageView(collection, item, iconView, size)

            if (line.style != null) {
                val overridingLineStyle = line.style

                if (debugMode) {
                    iconView.background =
                        debugDrawable(
                            toColor(overridingLineStyle!!.backgroundColor, Color.TRANSPARENT),
                            Color.RED
                        )
                } else {
                    iconView.background = TWXBorderDrawable(
                        toColor(overridingLineStyle!!.backgroundColor, Color.TRANSPARENT),
                        toColor(overridingLineStyle.borderColor, Color.BLACK),
                        toPx(overridingLineStyle.borderWidth).toFloat(),
                        overridingLineStyle.isHasLeftBorder,
                        overridingLineStyle.isHasRightBorder,
                        overridingLineStyle.isHasTopBorder,
                        overridingLineStyle.isHasBottomBorder
                    )
                }
                // The line's text color tints the icon. textAlignment only sets gravity here, and
                // the layout margins below can override it.
                iconView.setColorFilter(toColor(overridingLineStyle.textColor, Color.BLACK))
                if (overridingLineStyle.textAlignment != null) {
                    when (overridingLineStyle.textAlignment) {
                        "center" -> layoutParam.gravity = Gravity.CENTER_HORIZONTAL
                        "justify" -> layoutParam.gravity = Gravity.START
                        "left" -> layoutParam.gravity = Gravity.START
                        "right" -> layoutParam.gravity = Gravity.END
                        else -> layoutParam.gravity = Gravity.START
                    }
                } else {
                    layoutParam.gravity = Gravity.START
                }
            } else {
                iconView.setBackgroundColor(Color.TRANSPARENT)
                iconView.textAlignment = View.TEXT_ALIGNMENT_INHERIT
                iconView.setColorFilter(Color.GRAY)
            }

            if (line.layout != null) {
                val layout = line.layout
                setPadding(iconView, layout!!.padding)
                var hasStart = false
                var hasEnd = false
                var hasBottom = false
                var hasTop = false

                // Unlike the text binder, a margin of 0.0 counts as absent. With a 0.0 left margin
                // and an 8 right margin, an icon gets END gravity, while a text view with the same
                // margins is centered and stretched.
                if (layout.margins != null) {
                    val margins = layout.margins
                    if (margins!!.left != null && margins.left != 0.0) {
                        layoutParam.leftMargin = toPx(margins.left)
                        hasStart = true
                    }
                    if (margins.right != null && margins.right != 0.0) {
                        layoutParam.rightMargin = toPx(margins.right)
                        hasEnd = true
                    }
                    if (margins.bottom != null && margins.bottom != 0.0) {
                        layoutParam.bottomMargin = toPx(margins.bottom)
                        hasBottom = true
                    }
                    if (margins.top != null && margins.top != 0.0) {
                        layoutParam.topMargin = toPx(margins.top)
                        hasTop = true
                    }
                }

                if (layout.centerHorizontally) {
                    layoutParam.gravity = Gravity.CENTER_HORIZONTAL
                } else if (hasStart && hasEnd) {
                    layoutParam.gravity = Gravity.CENTER_HORIZONTAL
                } else if (hasEnd) {
                    layoutParam.gravity = Gravity.END
                } else {
                    layoutParam.gravity = Gravity.START
                }

                if (hasStart && hasEnd && !layout.centerHorizontally) {
                    layoutParam.width = ViewGroup.LayoutParams.MATCH_PARENT
                } else {
                    layoutParam.width = ViewGroup.LayoutParams.WRAP_CONTENT
                }

                // Same section routing as onBindTextView, sharing its flags, so the text and icon
                // lines of one layer are routed as a single sequence.
                if (layout.centerVertically || textLayerHadCenter && index <= lastCenterIndex) {
                    recycleImageViewIfNeeded(iconView, centerLayout!!)
                    textLayerHadCenter = true
                } else if (textLayerHasCenter) {
                    if (!textLayerHadCenter) {
                        if (hasBottom && !hasTop && !prevHadBottom || textLayerHadCenterTop) {
                            recycleImageViewIfNeeded(iconView, centerTopLayout!!)
                            textLayerHadCenterTop = true
                        } else {
                            recycleImageViewIfNeeded(iconView, topLayout!!)
                            textLayerHadTop = true
                        }
                    } else if (hasBottom && !hasTop && !prevHadBottom || textLayerHadBottom) {
                        recycleImageViewIfNeeded(iconView, bottomLayout!!)
                        textLayerHadBottom = true
                    } else {
                        recycleImageViewIfNeeded(iconView, centerBottomLayout!!)
                        textLayerHadCenterBottom = true
                    }
                } else {
                    if (hasBottom && !hasTop && !prevHadBottom || textLayerHadBottom) {
                        recycleImageViewIfNeeded(iconView, bottomLayout!!)
                        textLayerHadBottom = true
                    } else {
                        textLayerHadTop = true
                        recycleImageViewIfNeeded(iconView, topLayout!!)
                    }
                }

                // Like the text binder, only lines with a layout update prevHadBottom.
                prevHadBottom = hasBottom
            } else {
                setPadding(iconView, null)
            }

            iconView.layoutParams = layoutParam
            iconIndex++
        } else {
            if (line.layout != null) {
                val lineLayout = line.layout
                if (lineLayout!!.centerVertically) {
                    textLayerHadCenter = true
                }
            }
        }
        return view
    }

    /**
     * Moves the view to the end of the target section, detaching it from any previous parent
     * first, because addView throws for a view that is still attached.
     */
    private fun recycleTextViewIfNeeded(textView: TextView, parent: ViewGroup) {
        if (textView.parent != null) {
            (textView.parent as ViewGroup).removeView(textView)
            parent.addView(textView)
        } else {
            parent.addView(textView)
        }
    }

    /**
     * Same as recycleTextViewIfNeeded, for image views.
     */
    private fun recycleImageViewIfNeeded(imageView: ImageView, parent: ViewGroup) {
        if (imageView.parent != null) {
            (imageView.parent as ViewGroup).removeView(imageView)
            parent.addView(imageView)
        } else {
            parent.addView(imageView)
        }
    }

    /**
     * Returns the container for one text layer and points the five section fields at its children.
     * Pooled containers are reused, with their sections found by fixed ids. New containers get
     * five vertical LinearLayouts with 0 width, meaning match constraints, whose mutual
     * constraints come from the constructor's sets. centerTop and bottom use BOTTOM gravity, so
     * they pack their children at their bottom edge.
     */
    private fun onBindContainer(
        isSameStyle: Boolean,
        layer: TWXTextLayer,
        set: ConstraintSet,
        debugMode: Boolean
    ): ConstraintLayout {
        val parent: ConstraintLayout
        if (constraintIndex < constraintLayouts.size) {
            parent = constraintLayouts[constraintIndex]
            centerTopLayout = parent.findViewById(R.id.center_top_container)
            centerBottomLayout = parent.findViewById(R.id.center_bottom_container)
            centerLayout = parent.findViewById(R.id.center_container)
            topLayout = parent.findViewById(R.id.top_container)
            bottomLayout = parent.findViewById(R.id.bottom_container)
        } else {
            parent = ConstraintLayout(context)
            parent.id = View.generateViewId()

            centerTopLayout = LinearLayout(context)
            centerTopLayout!!.id = R.id.center_top_container
            centerTopLayout!!.gravity = Gravity.BOTTOM
            centerTopLayout!!.orientation = LinearLayout.VERTICAL

            centerBottomLayout = LinearLayout(context)
            centerBottomLayout!!.id = R.id.center_bottom_container
            centerBottomLayout!!.orientation = LinearLayout.VERTICAL

            centerLayout = LinearLayout(context)
            centerLayout!!.id = R.id.center_container
            centerLayout!!.orientation = LinearLayout.VERTICAL

            topLayout = LinearLayout(context)
            topLayout!!.id = R.id.top_container
            topLayout!!.orientation = LinearLayout.VERTICAL

            bottomLayout = LinearLayout(context)
            bottomLayout!!.orientation = LinearLayout.VERTICAL
            bottomLayout!!.gravity = Gravity.BOTTOM
            bottomLayout!!.id = R.id.bottom_container

            parent.addView(topLayout, ConstraintLayout.LayoutParams(0, ConstraintLayout.LayoutParams.WRAP_CONTENT))
            parent.addView(centerTopLayout, ConstraintLayout.LayoutParams(0, ConstraintLayout.LayoutParams.WRAP_CONTENT))
            parent.addView(centerLayout, ConstraintLayout.LayoutParams(0, ConstraintLayout.LayoutParams.WRAP_CONTENT))
            parent.addView(centerBottomLayout, ConstraintLayout.LayoutParams(0, ConstraintLayout.LayoutParams.WRAP_CONTENT))
            parent.addView(bottomLayout, ConstraintLayout.LayoutParams(0, ConstraintLayout.LayoutParams.WRAP_CONTENT))

            constraintLayouts.add(parent)
        }

        // Removing and re-adding moves the container to the end of the root's children, above
        // views bound before it; removeView does nothing for a new container that is not yet a
        // child.
        baseView!!.removeView(parent)
        baseView!!.addView(parent)

        // Debug mode gives each section a distinct border color; otherwise section backgrounds are
        // cleared, so a reused container carries no debug borders.
        if (debugMode) {
            topLayout!!.background =
                debugDrawable(Color.TRANSPARENT, Color.YELLOW)
            centerTopLayout!!.background =
                debugDrawable(Color.TRANSPARENT, Color.MAGENTA)
            centerLayout!!.background =
                debugDrawable(Color.TRANSPARENT, TWXColorKit.parseColor("#800080"))
            centerBottomLayout!!.background =
                debugDrawable(Color.TRANSPARENT, TWXColorKit.parseColor("#ffc3a0"))
            bottomLayout!!.background =
                debugDrawable(Color.TRANSPARENT, TWXColorKit.parseColor("#ffa5ff"))
            parent.background =
                debugDrawable(
                    toColor(layer.backgroundColor, Color.TRANSPARENT),
                    TWXColorKit.parseColor("#065535")
                )
        } else {
            centerTopLayout!!.background = null
            centerBottomLayout!!.background = null
            centerLayout!!.background = null
            topLayout!!.background = null
            bottomLayout!!.background = null
            parent.setBackgroundColor(toColor(layer.backgroundColor, Color.TRANSPARENT))
        }

        // Sections lose their padding before the container gets the layer's padding, and the
        // container is only laid out in the set when the style changed.
        if (!isSameStyle) {
            setPadding(centerTopLayout, null)
            setPadding(centerBottomLayout, null)
            setPadding(centerLayout, null)
            setPadding(topLayout, null)
            setPadding(bottomLayout, null)

            setPadding(parent, layer.padding)
            layoutLayer(layer, parent.id, set)
        }
        constraintIndex++
        return parent
    }

    /**
     * Pins the view to all four parent edges, then sizes one dimension as a fraction of the parent
     * and uses bias to push the view to one edge. Example: position bottom with relativeSize 0.25
     * spans the full width, takes 25% of the height and sits at the bottom. A null position is
     * stored back on the layer as an empty string and, like any unknown value, behaves as left.
     * relativeSize must be non-null.
     */
    private fun layoutLayer(
        layer: TWXBaseLayer,
        viewId: Int,
        set: ConstraintSet
    ) {
        if (layer.position == null) {
            layer.position = ""
        }
        set.connect(viewId, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
        set.connect(viewId, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
        set.connect(viewId, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
        set.connect(viewId, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
        when (layer.position) {
            "top" -> {
                set.constrainWidth(viewId, 0)
                set.constrainPercentHeight(viewId, layer.relativeSize!!.toFloat())
                set.setVerticalBias(viewId, 0f)
            }
            "right" -> {
                set.constrainHeight(viewId, 0)
                set.constrainPercentWidth(viewId, layer.relativeSize!!.toFloat())
                set.setHorizontalBias(viewId, 1f)
            }
            "bottom" -> {
                set.constrainWidth(viewId, 0)
                set.constrainPercentHeight(viewId, layer.relativeSize!!.toFloat())
                set.setVerticalBias(viewId, 1f)
            }
            "left" -> {
                set.constrainHeight(viewId, 0)
                set.constrainPercentWidth(viewId, layer.relativeSize!!.toFloat())
                set.setHorizontalBias(viewId, 0f)
            }
            else -> {
                set.constrainHeight(viewId, 0)
                set.constrainPercentWidth(viewId, layer.relativeSize!!.toFloat())
                set.setHorizontalBias(viewId, 0f)
            }
        }
    }

    /**
     * Sets padding per side as the border width of the background plus the inset, passed through
     * toPx. Border widths count only when the background is a TWXBorderDrawable whose
     * isInnerBorder is false. The view must be non-null, with its background already set. Example:
     * a left border width of 2 and an inset of 8 give toPx(10.0) on the left; a null inset adds
     * nothing.
     */
    private fun setPadding(v: View?, c: TWXInsets?) {
        var leftBorderWidth = 0.0
        var rightBorderWidth = 0.0
        var topBorderWidth = 0.0
        var bottomBorderWidth = 0.0
        val drawable = v!!.background
        if (drawable is TWXBorderDrawable && !drawable.isInnerBorder) {
            leftBorderWidth = drawable.leftBorderWidth.toDouble()
            rightBorderWidth = drawable.rightBorderWidth.toDouble()
            topBorderWidth = drawable.topBorderWidth.toDouble()
            bottomBorderWidth = drawable.bottomBorderWidth.toDouble()
        }
        if (c != null) {
            if (c.left != null) leftBorderWidth += c.left!!
            if (c.right != null) rightBorderWidth += c.right!!
            if (c.top != null) topBorderWidth += c.top!!
            if (c.bottom != null) bottomBorderWidth += c.bottom!!
        }
        v.setPadding(
            toPx(leftBorderWidth),
            toPx(topBorderWidth),
            toPx(rightBorderWidth),
            toPx(bottomBorderWidth)
        )
    }

    /**
     * A null color falls back to defaultColor. Otherwise hex must be non-null, and it is parsed
     * with the color's alpha, with defaultColor handed to the parser as well.
     */
    protected fun toColor(c: TWXColor?, defaultColor: Int): Int {
        if (c != null) {
            return TWXColorKit.parseColor(c.hex!!, defaultColor, c.alpha)
        }
        return defaultColor
    }

    /**
     * null and 0.0 return 0 without calling TWXPixelKit; all other values, negative ones included,
     * go through scaledPixel.
     */
    protected fun toPx(value: Double?): Int {
        var px = 0
        if (value != null && value != 0.0) {
            px = TWXPixelKit.scaledPixel(value.toFloat(), context)
        }

        return px
    }

    /**
     * Converts with the display metrics and truncates toward zero, so fractional pixels are
     * dropped.
     */
    protected fun spToPx(sp: Float): Int {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP,
            sp,
            context.resources.displayMetrics
        ).toInt()
    }

    /**
     * Same truncation for dp. Example: 10 dp at density 2.5 gives 25, and 1.5 dp at density 1
     * gives 1.
     */
    private fun dpToPx(dp: Float): Int {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp,
            context.resources.displayMetrics
        ).toInt()
    }

    /**
     * Walks the list from its last index down to startPoint, detaching each view from its parent
     * and, when fullyRemove is set, dropping it from the pool. Example: a pool of 5 with
     * startPoint 3 handles indexes 4 and 3 and leaves 3 entries. Nothing happens when startPoint
     * is at or past the list size. Walking backwards keeps removeAt from shifting indexes still to
     * be visited, and the cast needs an ArrayList, which every pool here is.
     */
    private fun <T : View> cleanUpView(list: List<T>, startPoint: Int, fullyRemove: Boolean) {
        if (startPoint < list.size && startPoint <= list.size - 1) {
            var i = list.size - 1
            while (true) {
                if (fullyRemove) {
                    val view = list[i]
                    if (view.parent != null) {
                        (view.parent as ViewGroup).removeView(view)
                    }
                    (list as ArrayList<View>).removeAt(i)
                } else {
                    val view = list[i]
                    if (view.parent != null) {
                        (view.parent as ViewGroup).removeView(view)
                    }
                }
                if (i == startPoint) break
                --i
            }
        }
    }

    /**
     * Puts the status icon on a pooled icon view. The drawable resource id is kept in the tag, so
     * the bitmap is only rebuilt when the resource changes. The resource must be a VectorDrawable,
     * or the cast throws. With a null collection, the icon, tag and listeners are left as they
     * were.
     */
    private fun includeDownloadIconInImageView(
        collection: TWXCollection?,
        item: TWXContentItem?,
        iconView: ImageView,
        size: Int?
    ) {
        if (collection != null) {
            val id = getDrawable(collection.isOffline)

            if (iconView.tag != null && iconView.tag.toString().equals(id.toString(), true)) {
                shouldCleanIconViews = false
            } else {
                // The vector is rasterized at its intrinsic size, then scaled to a square size x
                // size bitmap when a size is given.
                val vectorDrawable = ResourcesCompat.getDrawable(
                    context.resources,
                    id,
                    null
                ) as VectorDrawable
                var bitmap = getBitmap(vectorDrawable)
                if (size != null) {
                    bitmap = Bitmap.createScaledBitmap(bitmap, size, size, true)
                }

                iconView.setImageBitmap(bitmap)
            }

            iconView.tag = id

            // Listeners are reset on each bind so they refer to the current item; a tap on the
            // icon reports a download-icon click, while a long press behaves like one on the item.
            iconView.setOnClickListener {
                if (listener != null && item != null) {
                    listener.onContentItemDownloadIconClicked(item)
                }
            }

            iconView.setOnLongClickListener {
                if (listener != null && item != null) {
                    listener.onContentItemLongClicked(item)
                }
                true
            }
        }

        shouldCleanIconViews = true
    }

    /**
     * Appends the status icon at the end of the text view's current text; with a null collection
     * the text is left unchanged.
     */
    private fun includeDownloadIconInTextView(
        collection: TWXCollection?,
        textView: TextView,
        line: TWXTextLine
    ) {
        // Append an extra space at the end of the text; the icon span replaces it.
        val string = textView.text.toString() + " "
        // n is the index of the added space, so the span covers exactly that one character.
        // Example: text Read gives Read plus a space, with n 4 and len 5.
        val n = string.length - 1

        val spannable = SpannableStringBuilder(textView.text.toString() + " ")

        // End position of the span: the end of the final string.
        val len = string.length

        if (collection != null) {
            val id = getDrawable(collection.isOffline)

            // Create a drawable for that resource with an aspect-correct (square) frame, and bind that drawable to a span that will replace
            // the last character in the final string.
            val vectorDrawable = ResourcesCompat.getDrawable(
                context.resources,
                id,
                null
            )!!
            vectorDrawable.setBounds(0, 0, textView.lineHeight, textView.lineHeight)
            // The tint uses the line's text color, or black when the line has no style.
            DrawableCompat.setTint(
                vectorDrawable,
                toColor(line.style?.textColor, Color.BLACK)
            )

            spannable.setSpan(
                ImageSpan(vectorDrawable),
                n,
                len,
                Spannable.SPAN_INCLUSIVE_INCLUSIVE
            )
            // The SPANNABLE buffer type keeps the image span on the view's text.
            textView.setText(spannable, TextView.BufferType.SPANNABLE)
        }
    }

    /**
     * Picks one resource for a collection flagged offline and the other for one that is not.
     */
    private fun getDrawable(isOffline: Boolean): Int {
        return if (isOffline) {
            R.drawable.ic_checkmark_square
        } else {
            R.drawable.ic_square_and_arrow_down
        }
    }

    /**
     * Rasterizes the vector at its intrinsic size into an ARGB_8888 bitmap; being open, it can be
     * overridden by subclasses. Bitmap.createBitmap throws when the intrinsic width or height is
     * not positive.
     */
    open fun getBitmap(vectorDrawable: VectorDrawable): Bitmap {
        val bitmap = Bitmap.createBitmap(
            vectorDrawable.intrinsicWidth,
            vectorDrawable.intrinsicHeight,
            Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bitmap)
        vectorDrawable.setBounds(0, 0, canvas.width, canvas.height)
        vectorDrawable.draw(canvas)
        return bitmap
    }

    /**
     * Always returns false, and it is final, so subclasses cannot change that.
     */
    final override fun onUnbind(): Boolean {
        return false
    }
}
