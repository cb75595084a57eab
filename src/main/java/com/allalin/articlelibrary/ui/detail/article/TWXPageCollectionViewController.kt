/*
 * Acts as the page adapter's listener for one article and turns page element models into local
 * files or query-tagged URLs resolved against articleFile. It also reacts to taps, web viewer link
 * loads, button actions and media playback. Resolved files are cached per id in files and
 * filesFullscreen, and the fullScreen flag decides which cache and which state URL is used.
 * ExoPlayers are cached per element id, and one of them is tracked as the playing one. Links that
 * don't lead to an article page end in onUrlReceived, which either moves pagesView to the target
 * or hands the URL to IHelper.onLoadURL. onDestroy releases the cached players.
 */
package com.allalin.articlelibrary.ui.detail.article

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.util.ArrayMap
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.recyclerview.widget.RecyclerView

import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.data.callbacks.TWXCallback
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.data.userSettings.TWXReaderSettings
import com.allalin.articlelibrary.kits.TWXColorKit
import com.allalin.articlelibrary.kits.TWXDebugKit
import com.allalin.articlelibrary.kits.TWXDeviceKit
import com.allalin.articlelibrary.kits.TWXJavaScriptKit
import com.allalin.articlelibrary.kits.TWXPixelKit
import com.allalin.articlelibrary.kits.core.TWXLogger
import com.allalin.articlelibrary.ui.TWXNavigator
import com.allalin.articlelibrary.ui.TWXUrlNavigator
import com.allalin.articlelibrary.ui.activities.detail.TWXDetailCollectionActivity
import com.allalin.articlelibrary.ui.detail.TWXDetailViewPager
import com.allalin.articlelibrary.ui.detail.article.pdf.TWXPdfHandler
import com.allalin.articlelibrary.ui.detail.article.util.TWXFile
import com.allalin.articlelibrary.ui.detail.article.util.TWXFileLocator
import com.allalin.articlelibrary.ui.detail.article.util.TWXPdfUtil
import com.allalin.articlelibrary.ui.detail.article.util.TWXUtil
import com.allalin.articlelibrary.ui.detail.fragment.TWXDetailPage
import com.allalin.articlelibrary.ui.detail.fragment.TWXDetailPageArticle
import com.allalin.articlelibrary.util.analytics.TWXNewAnalyticsService
import com.allalin.pageslibrary.adapter.TWXArticleRecyclerPageAdapter
import com.allalin.pageslibrary.models.TWXAction
import com.allalin.pageslibrary.models.TWXButton
import com.allalin.pageslibrary.models.TWXImageSequence
import com.allalin.pageslibrary.models.TWXMovie
import com.allalin.pageslibrary.models.TWXMultistate
import com.allalin.pageslibrary.models.TWXPage
import com.allalin.pageslibrary.models.TWXSound
import com.allalin.pageslibrary.models.TWXState
import com.allalin.pageslibrary.models.TWXTwixlElement
import com.allalin.pageslibrary.models.TWXWebviewer
import com.allalin.pageslibrary.models.background.TWXBackgroundImage
import com.allalin.pageslibrary.models.background.TWXThumb
import com.allalin.pageslibrary.models.interfaces.IPageViewHolder
import com.allalin.pageslibrary.models.interfaces.IVideoViewHolder
import com.allalin.pageslibrary.models.interfaces.TWXWebViewListener
import com.allalin.pageslibrary.viewholders.multistate.TWXMultistateViewHolder
import com.allalin.pageslibrary.views.movie.TWXMoviePlayer
import com.allalin.pageslibrary.views.multistate.TWXMultistateContainer
import com.allalin.pageslibrary.views.multistate.TWXMultistateView
import com.allalin.pageslibrary.views.viewpager.TWXViewPager
import com.allalin.pageslibrary.views.webview.TWXWebView
import com.allalin.pdflibrary.handler.TWXPdfIHandler

import java.io.File
import java.lang.ref.WeakReference
import java.util.Locale
import kotlin.math.min

/**
 * The activity is held only through a weak reference, so each method that needs it calls get()
 * first and stops when the activity is gone.
 */
class TWXPageCollectionViewController(
    activity: Activity,
    private val detailPage: TWXDetailPage,
    private val detailViewPager: TWXDetailViewPager,
    private val pool: RecyclerView.RecycledViewPool,
    private val articleFile: File,
    private var pagesView: IPageViewHolder?,
    private val project: TWXProject,
    private val collection: TWXCollection,
    private val contentItem: TWXContentItem,
    private val contentItemLocalFolder: String,
    private val helper: IHelper,
    private val listener: TWXDetailPageArticle.PageListener?,
    private val twxWebViewListener: TWXWebViewListener,
    private val launcher: ActivityResultLauncher<Intent>
) : TWXArticleRecyclerPageAdapter.AdapterListener {

    /**
     * Paired with playerThatIsPlaying: both are set in onPlay and cleared together in onPause.
     */
    private var elementThatIsPlaying: TWXTwixlElement? = null
    /**
     * Holds the last exception reported through onArticlePageException, so callers can read it
     * while only this class writes it.
     */
    var articleException: Exception? = null
        private set
    /**
     * When true, getBackgroundUrl uses a TWXState's full URL and the filesFullscreen cache.
     * setFullscreen sets it, and onMultistateDoubleTap switches it on before building the overlay.
     */
    private var fullScreen = false
    private val activity: WeakReference<Activity> = WeakReference(activity)
    private var playerThatIsPlaying: Player? = null
    /**
     * One player per element id, built lazily in getMovieHolderPlayer and released in
     * unbindMovieHolderPlayer or onDestroy.
     */
    private val players = ArrayMap<String, ExoPlayer>()
    /**
     * Resolved files for normal display. Background parent ids and thumb ids are both used as keys
     * in this one map.
     */
    private val files = ArrayMap<String, File?>()
    /**
     * Same caching as files, but for backgrounds resolved while fullScreen is true, so a state's
     * full URL and normal URL don't overwrite each other.
     */
    private val filesFullscreen = ArrayMap<String, File?>()

    /**
     * Implemented by the hosting screen: shows overlay views, reports the fragment size used for
     * scaling, and decides on URLs this controller doesn't route to an article page.
     */
    interface IHelper {
        companion object {

            //place the button in the top left of the parent view
            const val BUTTON_LOCATION_PARENT_TOP_LEFT = 0

            //place the button on the left of the view
            const val BUTTON_LOCATION_LEFT_OF_VIEW = 1

            //place the button at the top of the view
            const val BUTTON_LOCATION_IN_TOP_OF_VIEW = 2

            //place the button above the view
            const val BUTTON_LOCATION_ABOVE_OF_VIEW = 3

        }

        // buttonLocation takes one of the BUTTON_LOCATION_* constants. Callers here always pass
        // BUTTON_LOCATION_PARENT_TOP_LEFT together with a black background.
        fun showOverlay(
            view: View?,
            childWidth: Int, childHeight: Int,
            buttonLocation: Int,
            backgroundColor: Int,
            whenClosed: TWXCallback?
        )

        fun getFragmentWidth(): Int

        fun getFragmentHeight(): Int

        fun closeOverlay()

        // Its result becomes the return value of onUrlReceived, and from there of
        // onLoadOverrideWebviewUrl.
        fun onLoadURL(url: String?): Boolean

    }

    /**
     * Releases every cached player and empties the map; a later getMovieHolderPlayer call would
     * build fresh players.
     */
    fun onDestroy() {
        for ((_, player) in players) {
            player.release()
        }
        players.clear()

    }

    fun setFullscreen(fullScreen: Boolean) {
        this.fullScreen = fullScreen
    }

    /**
     * backgroundImage must not be null. With a parent, the file is resolved once per parent id and
     * mode, then query parameters for the page renderer are appended. For example, parent number
     * 2, split 512x512, x 0, y 0, 2x3 tiles and scale 1.5 give
     * "<path>?handle_by_twixl=true&page=2&splitwidth=512&splitheight=512&parentWidth=…&parentHeight=…&x=0&y=0&horizontalTimes=2&verticalTimes=3&scale=1.5".
     * Without a parent, the result stays empty unless debug mode is on.
     */
    override fun getBackgroundUrl(backgroundImage: TWXBackgroundImage?, scale: Double): String {

        var url: String? = ""
        val parent = backgroundImage!!.parent
        if (parent != null) {
            url = parent.url
            // Only state parents have a separate full-size URL; other parents use url even in
            // fullscreen.
            if (parent is TWXState && fullScreen) {
                url = parent.full
            }
            // A failed cache lookup is treated like a miss, so the path is then resolved from the
            // URL.
            val path: File? = try {
                if (fullScreen) {
                    filesFullscreen[parent.id]
                } else {
                    files[parent.id]
                }
            } catch (e: Exception) {
                null
            }

            // A stored null also counts as a miss here, because the elvis operator runs the lookup
            // again. Only non-null hits skip TWXFileLocator.
            val file = path ?: TWXFileLocator.getPathForUrl(url!!, articleFile).also {
                try {
                    if (fullScreen) {
                        filesFullscreen[parent.id] = it
                    } else {
                        files[parent.id] = it
                    }
                } catch (_: Exception) {
                }
            }

            url = (file!!.path + "?handle_by_twixl=true&page=" + parent.number
                    + "&splitwidth=" + backgroundImage.splitWidth
                    + "&splitheight=" + backgroundImage.splitHeight + "&parentWidth=" + parent.getContentW(scale)
                    + "&parentHeight=" + parent.getContentH(scale)
                    + "&x=" + backgroundImage.x
                    + "&y=" + backgroundImage.y + "&horizontalTimes=" + backgroundImage.horizontalTimes
                    + "&verticalTimes=" + backgroundImage.verticalTimes + "&scale=" + scale)
        } else {
            // In debug mode a missing parent yields a placeholder image URL sized to the
            // background. Otherwise the empty string is returned.
            if (TWXDebugKit.isDebugMode()) {
                url = "https://loremflickr.com/" + backgroundImage.width + "/" + backgroundImage.height + "/error"
            }
        }
        return url!!
    }

    /**
     * Only page parents get a thumbnail. Anything else, or any exception while deriving the name,
     * falls through to File(""), so callers always receive a non-null file.
     */
    override fun getThumbUrl(thumb: TWXThumb?): File? {
        try {
            if (thumb!!.parent is TWXPage) {
                // The thumb name comes from the page's full PDF name with a 1-based index. For
                // example, "issue_full.pdf" on page number 0 becomes "issue_thumb1.jpg". The
                // result is cached under the thumb id.
                return files[thumb.id] ?: TWXFileLocator.getPathForUrl(
                    (thumb.parent as TWXPage?)!!
                        .full!!
                        .replace("_full.pdf", "_thumb" + (thumb.parent!!.number + 1) + ".jpg"),
                    articleFile
                ).also { files[thumb.id] = it }
            }
        } catch (_: Exception) {
        }

        return File("")
    }

    /**
     * A PDF image gets a page=0 query so the renderer draws its first page. Other formats come
     * back as a plain path.
     */
    override fun getButtonNormalUrl(button: TWXButton?): String {
        var path: String = TWXFileLocator.getPathForUrl(button!!.normal, articleFile)!!.path
        if (path.endsWith(".pdf")) {
            path += "?handle_by_twixl=true&page=0"
        }
        return path
    }

    /**
     * Same resolution as getButtonNormalUrl, applied to the pressed-state image.
     */
    override fun getButtonClickUrl(button: TWXButton?): String {
        var path: String = TWXFileLocator.getPathForUrl(button!!.click, articleFile)!!.path
        if (path.endsWith(".pdf")) {
            path += "?handle_by_twixl=true&page=0"
        }
        return path
    }

    override fun getImageSequenceUrl(sequence: TWXImageSequence?, number: Int): File? {
        // Frame numbers are zero-padded to three digits: 7 becomes "007", 42 becomes "042", 123
        // stays "123". With basepath "seq/img" and format "png", frame 7 resolves
        // "seq/img_007.png".
        val n = if (number < 10) {
            "00$number"
        } else if (number < 100) {
            "0$number"
        } else {
            "" + number
        }
        return TWXFileLocator.getPathForUrl(
            sequence!!.basepath + "_" + n + "." + sequence.format,
            articleFile
        )
    }

    override fun getVideoUrlPlayer(element: TWXMovie?): String {
        // A remote url (starts with http) is returned as is, otherwise the local file path is resolved.

        return if (element!!.url!!.startsWith("http://") || element.url!!.startsWith("https://")) {
            element.url!!
        } else {
            TWXFileLocator.getPathForUrl(element.url!!, articleFile).toString()
        }
    }

    override fun getSoundUrlPlayer(element: TWXSound?): String {
        // A remote url (starts with http) is returned as is, otherwise the local file path is resolved.

        return if (element!!.url!!.startsWith("http://") || element.url!!.startsWith("https://")) {
            element.url!!
        } else {
            TWXFileLocator.getPathForUrl(element.url!!, articleFile).toString()
        }
    }

    /**
     * Only multistates marked isShowFullscreen react, and only while a page view exists. The
     * inline multistate is rebuilt inside an overlay container scaled to the fragment.
     */
    override fun onMultistateDoubleTap(
        view: TWXMultistateView?,
        multistate: TWXMultistate?
    ) {
        // If pagesView is not set, do nothing.
        if (pagesView == null) {
            return
        }

        // If multistate's should be shown in fullscreen, use the fullscreen overlay.
        if (multistate!!.isShowFullscreen) {
            // Set before the container is built so that background URLs requested by the overlay's
            // content use full-size state images and the fullscreen cache.
            fullScreen = true
            // Build the container that shows the multistate in the overlay
            val container = TWXMultistateContainer(
                activity.get(),
                launcher,
                containerAnalyticEvent(),
                twxWebViewListener,
                object : TWXViewPager.OnViewPager2Listener {
                    // While the overlay's own pager handles a swipe, the outer detail pager is
                    // disabled so the gesture doesn't also change articles.
                    override fun onViewPager2Disable(isViewPager2Disable: Boolean) {
                        if (isViewPager2Disable) {
                            detailViewPager.disable()
                        } else {
                            detailViewPager.enable()
                        }
                    }

                },

                "AllalinContentRepository",
                "AllalinCustomFonts",
                TWXReaderSettings.audioPlaysInBackground()
            )
            container.setRecycledViewPool(pool)
            container.setBackgroundColor(Color.TRANSPARENT)


            // Scale the multistate to fit the fragment
            val fragmentWidth = helper.getFragmentWidth()
            val fragmentHeight = helper.getFragmentHeight()
            val scaleWidth = fragmentWidth / multistate.getWidth().toDouble()
            val scaleHeight = fragmentHeight / multistate.getHeight().toDouble()
            // The smaller ratio keeps the whole multistate visible at its aspect ratio. For
            // example, a 1080x1920 fragment and a 540x720 multistate give 2.0 and 2.67, so the
            // scale is 2.0 and the overlay is 1080x1440.
            val scale = min(scaleHeight, scaleWidth)

            // start autoplay once the container has been posted
            container.setRecycledViewPool(pool)
            // post runs after this method returns, so autoplay starts only once setMultistate and
            // goTo below have filled the view.
            container.post {
                if (multistate.isAutoPlay) {
                    container.multistateView.startPlaying()
                }
            }
            // Passing this makes nested elements in the overlay resolve their URLs and media
            // players through this controller.
            container.setMultistate(
                multistate,
                this,
                pagesView!!.currentPage,
                scale
            )
            // Opens the overlay on the slide the inline view was showing, so the user keeps their
            // place.
            container.multistateView
                .goTo(view!!.currentSlide)
            container.multistateView
                .setSwipeAllowed(multistate.isUserInteractionAllowed)
            container.multistateView
                .setTapToPlay(multistate.isTapPlayPause)
            // set doubletap to exit fullscreen
            container.multistateView
                .setDoubleTapListener { multistate, currentSlide -> helper.closeOverlay() }

            helper.showOverlay(
                container,
                multistate.getWidth(scale),
                multistate.getHeight(scale),
                IHelper.BUTTON_LOCATION_PARENT_TOP_LEFT,
                Color.BLACK,
                multistateDoubleTapCallback(container)
            )
        }

    }

    /**
     * A new handler is built on each call, bound to this article's project, collection and content
     * item.
     */
    override fun getPdfHandler(): TWXPdfIHandler {

       return TWXPdfHandler(project, collection, contentItem);
    }
    override fun getPdfFile(webviewer: TWXWebviewer?): File {

        return File(getWebviewUrl(webviewer).replace("file:///", ""))
    }


    override fun getWebviewUrl(element: TWXWebviewer?): String {
        return TWXFile.getWebviewUrl(element!!.getUrl()!!, articleFile)
    }

    /**
     * Handles a link opened from a web viewer:
     *
     * PDF links open in the PDF screen, Facebook links open in an external app,
     * device info requests are answered through JavaScript, internal links may be
     * loaded inline and all other links are passed on.
     */

    override fun onLoadOverrideWebviewUrl(
        url: String?,
        model: TWXWebviewer?,
        view: WebView?,
        shouldOpenExternally: Boolean
    ): Boolean {

        // Without a live activity, nothing can be started, so the URL is not overridden.
        val activity = activity.get() ?: return false
        var overrideUrl = true
        // PDF links open in the PDF screen with spaces encoded as %20 and starting at page 0.
        // Returning false leaves the web view's own handling of the URL in place.
        if (url!!.endsWith(".pdf")) {
            TWXPdfUtil.handlePdf(
                project,
                collection,
                contentItemLocalFolder,
                activity,
                launcher,
                contentItem,
                url.replace(" ", "%20"),
                0
            )
            return false
        }
        try {
            val uri = Uri.parse(url)
            if (uri.scheme != null && (uri.scheme.equals("fb", true) || uri.scheme.equals("facebook", true))) {
                activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
                return false
            }
            // Device info requests are answered by running JavaScript in the same web view with
            // the device UUID, app version, app identifier and the project's entitlement token.
            // Returning true means the URL itself is never loaded.
            if (uri.scheme != null && uri.scheme.equals("tp-device-info", true)) {
                val uuid = TWXDeviceKit.getUUID(activity)
                val appVersion = TWXReaderSettings.appVersion(activity)
                val appIdentifier = TWXReaderSettings.appIdentifier(activity)
                TWXJavaScriptKit.runGetDeviceInfo(
                    uri,
                    view!!,
                    uuid!!,
                    appVersion,
                    appIdentifier,
                    project.entitlementToken
                )
                return true
            }
        } catch (e: Exception) {
            // Parse or launch failures are only logged, and the URL then continues through the
            // generic routing below.
            TWXLogger.error(e.toString())
        }
        // Internal links may be loaded inline, unless they should be opened externally
        if (shouldOpenExternally && (model == null || !model.isOpenLinksInline) || !TWXUrlNavigator.isAnInternalLink(
                url
            )
        ) {
            overrideUrl = onUrlReceived(url)
        } else {
            view!!.loadUrl(url)

            // persist cookies
            val cm = CookieManager.getInstance()
            // Flushing writes cookies set by the inline load to storage, so a login survives the
            // app being closed.
            cm.flush()
        }
        return overrideUrl
    }

    /**
     * With a page view, the page and this fragment must both be visible. Without one, only
     * fragment visibility counts.
     */
    override fun isPageVisible(pageNumber: Int): Boolean {
        return if (pagesView != null) pagesView!!.isPageVisible(pageNumber) && detailViewPager.isFragmentVisible(
            detailPage
        ) else detailViewPager.isFragmentVisible(detailPage)
    }

    /**
     * Every exception is logged and stored, but only shown when the activity is a
     * TWXDetailCollectionActivity and this fragment is visible. A message containing "no such
     * file" in any case is replaced by the localized file-not-found text.
     */
    override fun onArticlePageException(e: Exception?) {
        TWXLogger.error(e)
        articleException = e
        val activity = activity.get() ?: return

        if (e?.message != null && activity is TWXDetailCollectionActivity && detailViewPager.isFragmentVisible(detailPage)) {
            if (e.message!!.uppercase(Locale.getDefault()).contains("NO SUCH FILE")) {
                activity.displayError(activity.getString(R.string.file_not_exist))
            } else {
                activity.displayError(e.message)
            }
        }
    }

    override fun onShowCustomView(view: View?, callback: WebChromeClient.CustomViewCallback?, view1: WebView?) {
        listener?.onShowCustomView(view, callback, view1)
    }

    override fun onHideCustomView(view: WebView?) {
        listener?.onHideCustomView(view)
    }


    /**
     * Dispatches on actionWidget. Slideshow, movie and sound actions act on view holders of the
     * current page, weboverlay opens content, pagelink jumps within the app, and every other
     * action goes through onUrlReceived.
     */
    override fun onButtonClicked(action: TWXAction?) {
        // If action's null, do nothing.
        if (action == null) {
            return
        }

        // Without an activity there is no parent to start from, so do nothing.
        val activity = activity.get() ?: return

        // If the slideshow's view holder isn't on the current page, the action is dropped. Unknown
        // options do nothing.
        if (action.actionWidget == "slideshow" && pagesView != null) {
            // get multistate viewHolder for this action and perform the specified actions
            val multistateViewHolder =
                pagesView!!.getItemViewHolder(action.slideshow) as TWXMultistateViewHolder?
                    ?: return

            when (action.option) {
                "go_to_state" -> multistateViewHolder.goTo(action)
                "go_to_next_state" -> multistateViewHolder.next(action)
                "go_to_previous_state" -> multistateViewHolder.back(action)
                else -> {}
            }
            return
        }
        if (action.actionWidget == "movie" && pagesView != null) {
            // get movie viewHolder for this action and perform the specified actions
            val movieViewHolder =
                pagesView!!.getItemViewHolder(action.movie.toInt().toString()) as IVideoViewHolder?
                    ?: return

            when (action.option) {
                "play" -> movieViewHolder.play()
                "stop" -> movieViewHolder.stop()
                "pause" -> movieViewHolder.pause()
                "resume", "start" -> movieViewHolder.resume()
                else -> {}
            }
            return
        }
        if (action.actionWidget == "sound" && pagesView != null) {
            // get sound viewHolder for this action and perform the specified actions
            val movieViewHolder =
                pagesView!!.getItemViewHolder(action.sound.toInt().toString()) as IVideoViewHolder?
                    ?: return

            when (action.option) {
                "play" -> movieViewHolder.play()
                "stop" -> movieViewHolder.stop()
                "pause" -> movieViewHolder.pause()
                "resume" -> movieViewHolder.resume()
                "playResume" -> {
                    // playResume toggles, pausing a playing sound and otherwise resuming it.
                    if (movieViewHolder.isPlaying) {
                        movieViewHolder.pause()
                    } else {
                        movieViewHolder.resume()
                    }
                }

                else -> {}
            }
            return
        }
        if (action.actionWidget == "weboverlay") {
            val webviewUrl = TWXFile.getWebviewUrl(action.url!!, articleFile)

            // The overlay is tracked with currentPage + 1, even when the no-connection dialog
            // follows and nothing opens.
            val instance = TWXNewAnalyticsService.getInstance(activity)
            instance?.trackWebOverlayButton(
                project,
                collection,
                contentItem,
                pagesView!!.currentPage + 1,
                action.analyticsName.toString()
            )

            // URLs that need a network (http or https, or widget content) show the no-connection
            // dialog instead of opening when the device is offline.
            if (connectionNeededUrl(webviewUrl) && !TWXUtil.hasNetworkConnection(
                    activity
                )
            ) {
                showNoConnectionDialog(activity)
            } else {
                // The PDF test runs on the raw action URL, while the mp4 and scheme tests below
                // run on the resolved webviewUrl.
                if (action.url!!.endsWith(".pdf")) {
                    TWXPdfUtil.handlePdf(
                        project,
                        collection,
                        contentItemLocalFolder,
                        activity,
                        launcher,
                        contentItem,
                        action.url!!.replace(" ", "%20"),
                        0
                    )
                } else if (webviewUrl.endsWith(".mp4")) {
                    // The inline player reuses the cached ExoPlayer keyed by this action's id. Its
                    // fullscreen button is hidden and the top bar suppressed, because the overlay
                    // already fills the fragment.
                    val player = activity.layoutInflater.inflate(
                        com.allalin.pageslibrary.R.layout.simple_exo_player,
                        null
                    ) as TWXMoviePlayer
                    player.setPlayerControlViews()
                    player.setPlayer(getMovieHolderPlayer(action))
                    player.loadUrl(webviewUrl, true, 0, false)
                    player.setFullScreenListener(object : TWXMoviePlayer.FullScreenListener {
                        override fun onFullscreenClicked(player: TWXMoviePlayer?) {
                            this@TWXPageCollectionViewController.onFullscreenClicked(
                                player, action
                            )
                        }

                    })
                    player.setFullScreenVisibility(View.GONE)
                    player.topBarMode = TWXMoviePlayer.TOP_BAR_MODE_HIDE
                    helper.showOverlay(
                        player.rootView,
                        helper.getFragmentWidth(),
                        helper.getFragmentHeight(),
                        IHelper.BUTTON_LOCATION_PARENT_TOP_LEFT,
                        Color.BLACK,
                        buttonOverlayCallback(player, this, action)
                    )
                } else if (webviewUrl.startsWith("www")
                    || webviewUrl.startsWith("http")
                    || webviewUrl.startsWith("file")
                ) {
                    TWXNewAnalyticsService.getInstance(activity)
                        ?.trackWebLink(
                            project,
                            collection,
                            contentItem,
                            pagesView!!.currentPage,
                            webviewUrl
                        )
                    val rl = RelativeLayout(activity)
                    rl.setLayoutParams(
                        RecyclerView.LayoutParams(
                            RecyclerView.LayoutParams.MATCH_PARENT,
                            RecyclerView.LayoutParams.MATCH_PARENT
                        )
                    )

                    // Popup dimensions come from the action in unscaled units and are converted to
                    // device pixels.
                    val h = TWXPixelKit.scaledPixel(action.popupH.toFloat(), activity)
                    val w = TWXPixelKit.scaledPixel(action.popupW.toFloat(), activity)

                    val webviewLayoutParams = RelativeLayout.LayoutParams(w, h)
                    webviewLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, 1)
                    val webView = TWXWebView(activity,
                        twxWebViewListener,
                        object : TWXViewPager.OnViewPager2Listener {
                            // Same pager handoff as the multistate overlay: the detail pager is
                            // disabled while the popup's web view handles a swipe.
                            override fun onViewPager2Disable(isViewPager2Disable: Boolean) {
                                if (isViewPager2Disable) {
                                    detailViewPager.disable()
                                } else {
                                    detailViewPager.enable()
                                }
                            }
                        },
                        "AllalinContentRepository",
                        "AllalinCustomFonts"
                    )

                    webView.loadUrl(webviewUrl)
                    webView.setBackgroundColor(Color.WHITE)
                    // Registering this controller routes the popup's HTML5 custom views to
                    // onShowCustomView and onHideCustomView, and from there to listener.
                    webView.setCustomViewListener(this)
                    webView.setLayoutParams(webviewLayoutParams)
                    rl.addView(webView)

                    val closeButton = ImageView(activity)
                    closeButton.setImageResource(R.drawable.close_button)
                    // The id is taken from the PDF library's resources so the button has a stable
                    // id inside the layout.
                    closeButton.id = com.allalin.pdflibrary.R.id.imageView

                    val m = TWXPixelKit.scaledPixel(10f, activity)
                    // The close button is 30x30 scaled pixels, offset 10 scaled pixels from the
                    // top and left edges.
                    val closeButtonLayoutParams = ConstraintLayout.LayoutParams(
                        TWXPixelKit.scaledPixel(
                            30f,
                            activity
                        ), TWXPixelKit.scaledPixel(30f, activity)
                    )
                    closeButtonLayoutParams.setMargins(m, m, 0, 0)
                    rl.addView(closeButton, closeButtonLayoutParams)

                    val popupDialog = Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
                    popupDialog.addContentView(
                        rl,
                        RecyclerView.LayoutParams(
                            RecyclerView.LayoutParams.MATCH_PARENT,
                            RecyclerView.LayoutParams.MATCH_PARENT
                        )
                    )
                    popupDialog.show()

                    // The action's color is combined with its opacity and used as the dialog
                    // window background, so it fills the area around the centered web view.
                    val color = TWXColorKit.parseColor(
                        TWXColorKit.parseColor(action.backgroundColor),
                        action.backgroundOpacity
                    )
                    if (popupDialog.window != null) {
                        popupDialog.window!!.setBackgroundDrawable(ColorDrawable(color))
                    }

                    closeButton.setOnClickListener {
                        popupDialog.dismiss()
                    }

                    // The callback receives the dialog so that web view events can act on the
                    // popup.
                    webView.setWebViewCallback(buttonWebViewCallback(popupDialog, this))
                } else {
                    // Other URL schemes, such as custom in-app links, go through the same routing
                    // as web viewer links.
                    onUrlReceived(webviewUrl)
                }
            }
        } else if (action.actionWidget.equals("pagelink", true)) {
            onUrlReceived("tp-pagelink://" + action.article + "/" + action.page)
        } else {
            onUrlReceived(TWXFile.getWebviewUrl(action.url!!, articleFile))
        }
    }

    /**
     * The "http" prefix covers https too, and widget content is matched by its package name
     * anywhere in the URL.
     */
    private fun connectionNeededUrl(newUrl: String): Boolean {
        return newUrl.startsWith("http") || newUrl.contains("com.allalin.widget")
    }

    /**
     * The dialog can't be dismissed by tapping outside or pressing back; only the OK button, which
     * has no other effect, closes it.
     */
    private fun showNoConnectionDialog(activity: Activity) {
        val dialogBuilder = AlertDialog.Builder(activity)
        dialogBuilder.setMessage(R.string.error_no_network_connection)
            .setCancelable(false)
            .setPositiveButton("OK") { _,
                                       _ ->

            }
        val alert = dialogBuilder.create()
        alert.show()
    }

    /**
     * If the navigator finds an article page or location for the URL, that page holder becomes the
     * new pagesView and the URL counts as handled. Otherwise IHelper decides.
     */
    private fun onUrlReceived(url: String): Boolean {

        val uri = Uri.parse(url) ?: return false
        val target = TWXUrlNavigator.onLoadArticlePageOrLocation(uri, pagesView)

        // If the link does not lead to an article page, let the helper handle the url

        if (target == null) {
            return helper.onLoadURL(url)
        } else {
            pagesView = target
            return true
        }
    }


    /**
     * With a player, the inline video is paused and its position, resize mode and transition name
     * are handed over so fullscreen playback continues from the same spot. Without one, a TWXMovie
     * starts at 0 with fit scaling.
     */
    override fun onFullscreenClicked(player: TWXMoviePlayer?, element: TWXTwixlElement?) {

        val activity = activity.get() ?: return
        // element must be a TWXMovie when a player is given, because its settings are read through
        // movie!!.
        val movie = element as TWXMovie?
        player?.player?.pause()
        if (player != null) {
            TWXNavigator.navigateToFullscreenMovie(
                activity, player.resizeMode,
                player.videoId, player.player!!.currentPosition,
                player.url, player.transitionName,
                movie!!.isShowControls,
                movie.isReturnToPosterFrame,
                movie.isLoop
            )
        } else if (element is TWXMovie) {
            TWXNavigator.navigateToFullscreenMovie(
                activity, AspectRatioFrameLayout.RESIZE_MODE_FIT,
                element.getId(),
                0, getVideoUrlPlayer(element),
                null,
                element.isShowControls,
                element.isReturnToPosterFrame,
                element.isLoop
            )
        }
    }

    /**
     * Returns the cached player for the element's id or builds one from the detail page's context.
     * A build failure, for example when the page is no longer attached, yields null instead of
     * throwing.
     */
    override fun getMovieHolderPlayer(element: TWXTwixlElement?): Player? {
        return if (element != null) {
            players[element.getId()] ?: try {
                ExoPlayer.Builder(detailPage.requireContext())
                    .build()
                    .also { players[element.getId()] = it }
            } catch (e: Exception) {
                null
            }
        } else null
    }

    /**
     * A player is released only while at least two are cached, so the last remaining player is
     * kept. With one cached player, the call returns false and changes nothing.
     */
    override fun unbindMovieHolderPlayer(element: TWXTwixlElement?): Boolean {
        var unbind = false
        if (element != null && players.size >= 2) {
            val player = players[element.getId()]
            if (player != null) {
                player.release()
                players.remove(element.getId())
                unbind = true
            }
        }
        return unbind
    }

    /**
     * Tracks at most one player as playing. When another movie or sound starts, a non-autoplay
     * element pauses the tracked player and takes over tracking. An autoplay element is only set
     * to play, and the tracked player keeps playing alongside it.
     */
    override fun onPlay(player: Player?, element: TWXTwixlElement?) {
        val isMovie = element is TWXMovie
        if (isMovie || element is TWXSound) {
            if (playerThatIsPlaying == null) {
                playerThatIsPlaying = player
                elementThatIsPlaying = element
            } else {

                if (isMovie) {
                    val isLatestMovieAutoPlay = (element as TWXMovie).isAutoplay
                    if (isLatestMovieAutoPlay) {
                        player!!.playWhenReady = true
                    } else {
                        playerThatIsPlaying!!.playWhenReady = false
                        playerThatIsPlaying = player
                        elementThatIsPlaying = element
                    }
                } else {
                    val isLatestSoundAutoPlay = (element as TWXSound).isAuto
                    if (isLatestSoundAutoPlay) {
                        player!!.playWhenReady = true
                    } else {
                        playerThatIsPlaying!!.playWhenReady = false
                        playerThatIsPlaying = player
                        elementThatIsPlaying = element
                    }
                }
            }
        }
    }

    /**
     * Tracking is cleared only when the paused player is the tracked one. Pausing any other player
     * leaves playerThatIsPlaying as it is.
     */
    override fun onPause(player: Player?, element: TWXTwixlElement?) {
        if (element is TWXMovie || element is TWXSound) {
            if (playerThatIsPlaying == player) {
                playerThatIsPlaying = null
                elementThatIsPlaying = null
            }
        }
    }
}
