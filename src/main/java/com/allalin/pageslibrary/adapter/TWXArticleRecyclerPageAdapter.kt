/*
 * Maps each element of a media holder to a RecyclerView item, choosing a view holder type from the
 * element's class. The bound holders are kept in a set so that page-level events (rescale, reset,
 * resume, pause, destroy) can be sent to all of them. The started flag ties media playback to page
 * visibility: a bind starts a holder's media only when the listener reports this adapter's page as
 * visible or playback has already started. onReset clears the flag, and startPlaying and onResume
 * set it. Child adapters for nested containers reuse every dependency and the same page position,
 * and refreshPage swaps in a new page and rebinds everything.
 */
package com.allalin.pageslibrary.adapter

import android.content.Context
import android.content.Intent
import android.view.ViewGroup
import android.webkit.WebView
import androidx.activity.result.ActivityResultLauncher
import androidx.media3.common.Player
import androidx.recyclerview.widget.RecyclerView
import com.allalin.pageslibrary.models.TWXAction
import com.allalin.pageslibrary.models.TWXButton
import com.allalin.pageslibrary.models.TWXImageSequence
import com.allalin.pageslibrary.models.TWXMediaHolder
import com.allalin.pageslibrary.models.TWXMovie
import com.allalin.pageslibrary.models.TWXMultistate
import com.allalin.pageslibrary.models.TWXPage
import com.allalin.pageslibrary.models.TWXScrollable
import com.allalin.pageslibrary.models.TWXSound
import com.allalin.pageslibrary.models.TWXTwixlElement
import com.allalin.pageslibrary.models.TWXWebviewer
import com.allalin.pageslibrary.models.background.TWXBackgroundImage
import com.allalin.pageslibrary.models.background.TWXThumb
import com.allalin.pageslibrary.models.interfaces.TWXCallbackAnalyticEvent
import com.allalin.pageslibrary.models.interfaces.TWXWebViewListener
import com.allalin.pageslibrary.viewholders.background.TWXBackgroundViewHolder
import com.allalin.pageslibrary.viewholders.base.TWXBaseArticleViewHolder
import com.allalin.pageslibrary.viewholders.base.TWXBaseViewHolder
import com.allalin.pageslibrary.viewholders.button.TWXButtonViewHolder
import com.allalin.pageslibrary.viewholders.imageSequence.TWXImageSequenceViewHolder
import com.allalin.pageslibrary.viewholders.movie.TWXMovieViewHolder
import com.allalin.pageslibrary.viewholders.multistate.TWXMultistateViewHolder
import com.allalin.pageslibrary.viewholders.scrollable.TWXScrollableHolder
import com.allalin.pageslibrary.viewholders.webview.TWXWebViewHolder
import com.allalin.pageslibrary.views.movie.TWXMoviePlayer
import com.allalin.pageslibrary.views.multistate.TWXMultistateView
import com.allalin.pageslibrary.views.recyclerview.TWXPageCollectionView
import com.allalin.pageslibrary.views.viewpager.TWXViewPager
import com.allalin.pageslibrary.views.webview.TWXWebView
import com.allalin.pdflibrary.handler.TWXPdfIHandler
import java.io.File

/**
 * The elements of one container (a page, a scrollable, a multistate slide) as views, each by the
 * holder of its kind, placed by TWXFreeFlowLayoutManager. position is the page of the article the
 * container belongs to: its media start once bound if that page is visible.
 */
class TWXArticleRecyclerPageAdapter(
    private val context: Context,
    private val launcher: ActivityResultLauncher<Intent>,
    mediaHolder: TWXMediaHolder,
    val listener: AdapterListener,
    val position: Int,
    private val analyticEventListener: TWXCallbackAnalyticEvent,
    private val twxWebViewListener: TWXWebViewListener,
    private val viewPager2Listener: TWXViewPager.OnViewPager2Listener,
    private val fileContentRepositoryName: String,
    private val fileFontRepositoryName: String,
    private val audioPlaysInBackground: Boolean
) : RecyclerView.Adapter<TWXBaseArticleViewHolder<*, *>>() {

    /** A single page shown on its own, as page 0. */
    constructor(
        context: Context,
        launcher: ActivityResultLauncher<Intent>,
        mediaHolder: TWXMediaHolder,
        listener: AdapterListener,
        analyticEventListener: TWXCallbackAnalyticEvent,
        twxWebViewListener: TWXWebViewListener,
        viewPager2Listener: TWXViewPager.OnViewPager2Listener,
        fileContentRepositoryName: String,
        fileFontRepositoryName: String,
        audioPlaysInBackground: Boolean
    ) : this(
        context, launcher, mediaHolder, listener, 0, analyticEventListener, twxWebViewListener,
        viewPager2Listener, fileContentRepositoryName, fileFontRepositoryName, audioPlaysInBackground
    )

    /**
     * Everything the holders need from the surrounding article: resolving asset files and URLs,
     * looking up players and reporting play and pause, page visibility, clicks and errors. It is a
     * public property, and onBind receives the adapter itself, so bound holders can reach it.
     */
    interface AdapterListener : TWXWebView.CustomViewListener {
        fun getBackgroundUrl(backgroundImage: TWXBackgroundImage?, scale: Double): String
        fun getThumbUrl(thumb: TWXThumb?): File?
        fun getButtonNormalUrl(button: TWXButton?): String
        fun getButtonClickUrl(button: TWXButton?): String
        fun getImageSequenceUrl(sequence: TWXImageSequence?, number: Int): File?
        fun getVideoUrlPlayer(element: TWXMovie?): String
        fun getSoundUrlPlayer(element: TWXSound?): String
        fun onMultistateDoubleTap(view: TWXMultistateView?, multistate: TWXMultistate?)
        fun getPdfHandler(): TWXPdfIHandler
        fun getPdfFile(webviewer: TWXWebviewer?): File
        fun getWebviewUrl(element: TWXWebviewer?): String
        fun onLoadOverrideWebviewUrl(url: String?, model: TWXWebviewer?, view: WebView?, shouldOpenExternally: Boolean): Boolean
        fun isPageVisible(pageNumber: Int): Boolean
        fun onArticlePageException(e: Exception?)
        fun onButtonClicked(action: TWXAction?)
        fun onFullscreenClicked(player: TWXMoviePlayer?, element: TWXTwixlElement?)
        fun getMovieHolderPlayer(element: TWXTwixlElement?): Player?
        fun unbindMovieHolderPlayer(element: TWXTwixlElement?): Boolean
        fun onPlay(player: Player?, element: TWXTwixlElement?)
        fun onPause(player: Player?, element: TWXTwixlElement?)
    }

    /**
     * The setter is private, and only refreshPage replaces this, together with elements.
     */
    var mediaHolder: TWXMediaHolder = mediaHolder
        private set
    /**
     * Item positions index directly into this list.
     */
    var elements: ArrayList<TWXTwixlElement> = mediaHolder.getElements()
        private set
    /**
     * Screen pixels per dp, read once from the construction context.
     */
    val density: Float = context.resources.displayMetrics.density
    /**
     * A LinkedHashSet keeps binding order, and binding the same holder again does not add it
     * twice.
     */
    private val holders = LinkedHashSet<TWXBaseArticleViewHolder<*, *>>()
    private var recyclerView: RecyclerView? = null

    /** Set once the media of this container were started, cleared by a reset. */
    private var started = false

    /** The scale of the page view showing this container. */
    val scale: Double
        get() = (recyclerView as? TWXPageCollectionView)?.scale ?: 1.0

    override fun getItemCount(): Int = elements.size

    /**
     * A web viewer whose resolved URL ends in .mp4 goes to the movie holder, and the listener is
     * asked for that URL on every call. For example, ".../clip.mp4" gives TYPE_MOVIE (2), while
     * ".../clip.mp4?x=1" or ".../clip.MP4" gives TYPE_WEB (3). Any class not listed falls to
     * TYPE_BACKGROUND.
     */
    override fun getItemViewType(position: Int): Int = when (val element = elements[position]) {
        is TWXButton -> TYPE_BUTTON
        is TWXMovie, is TWXSound -> TYPE_MOVIE
        is TWXWebviewer -> if (listener.getWebviewUrl(element).endsWith(".mp4")) TYPE_MOVIE else TYPE_WEB
        is TWXImageSequence -> TYPE_SEQUENCE
        is TWXScrollable -> TYPE_SCROLLABLE
        is TWXMultistate -> TYPE_MULTISTATE
        else -> TYPE_BACKGROUND
    }

    /**
     * Covers every type that getItemViewType returns, and any other value builds a background
     * holder. Movies, sounds and .mp4 web viewers all share TWXMovieViewHolder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TWXBaseArticleViewHolder<*, *> = when (viewType) {
        TYPE_BUTTON -> TWXButtonViewHolder(context, analyticEventListener)
        TYPE_MOVIE -> TWXMovieViewHolder(context, audioPlaysInBackground, analyticEventListener)
        TYPE_WEB -> TWXWebViewHolder(
            context, analyticEventListener, twxWebViewListener, viewPager2Listener,
            fileContentRepositoryName, fileFontRepositoryName
        )
        TYPE_SEQUENCE -> TWXImageSequenceViewHolder(context, analyticEventListener, viewPager2Listener)
        TYPE_SCROLLABLE -> TWXScrollableHolder(context, analyticEventListener, viewPager2Listener)
        // The multistate view is built here with the launcher and the other dependencies, and the
        // holder only wraps it.
        TYPE_MULTISTATE -> TWXMultistateViewHolder(
            TWXMultistateView(
                context, launcher, analyticEventListener, twxWebViewListener, viewPager2Listener,
                fileContentRepositoryName, fileFontRepositoryName, audioPlaysInBackground
            )
        )
        else -> TWXBackgroundViewHolder(context)
    }

    /**
     * The cast is unchecked, so it rests on getItemViewType and onCreateViewHolder pairing each
     * element class with a holder that accepts it.
     */
    @Suppress("UNCHECKED_CAST")
    override fun onBindViewHolder(holder: TWXBaseArticleViewHolder<*, *>, position: Int) {
        (holder as TWXBaseArticleViewHolder<*, TWXTwixlElement>).onBind(elements[position], this, false)
        // Registered after onBind, so broadcasts reach only holders that already show an element.
        holders.add(holder)
        // this.position is the adapter's page number, not the item position. Once one holder has
        // started, started stays true, so later binds start at once even if the page has gone off
        // screen, until onReset.
        if (started || listener.isPageVisible(this.position)) {
            started = true
            holder.onBackgroundIsLoaded()
        }
    }

    /**
     * The holder is unbound and dropped, so broadcasts stop reaching a view that may be rebound to
     * another element.
     */
    override fun onViewRecycled(holder: TWXBaseArticleViewHolder<*, *>) {
        holder.onUnBind()
        holders.remove(holder)
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        this.recyclerView = recyclerView
    }

    /**
     * After detachment the adapter keeps no holders, and with recyclerView cleared, scale falls
     * back to 1.0.
     */
    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        holders.forEach { it.onDestroy() }
        holders.clear()
        this.recyclerView = null
    }

    /** The holder of a bound element, by the element's id. */
    fun getItemViewHolder(id: String?): TWXBaseViewHolder<*>? = holders.firstOrNull { it.id == id }

    /** An adapter for a container inside this one (scrollable), on the same page. */
    fun childAdapter(holder: TWXMediaHolder) = TWXArticleRecyclerPageAdapter(
        context, launcher, holder, listener, position, analyticEventListener, twxWebViewListener,
        viewPager2Listener, fileContentRepositoryName, fileFontRepositoryName, audioPlaysInBackground
    )

    /**
     * Forwarded to every bound holder, as is onEndRescale.
     */
    fun onStartRescale() = holders.forEach { it.onStartRescale() }

    fun onEndRescale() = holders.forEach { it.onEndRescale() }

    /**
     * started is cleared first, so holders bound after the reset wait until the page is visible
     * again.
     */
    fun onReset(animated: Boolean, sender: Any?) {
        started = false
        holders.forEach { it.onReset(animated, sender) }
    }

    /**
     * started is set before notifying, so holders bound later also start at once.
     */
    fun startPlaying() {
        started = true
        holders.forEach { it.onBackgroundIsLoaded() }
    }

    /**
     * Holders resume first. startPlaying then runs only when nothing has started, for example
     * after onReset, so an already started page does not get onBackgroundIsLoaded again.
     */
    fun onResume() {
        holders.forEach { it.onResume() }
        if (!started) startPlaying()
    }

    fun onPause() = holders.forEach { it.onPause() }

    /**
     * True only for a one-page list whose page equals the current holder; a null, empty or
     * multi-page list gives false.
     */
    fun areTheSamePages(pages: List<TWXPage>?): Boolean = pages?.size == 1 && pages[0] == mediaHolder

    /**
     * Holder and elements are replaced together and every item is rebound. started is kept, so the
     * rebound holders start at once if the page was already playing.
     */
    fun refreshPage(page: TWXPage) {
        mediaHolder = page
        elements = page.getElements()
        notifyDataSetChanged()
    }

    /**
     * Only the distinctness of these codes matters; they pass between getItemViewType and
     * onCreateViewHolder.
     */
    companion object {
        private const val TYPE_BACKGROUND = 0
        private const val TYPE_BUTTON = 1
        private const val TYPE_MOVIE = 2
        private const val TYPE_WEB = 3
        private const val TYPE_SEQUENCE = 4
        private const val TYPE_SCROLLABLE = 5
        private const val TYPE_MULTISTATE = 6
    }
}
