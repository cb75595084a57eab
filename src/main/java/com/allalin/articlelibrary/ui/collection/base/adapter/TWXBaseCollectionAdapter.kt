/*
 * Shows a collection's content items in a RecyclerView and also handles URLs from the web views
 * inside those rows. Each row's holder type comes from the subclass's getStyle and allowWebContent
 * plus the item's content type. The contentItems list is shared state: getItemCount,
 * getItemViewType and onBindViewHolder all read it, and setItems replaces it with fine-grained
 * change notifications. processContentItems fills each item's "price" text entry, querying billing
 * for paid products on an IO coroutine, and then calls preparingContentItemsAreDone on the main
 * thread. URL callbacks go through onLoadOverrideWebviewUrl, which handles custom schemes itself
 * and passes the rest to TWXUrlNavigator.
 */
package com.allalin.articlelibrary.ui.collection.base.adapter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Message
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.RelativeLayout

import androidx.activity.result.ActivityResultLauncher
import androidx.constraintlayout.widget.ConstraintSet
import androidx.recyclerview.widget.RecyclerView

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.QueryProductDetailsParams
import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.data.purchase.TWXPurchaseRepository
import com.allalin.articlelibrary.data.room.interfaces.TWXIStyle
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXCustomFont
import com.allalin.articlelibrary.data.room.models.TWXItemStyle
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.data.room.models.relation.TWXContentItemWithRelation
import com.allalin.articlelibrary.data.userSettings.TWXReaderSettings
import com.allalin.articlelibrary.kits.TWXDebugKit
import com.allalin.articlelibrary.kits.TWXDeviceKit
import com.allalin.articlelibrary.kits.TWXJavaScriptKit
import com.allalin.articlelibrary.kits.core.TWXLogger
import com.allalin.articlelibrary.ui.TWXUrlNavigator
import com.allalin.articlelibrary.ui.activities.base.TWXBaseCollectionActivity
import com.allalin.articlelibrary.ui.collection.base.viewholders.TWXErrorViewHolder
import com.allalin.articlelibrary.ui.collection.base.viewholders.itemstyle.TWXItemStyleEmbeddedBrowseViewHolder
import com.allalin.articlelibrary.ui.collection.base.viewholders.itemstyle.TWXItemStyleViewHolder
import com.allalin.articlelibrary.ui.collection.base.viewholders.itemstyle.TWXItemStyleWebViewHolder
import com.allalin.pageslibrary.models.interfaces.TWXWebViewListener
import com.allalin.pageslibrary.viewholders.base.TWXBaseViewHolder
import com.allalin.pageslibrary.views.viewpager.TWXViewPager
import com.allalin.pageslibrary.views.webview.TWXWebView

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Subclasses must supply the style lookup, the web-content switch and the hook that runs once
 * prices are ready. The context must be an Activity for navigation and price queries, because both
 * cast it.
 */
abstract class TWXBaseCollectionAdapter protected constructor(
        protected val tag: String,
        protected val project: TWXProject,
        protected val context: Context,
        protected var listener: CollectionAdapterListener,
        private val twxWebViewListener: TWXWebViewListener,
        private val launcher: ActivityResultLauncher<Intent>,
) : RecyclerView.Adapter<TWXBaseViewHolder<*>>(), TWXWebView.TWXCallbackWebView {

    /**
     * Must be set before an embedded-webviewer row is created, because onCreateViewHolder
     * dereferences it with !!.
     */
    var collection: TWXCollection? = null
        protected set

    /**
     * Stays null until the adapter is attached to a RecyclerView.
     */
    protected var recyclerView: RecyclerView? = null

    /**
     * Only embedded browse holders receive this colour, and it is read when each holder is
     * created.
     */
    protected var backgroundColor = 0

    /**
     * Null counts as zero rows, and an index outside the list makes getItemViewType fall back to
     * -1.
     */
    protected var contentItems: List<TWXContentItemWithRelation>? = null

    /**
     * Handed to normal style holders at every bind, so changing it takes effect on the next
     * rebind.
     */
    protected var fonts: List<TWXCustomFont>? = null

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.recyclerView = recyclerView
    }

    override fun getItemCount(): Int {
        return if (contentItems == null) 0 else contentItems!!.size
    }

    /**
     * Rebinds every visible row without diffing, unlike setItems.
     */
    fun refresh() {
        notifyDataSetChanged()
    }

    /**
     * Any failure returns -1, which selects the error holder: a null list, an out-of-range
     * position, or an exception from getStyle. A null item or a style that is not a TWXItemStyle
     * also gives -1. Content types are compared ignoring case, so "WebViewer" yields 5 when
     * allowWebContent is true. When web content is disallowed, webviewer items become normal rows.
     */
    override fun getItemViewType(position: Int): Int {
        try {
            val contentItemWithRelation = contentItems!![position]
            val itemStyle = getStyle(contentItemWithRelation)
            if (contentItemWithRelation.item == null) return -1
            if (itemStyle is TWXItemStyle) return if (contentItemWithRelation.item!!.contentType.equals("webviewer", ignoreCase = true) && allowWebContent()) {
                VIEW_TYPE_ITEM_STYLE_WEBVIEWER
            } else if (contentItemWithRelation.item!!.contentType.equals("embedded-webviewer", ignoreCase = true) && allowWebContent()) {
                VIEW_TYPE_ITEM_STYLE_COLLECTION_WEBVIEWER
            } else {
                VIEW_TYPE_ITEM_STYLE_NORMAL
            }
        } catch (e: Exception) {
        }
        return -1
    }

    /**
     * The blank layout is used only by the error holder, for unknown view types such as -1.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TWXBaseViewHolder<*> {
        val emptyView = RelativeLayout(context)
        emptyView.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        return when (viewType) {
            // All holders share the same three ConstraintSet instances, so holders must not modify
            // them.
            VIEW_TYPE_ITEM_STYLE_NORMAL -> TWXItemStyleViewHolder(context, listener, centerSet, noCenterSet, centerButCenterInvisible, project)

            VIEW_TYPE_ITEM_STYLE_WEBVIEWER -> TWXItemStyleWebViewHolder(context, listener, centerSet, noCenterSet, centerButCenterInvisible, this,
                    project, twxWebViewListener, TWXViewPager.OnViewPager2Listener {})

            // Throws if collection has not been assigned yet.
            VIEW_TYPE_ITEM_STYLE_COLLECTION_WEBVIEWER -> TWXItemStyleEmbeddedBrowseViewHolder(context, listener, centerSet, noCenterSet,
                    centerButCenterInvisible, this, project, collection!!, backgroundColor,
                    twxWebViewListener, TWXViewPager.OnViewPager2Listener {})

            else -> TWXErrorViewHolder(emptyView, context)
        }
    }

    /**
     * Only normal style holders are bound here; web and error holders get no data from this
     * method. Any exception is logged. In debug mode it is also shown through the hosting activity
     * when that is a TWXBaseCollectionActivity.
     */
    override fun onBindViewHolder(holder: TWXBaseViewHolder<*>, position: Int) {
        try {
            val contentItemWithRelation = contentItems!![position]
            val isDebugMode = context is TWXBaseCollectionActivity && context.isShowDebugInfo
            val style = getStyle(contentItemWithRelation)

            when (holder) {
                is TWXItemStyleViewHolder -> {
                    // Weblinks with collections always use the first collection. Every other item
                    // uses the collection whose id equals the item's targetCollectionId, or null
                    // if none matches. For example, a weblink with collections [A, B] binds A even
                    // if its target is B.
                    val collectionToUse: TWXCollection? = if (contentItemWithRelation.item?.contentType == "weblink" && !contentItemWithRelation.collections.isNullOrEmpty()) {
                        contentItemWithRelation.collections!![0]
                    } else {
                        contentItemWithRelation.collections?.firstOrNull { it.id == contentItemWithRelation.item!!.targetCollectionId }
                    }
                    (holder).onBind(collectionToUse, contentItemWithRelation.item,
                            style as TWXItemStyle, fonts, isDebugMode)
                }
            }
        } catch (e: Exception) {
            // The style cast can fail when getStyle returns another TWXIStyle type; that also
            // lands here.
            if (TWXDebugKit.isDebugMode) {
                (context as? TWXBaseCollectionActivity)?.displayError(e.message)
            }
            TWXLogger.error(e)
        }
    }

    /**
     * Lets normal holders release what they set up in onBind when they leave the screen.
     */
    override fun onViewDetachedFromWindow(holder: TWXBaseViewHolder<*>) {
        if (holder is TWXItemStyleViewHolder) {
            holder.onUnbind()
        }
    }

    // TWXCallbackWebView

    override fun onStartLoading() {}

    /**
     * Loading, error, title and analytics callbacks are ignored here; subclasses can override them
     * because the class is abstract.
     */
    override fun onFinishedLoading() {}

    override fun onError(error: String?) {}

    override fun onReceivedTitle(title: String?) {}

    override fun registerWebLinkAnalyticEvent(uri: Uri) {}

    /**
     * Returns whether the URL was consumed; false means the WebView loads it itself. Null or
     * schemeless URLs are never handled. Exceptions from the first two scheme branches are only
     * logged, and the URL then falls through to the checks below.
     */
    private fun onLoadOverrideWebviewUrl(url: String?, view: WebView?, externalWindow: Boolean): Boolean {
        if (url == null) return false

        val uri = Uri.parse(url)
        if (uri.scheme == null) return false

        var handled = true

        try {
            // Opens fb and facebook links through an ACTION_VIEW intent but still returns false.
            if (uri.scheme != null && (uri.scheme.equals("fb", ignoreCase = true) || uri.scheme.equals("facebook", ignoreCase = true))) {
                val intent = Intent(Intent.ACTION_VIEW, uri)
                context.startActivity(intent)
                return false
            }
            // Passes device id, app version, identifier and entitlement token to the page's
            // JavaScript and reports the URL as handled.
            if (uri.scheme != null && uri.scheme.equals("tp-device-info", ignoreCase = true)) {
                val deviceId = TWXDeviceKit.getUUID(context)
                val appVersion = TWXReaderSettings.appVersion(context)
                val appIdentifier = TWXReaderSettings.appIdentifier(context)
                TWXJavaScriptKit.runGetDeviceInfo(uri, view!!, deviceId!!, appVersion, appIdentifier, project.entitlementToken)
                return true
            }
        } catch (e: Exception) {
            TWXLogger.error(e.toString())
        }

        // Internal links load in the same view, unless the URL came from a popup window.
        if (!externalWindow && TWXUrlNavigator.isAnInternalLink(url)) {
            view!!.loadUrl(url)
            CookieManager.getInstance().flush() // flush cookies to make sure they are stored
            return true
        }

        // The device-info branch below is reached only when the earlier device-info attempt threw.
        if (uri.scheme != null && uri.scheme.equals("tp-entitlements-get-token", ignoreCase = true)) {
            val entitlementToken = project.entitlementToken
            TWXJavaScriptKit.runGetEntitlementToken(uri, view!!, entitlementToken)
        } else if (uri.scheme.equals("tp-device-info", ignoreCase = true)) {
            val deviceId = TWXDeviceKit.getUUID(context)
            val appVersion = TWXReaderSettings.appVersion(context)
            val appIdentifier = TWXReaderSettings.appIdentifier(context)
            TWXJavaScriptKit.runGetDeviceInfo(uri, view!!, deviceId!!, appVersion, appIdentifier, project.entitlementToken)
        } else {
            // Every other scheme goes to TWXUrlNavigator, and its start() result becomes the
            // return value.
            handled = TWXUrlNavigator(url, context as Activity, launcher, project, collection,
                    null, view as? TWXWebView).start()
        }

        return handled
    }

    /**
     * The extern flag is ignored; direct navigations are always treated as same-window.
     */
    override fun shouldOverrideUrlLoading(view: WebView?, url: String?, extern: Boolean): Boolean {
        return this.onLoadOverrideWebviewUrl(url, view, false)
    }

    /**
     * Hands a detached WebView to the page that opened the popup, only to catch the popup's first
     * URL. hasLoaded limits routing to the first onPageStarted call. That call runs with
     * externalWindow true, so internal links go to the navigator instead of loading in a view.
     */
    override fun onCreateWindow(view: WebView?, resultMsg: Message?): Boolean {
        val browserWebView = WebView(context)
        browserWebView.webViewClient = object : WebViewClient() {
            var hasLoaded: Boolean = false
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                if (this.hasLoaded) return
                this.hasLoaded = true
                TWXLogger.info("Loading popup view: $url")
                onLoadOverrideWebviewUrl(url, view, true)
                super.onPageStarted(view, url, favicon)
            }
        }

        // File and content access are turned off for the popup; the two file-URL flags are only
        // set below Android 11.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) browserWebView.settings.allowUniversalAccessFromFileURLs = false
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) browserWebView.settings.allowFileAccessFromFileURLs = false
        browserWebView.settings.allowFileAccess = false
        browserWebView.settings.allowContentAccess = false

        (resultMsg!!.obj as WebView.WebViewTransport).webView = browserWebView
        // Must run after the transport holds the new WebView, because sending the message delivers
        // that view to the requester.
        resultMsg.sendToTarget()
        return true
    }

    override fun onCloseWindow() {}

    // SET ITEMS

    protected fun setItems(newList: List<TWXContentItemWithRelation>) {
        // Notifications must match the data change exactly or RecyclerView throws. First the tail
        // positions past the new size are removed, highest first. The new list is then walked
        // backwards so removals do not shift positions not yet visited. New positions are notified
        // as insertions, and items with no style are removed.
        val oldList = this.contentItems

        this.contentItems = newList

        if (oldList != null) {
            if (oldList.size > newList.size) {
                // The lower bound equals newList.size; for old size 5 and new size 3 this notifies
                // removals at 4 and then 3.
                for (index in oldList.size - 1 downTo (newList.size - 1) + 1) {
                    notifyItemRemoved(index)
                }
            }
        }

        for (index in newList.size - 1 downTo 0) {
            // Positions past the old size have no predecessor and are reported as inserted.
            val oldItem = if (oldList == null || index >= oldList.size) null else oldList[index]
            val newItemWithRelation = newList[index]
            if (oldItem == null) {
                notifyItemInserted(index)
            } else {
                val itemStyle = getStyle(newItemWithRelation)
                // Removing rows requires newList to be an ArrayList; because it is also
                // contentItems, the shown data shrinks too.
                if (itemStyle == null) {
                    (newList as ArrayList<TWXContentItemWithRelation>).removeAt(index)
                    notifyItemRemoved(index)
                    continue
                }

                // Only the item is compared with equals, so changes to collections alone do not
                // trigger a rebind.
                if (newItemWithRelation.item!! != oldItem.item) {
                    notifyItemChanged(index)
                }
            }
        }
    }

    /**
     * A null result drops the item in setItems.
     */
    protected abstract fun getStyle(relation: TWXContentItemWithRelation): TWXIStyle?

    protected abstract fun allowWebContent(): Boolean

    /** Keeps the [TWXCollection] object attached to the [TWXContentItem], up to date
     * if the status has changed */
    fun updateCollectionIsOffline(contentItem: TWXContentItem, collection: TWXCollection) {
        // Updates the first matching collection in place without notifying, so the new offline
        // state shows only on the next bind. Nothing happens when either id is missing.
        val twxContentItemWithRelation = contentItems?.firstOrNull { it.item?.id == contentItem.id }
        val curCollection = twxContentItemWithRelation?.collections?.firstOrNull { it.id == collection.id }
        curCollection?.let { it.isOffline = collection.isOffline }
    }

    /**
     * Builds a new list on each call: items whose collections include the id, in adapter order.
     * Items with a null item are skipped.
     */
    fun getContentItemsWithCollection(collectionId: String): ArrayList<TWXContentItem> {
        val contentItems: ArrayList<TWXContentItem> = ArrayList()
        this.contentItems?.forEach {
            val matchingCollection = it.collections?.firstOrNull { it.id == collectionId }
            matchingCollection?.let { _ ->
                it.item?.let { item ->
                    contentItems.add(item)
                }
            }
        }
        return contentItems
    }

    /** Add price to the [TWXContentItem] */
    protected fun processContentItems(contentItemWithRelations: List<TWXContentItemWithRelation>?) {
        // A null list returns without calling preparingContentItemsAreDone.
        if (contentItemWithRelations == null) return

        // Items sharing a product id add it more than once.
        var productDetails: MutableList<QueryProductDetailsParams.Product> = mutableListOf()

        contentItemWithRelations.forEach { contentItemWithRelation ->
            val item = contentItemWithRelation.item!!

            // Link items take their price from their first collection, and link items with no
            // collections get no price entry at all. A free item, or one without a product id,
            // gets an empty price, which setPrice then skips. The item and its collections are
            // dereferenced with !!, so a null item or collection list throws.
            if (item.contentType == "collection-link"
                    || item.contentType == "weblink") {

                val collections = contentItemWithRelation.collections!!
                if (collections.isNotEmpty()) {
                    val collectionItem = contentItemWithRelation.collections!![0]
                    if (collectionItem.productIdentifier != null && !collectionItem.isFree!!) {
                        val product = QueryProductDetailsParams.Product.newBuilder()
                                .setProductId(collectionItem.productIdentifier!!)
                                .setProductType(BillingClient.ProductType.INAPP)
                                .build()
                        productDetails.add(product)
                    } else {
                        (item.textLibrary as HashMap<String, String?>)["price"] = ""
                    }
                }
            } else {
                if (item.productIdentifier != null && !item.isFree) {
                    val product = QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(item.productIdentifier!!)
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build()
                    productDetails.add(product)
                } else {
                    (item.textLibrary as HashMap<String, String?>)["price"] = ""
                }
            }
        }

        // With no paid products this finishes on the main thread without a billing query.
        setPrice(productDetails, contentItemWithRelations)
    }

    /**
     * The done hook runs on the main thread in both branches. With paid products, it runs only
     * after getPrices delivers its result to the callback, and the prices are filled in inside
     * that callback first.
     */
    private fun setPrice(productDetails: MutableList<QueryProductDetailsParams.Product> = mutableListOf(), contentItems: List<TWXContentItemWithRelation>) {
        if (productDetails.size <= 0) {
            CoroutineScope(Dispatchers.Main).launch {
                preparingContentItemsAreDone(contentItems)
            }
        } else {
            CoroutineScope(Dispatchers.IO).launch {
                val purchaseRepository = TWXPurchaseRepository()
                purchaseRepository.getPrices(context as Activity, productDetails) { productDetailsList ->
                    contentItems.forEach { contentItemWithRelation ->

                        val contentItem = contentItemWithRelation.item!!
                        // Items priced as empty earlier are free or have no product, so they are
                        // left alone.
                        if (contentItem.textLibrary?.get("price") == "") return@forEach

                        if (contentItem.contentType == "weblink" || contentItem.contentType == "collection-link") {
                            contentItemWithRelation.let {
                                if (!it.collections.isNullOrEmpty()) {
                                    val productIdentifier = it.collections!![0].productIdentifier
                                    // A null collection product id becomes the string "null",
                                    // which matches nothing and therefore gets the "{price}"
                                    // placeholder.
                                    setPriceValue(productIdentifier.toString(), productDetailsList, contentItem)
                                } else {
                                    (contentItem.textLibrary as HashMap<String, String?>)["price"] = ""
                                }
                            }
                        } else if (contentItem.productIdentifier != null) {
                            setPriceValue(contentItem.productIdentifier!!, productDetailsList, contentItem)
                        }
                    }

                    CoroutineScope(Dispatchers.Main).launch {
                        preparingContentItemsAreDone(contentItems)
                    }
                }
            }
        }
    }

    /**
     * Writes the formatted price of the first product whose id matches, or null if it has no
     * one-time offer. When no product matches, the literal "{price}" is written instead. The
     * textLibrary cast mutates the item's own map.
     */
    fun setPriceValue(productIdentifier: String, productDetailList: List<ProductDetails>, item: TWXContentItem) {
        val found = productDetailList.any { it.productId == productIdentifier }
        if (found) {
            run loop@{
                productDetailList.forEach { productDetail ->
                    if (productDetail.productId == productIdentifier) {
                        (item.textLibrary as HashMap<String, String?>)["price"] = productDetail.oneTimePurchaseOfferDetails?.formattedPrice
                        return@loop
                    }
                }
            }
        } else {
            (item.textLibrary as HashMap<String, String?>)["price"] = "{price}"
        }
    }

    /**
     * Called on the main thread once per non-null processContentItems call, after every price
     * entry has been written.
     */
    protected abstract fun preparingContentItemsAreDone(contentItems: List<TWXContentItemWithRelation>)

    /**
     * Passed to every style holder, which reports clicks and layout events through it.
     */
    interface CollectionAdapterListener {
        fun onContentItemClicked(item: TWXContentItem?)
        fun onContentItemLongClicked(item: TWXContentItem?)
        fun onContentItemDownloadIconClicked(item: TWXContentItem?)
        fun onNewSize(count: Int, listLoaded: Boolean, tag: String?)
        fun reloadRecyclerView()
    }

    companion object {
        /**
         * View type numbers; any other value, including -1, creates the error holder.
         */
        private const val VIEW_TYPE_ITEM_STYLE_NORMAL = 4
        private const val VIEW_TYPE_ITEM_STYLE_WEBVIEWER = 5
        private const val VIEW_TYPE_ITEM_STYLE_COLLECTION_WEBVIEWER = 6
    }


    /**
     * Each is cloned once per adapter from its layout at construction, using the constructor's
     * context, and all holders share them.
     */
    private val centerSet: ConstraintSet = ConstraintSet()
            .also { it.clone(context, R.layout.layout_new_cell_style_with_center) }

    private val noCenterSet: ConstraintSet = ConstraintSet()
            .also { it.clone(context, R.layout.layout_new_cell_style_without_center) }

    private val centerButCenterInvisible: ConstraintSet = ConstraintSet()
            .also { it.clone(context, R.layout.layout_new_cell_style_with_center_but_no_textviews_in_it) }

}
