/*
 * A web cell whose web view is filled with the given background colour where the page does not
 * paint over it.
 */
package com.allalin.articlelibrary.ui.collection.base.viewholders.itemstyle

import android.content.Context
import androidx.constraintlayout.widget.ConstraintSet
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.ui.collection.base.adapter.TWXBaseCollectionAdapter
import com.allalin.pageslibrary.models.interfaces.TWXWebViewListener
import com.allalin.pageslibrary.views.viewpager.TWXViewPager
import com.allalin.pageslibrary.views.webview.TWXWebView

/**
 * An "embedded-webviewer" cell: a web page embedded in the collection list, on the list's own
 * background colour until the page paints.
 */
class TWXItemStyleEmbeddedBrowseViewHolder(
    context: Context?,
    listener: TWXBaseCollectionAdapter.CollectionAdapterListener?,
    centerSet: ConstraintSet,
    noCenterSet: ConstraintSet,
    centerButCenterInvisible: ConstraintSet,
    callbackWebView: TWXWebView.TWXCallbackWebView,
    project: TWXProject?,
    collection: TWXCollection,
    backgroundColor: Int,
    twxWebViewListener: TWXWebViewListener,
    viewPager2Listener: TWXViewPager.OnViewPager2Listener
) : TWXItemStyleWebViewHolder(
    context, listener, centerSet, noCenterSet, centerButCenterInvisible, callbackWebView, project,
    twxWebViewListener, viewPager2Listener
) {
    init {
        // Runs after the superclass constructor, so webView already exists and is already in the
        // cell.
        webView.setBackgroundColor(backgroundColor)
    }
}
