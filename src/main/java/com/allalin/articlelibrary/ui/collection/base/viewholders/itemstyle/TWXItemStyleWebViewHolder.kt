/*
 * Creates a TWXWebView and puts it at the back of baseView, stretched to all four parent edges. On
 * each bind, the base class applies the style and layers first. Then the item's address is loaded
 * only if it differs from the one loaded last, so rebinding a recycled cell to the same item keeps
 * the page.
 */
package com.allalin.articlelibrary.ui.collection.base.viewholders.itemstyle

import android.content.Context
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXCustomFont
import com.allalin.articlelibrary.data.room.models.TWXItemStyle
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.data.room.models.style.TWXImageLayer
import com.allalin.articlelibrary.data.room.models.style.TWXLineLayer
import com.allalin.articlelibrary.data.room.models.style.TWXTextLayer
import com.allalin.articlelibrary.kits.TWXFileKit
import com.allalin.articlelibrary.ui.collection.base.adapter.TWXBaseCollectionAdapter
import com.allalin.pageslibrary.models.interfaces.TWXWebViewListener
import com.allalin.pageslibrary.views.viewpager.TWXViewPager
import com.allalin.pageslibrary.views.webview.TWXWebView

/** A "webviewer" cell: the item's web page fills the cell, under the style's layers. */
open class TWXItemStyleWebViewHolder(
    context: Context?,
    listener: TWXBaseCollectionAdapter.CollectionAdapterListener?,
    centerSet: ConstraintSet,
    noCenterSet: ConstraintSet,
    centerButCenterInvisible: ConstraintSet,
    callbackWebView: TWXWebView.TWXCallbackWebView,
    project: TWXProject?,
    twxWebViewListener: TWXWebViewListener,
    viewPager2Listener: TWXViewPager.OnViewPager2Listener
) : TWXItemStyleViewHolder(context, listener, centerSet, noCenterSet, centerButCenterInvisible, project) {

    /**
     * context!! throws at construction when no context is given.
     */
    protected val webView = TWXWebView(
        context!!, twxWebViewListener, viewPager2Listener,
        TWXFileKit.TWIXL_MEDIA_CONTENT_REPOSITORY, TWXFileKit.TWIXL_MEDIA_CUSTOM_FONTS
    )
    private var loadedUrl: String? = null

    init {
        // A generated id lets the constraints and constraint sets refer to this child.
        webView.id = View.generateViewId()
        webView.setWebViewCallback(callbackWebView)
        // A size of 0×0 means match-constraint, so the view stretches between the four parent
        // edges set below.
        val params = ConstraintLayout.LayoutParams(0, 0)
        params.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
        params.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
        params.startToStart = ConstraintLayout.LayoutParams.PARENT_ID
        params.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
        // Index 0 puts it first in drawing order, so views added to baseView later draw on top of
        // the page.
        baseView.addView(webView, 0, params)
    }

    override fun onBindPost(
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
        // Called first, so the style and constraint set are applied before any page load starts.
        super.onBindPost(collection, item, itemStyle, set, isSameStyle, textLayers, imageLayers, lineLayers, statusLayers, texts, fonts, debugMode)
        // The page is loaded again only when the cell shows another url.
        val url = item?.contentUrlString ?: item?.contentData
        // contentUrlString is preferred, with contentData as the fallback. When both are null, the
        // previous page stays shown.
        if (url != null && url != loadedUrl) {
            // Set before loading, so a rebind with the same address does not retry a load that
            // failed.
            loadedUrl = url
            webView.loadUrl(url)
        }
    }
}
