/*
 * Shows one article as scaled, paged layouts, together with a modal overlay for embedded media.
 * When the fragment has no parsed article yet, it runs TWXArticleXmlProcessTask on an IO
 * coroutine. The task reports back through setDimensions and onArticleAndPublicationLoaded, which
 * re-enter onCreateContentCompleteView. From there displayIndesignArticle picks the page list for
 * the current orientation, computes the fragment size and a scale, and has setCorrectPageView
 * build either a single TWXPageCollectionView or a TWXArticlePageViewPager inside refreshLayout,
 * under a hidden overlay layer. The lifecycle hooks onLoad, onUnload, onPause and onResume pause
 * and resume the page view and any overlay media. showOverlay and closeOverlay lock and restore
 * orientation, paging and navigation tools around a popup view.
 */
package com.allalin.articlelibrary.ui.detail.fragment

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Insets
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.data.callbacks.TWXCallback
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXCollectionStyle
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.data.userSettings.TWXReaderSettings
import com.allalin.articlelibrary.kits.TWXDeviceKit
import com.allalin.articlelibrary.kits.TWXPixelKit
import com.allalin.articlelibrary.kits.core.TWXLogger
import com.allalin.articlelibrary.ui.TWXUrlNavigator
import com.allalin.articlelibrary.ui.detail.article.TWXPageCollectionViewController
import com.allalin.articlelibrary.ui.detail.article.TWXPageCollectionViewController.IHelper
import com.allalin.articlelibrary.ui.detail.article.model.TWXPublication
import com.allalin.articlelibrary.ui.detail.article.util.TWXPublicationUtil
import com.allalin.articlelibrary.ui.detail.article.util.TWXUtil
import com.allalin.articlelibrary.ui.detail.tasks.TWXArticleXmlProcessTask
import com.allalin.articlelibrary.util.analytics.TWXAnalyticsService
import com.allalin.articlelibrary.util.analytics.TWXNewAnalyticsService
import com.allalin.articlelibrary.util.categories.TWXString
import com.allalin.pageslibrary.adapter.TWXArticleRecyclerPageAdapter
import com.allalin.pageslibrary.adapter.TWXArticleViewPagerAdapter
import com.allalin.pageslibrary.layoutManager.TWXFreeFlowLayoutManager
import com.allalin.pageslibrary.models.TWXArticle
import com.allalin.pageslibrary.models.TWXPage
import com.allalin.pageslibrary.models.interfaces.IPageViewHolder
import com.allalin.pageslibrary.models.interfaces.TWXCallbackAnalyticEvent
import com.allalin.pageslibrary.views.movie.TWXMoviePlayer
import com.allalin.pageslibrary.views.recyclerview.TWXPageCollectionView
import com.allalin.pageslibrary.views.viewpager.TWXArticlePageViewPager
import com.allalin.pageslibrary.views.viewpager.TWXViewPager
import com.allalin.pageslibrary.views.webview.TWXWebView

import java.io.File

import kotlin.math.abs
import kotlin.math.min

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Acts as the XML task's listener, as the click listener of the page views, and as the IHelper
 * through which the page controller opens overlays and asks for page sizes.
 */
class TWXDetailPageArticle : TWXDetailPage(),
    TWXArticleXmlProcessTask.TWXArticleXmlProcessTaskListener,
    View.OnClickListener, TWXPageCollectionViewController.IHelper {

    /**
     * The host activity is captured as this listener in onCreateView only when it implements the
     * interface; web view custom-view calls come through the inherited interface.
     */
    interface PageListener : TWXWebView.CustomViewListener {
        /**
         * Called by the swipe-to-refresh handler; the implementation must invoke endRefreshing so
         * the spinner stops.
         */
        fun refresh(endRefreshing: TWXCallback)
    }

    /**
     * Stays null when the host activity does not implement PageListener; it is also handed to each
     * page controller.
     */
    private var listener: PageListener? = null
    /**
     * Holds the TWXPageCollectionViewController built in setCorrectPageView; onLoad, closeOverlay
     * and onDestroy reach it through a type check.
     */
    private var adapterListener: TWXArticleRecyclerPageAdapter.AdapterListener? = null
    private var article: TWXArticle? = null
    private var articleFile: File? = null
    /**
     * Set true just before the XML task starts and cleared only in onArticleAndPublicationLoaded;
     * while true, neither onCreateContentCompleteView nor the layout listener displays pages.
     */
    private var isParsingXml: Boolean = false

    /**
     * Design size reported by the task through setDimensions; getScale divides the fragment size
     * by these values.
     */
    private var xmlWidth: Double = 0.0
    private var xmlHeight: Double = 0.0

    /**
     * Either a TWXPageCollectionView (single page) or a TWXArticlePageViewPager; null until
     * setCorrectPageView builds one and nulled again before each rebuild.
     */
    private var pagesView: IPageViewHolder? = null
    /**
     * First written by the one-shot layout listener, then overwritten from screen metrics by
     * setFragmentWidthHeight on every displayIndesignArticle call.
     */
    private var fragmentWidth: Int = 0
    private var fragmentHeight: Int = 0
    /**
     * Orientation recorded at the last display; showOverlay locks the screen to it.
     */
    private var isPortrait = false

    /**
     * Parent of the page container; removed from mainLayout on configuration change and recreated
     * by addDefaultViews.
     */
    internal var refreshLayout: SwipeRefreshLayout? = null

    private var publication: TWXPublication? = null

    /**
     * Full-size layer drawn above the pages; hidden unless showOverlay is active, and its
     * visibility drives onBackPressed and onClick.
     */
    private var overlayLayout: ConstraintLayout? = null
    /**
     * Last view passed to showOverlay, kept so the lifecycle hooks can pause or resume a movie
     * player or web view shown in it.
     */
    private var overlayView: View? = null
    /**
     * One-shot callback run by closeOverlay and then cleared.
     */
    private var closeCallback: TWXCallback? = null
    /**
     * isFocussed and isLoaded together decide in onResume whether onLoad must run again.
     */
    private var isFocussed = false

    private var isLoaded = false
    private var detector: GestureDetector? = null

    /**
     * One pool shared by every page view this fragment builds, so recycled page views survive
     * rebuilds; onDestroy clears it.
     */
    private val pool = RecyclerView.RecycledViewPool()

    override fun getFragmentHeight(): Int {
        return fragmentHeight
    }

    override fun getFragmentWidth(): Int {
        return fragmentWidth
    }

    /**
     * Returns 0 both when no page view exists and when the view reports no current page.
     */
    fun getCurrentPageNumber(): Int {
        return pagesView?.getCurrentPage() ?: 0
    }

    /**
     * Returns 0 when no page view has been built yet.
     */
    fun getPageNumberCount(): Int {
        return pagesView?.getPagesCount() ?: 0
    }

    companion object {

        /**
         * Argument key for the starting page; scrollToPage rewrites it when called before a page
         * view exists.
         */
        private const val TWX_INITIAL_PAGE_NUMBER = "initialPageNumber"

        /**
         * Builds the fragment with its arguments; the same initialPageNumber is stored under both
         * the constant key and "page_number".
         */
        @JvmStatic
        fun newInstance(
            position: Int,
            project: TWXProject?,
            collection: TWXCollection?,
            style: TWXCollectionStyle?,
            contentItemId: String?,
            initialPageNumber: Int,
            preloadContentItemIds: List<String?>?,
        ): TWXDetailPageArticle {
            // Each put runs in order inside one try, so a failure keeps the keys already written
            // and drops the rest.
            val fragment = TWXDetailPageArticle()
            val bundle = Bundle()

            try {
                bundle.putParcelable("project", project)
                bundle.putParcelable("collection", collection)
                bundle.putParcelable("style", style)
                bundle.putString("contentItemId", contentItemId)
                bundle.putInt("position", position)
                bundle.putInt(TWX_INITIAL_PAGE_NUMBER, initialPageNumber)
                bundle.putInt("page_number", initialPageNumber)
                // Throws ClassCastException when the list is not an ArrayList; the catch swallows
                // it and the bundle lacks only the preload ids.
                @Suppress("UNCHECKED_CAST")
                bundle.putStringArrayList(
                    "preloadContentItemIds", preloadContentItemIds as ArrayList<String>?
                )

            } catch (e: Exception) {
                // Do nothing
            }

            // Arguments are attached even when the try block failed part way.
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * Passed to the page controller and both adapters so page content can start activities; its
     * result callback is empty.
     */
    private var launcher: ActivityResultLauncher<Intent>

    /**
     * registerForActivityResult must be called before the fragment is created, so it is done in
     * the initializer rather than a lifecycle method.
     */
    init {
        launcher =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { }
    }

    /**
     * Consumes back presses while the overlay is visible by closing it; otherwise lets the caller
     * handle them.
     */
    override fun onBackPressed(): Boolean {
        overlayLayout?.let {
            if (it.visibility == View.VISIBLE) {
                closeOverlay()
                return true
            }
        }
        return false
    }

    /**
     * Called when this page leaves focus: resets the page view and pauses media shown in the
     * overlay.
     */
    override fun onUnload() {
        super.onUnload()
        isFocussed = false
        pagesView?.onReset(false, this)

        when (val view = overlayView) {
            is TWXMoviePlayer -> {
                view.pause()
            }
            is TWXWebView -> {
                view.onPause()
                view.pauseTimers()
            }
        }
    }

    /**
     * isLoaded is cleared at once, while the launched block runs only after onPause returns, since
     * Dispatchers.Main posts it to the main looper.
     */
    override fun onPause() {
        super.onPause()

        // Setting isFocussed here makes the next onResume call onLoad again, because isLoaded is
        // already false by then.
        CoroutineScope(Dispatchers.Main).launch {
            isFocussed = true
            pagesView?.let { holder ->
                holder.onPause()
            }
            // An overlay web view shown over the pages is paused too; onLoad resumes it.
            when (val view = overlayView) {
                is TWXWebView -> {
                    view.onPause()
                    view.pauseTimers()
                }
            }
        }

        isLoaded = false
    }

    /**
     * Hides the navigation tools only when this fragment is the one currently shown by
     * detailViewPager.
     */
    private fun changeToCorrectNavigation() {
        detailViewPager?.let {
            if ((it.isFragmentVisible(this))) {
                onDetailPageHideNavigationTools()
            }
        }
    }

    /**
     * Runs when this page becomes the focused one: resumes the page view, records a view of the
     * current page, replays any stored article exception and resumes overlay media.
     */
    override fun onLoad() {
        super.onLoad()

        isFocussed = true
        isLoaded = true

        pagesView?.let { pageView ->
            pageView.onResume()
            TWXAnalyticsService.getInstance(activityContext!!)!!
                .trackContentItemIdView(project!!, collection, contentItem, pageView.getCurrentPage())
        }

        changeToCorrectNavigation()

        // An exception stored on the controller is reported again on every onLoad, not only the
        // first time.
        adapterListener?.let {
            if (it is TWXPageCollectionViewController) {
                (it.articleException)?.let { exception ->
                    it.onArticlePageException(exception)
                }
            }
        }

        when (val view = overlayView) {
            is TWXMoviePlayer -> {
                view.resume()
            }
            is TWXWebView -> {
                view.onResume()
                view.resumeTimers()
            }
        }
    }

    /**
     * Runs onLoad only if the page had focus and onLoad has not run since the last pause. For
     * example, onLoad sets isLoaded true, so a following onResume skips it and then clears the
     * flag for the next cycle.
     */
    override fun onResume() {
        super.onResume()

        if (isFocussed && !isLoaded) {
            onLoad()
        }
        isLoaded = false
    }

    /**
     * Rebuilds the page view for the new configuration and returns to the page that was showing
     * before.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        // Read before teardown, because onUnload resets the view and pagesView is nulled below.
        val currentPageNumber = pagesView?.getCurrentPage()
        super.onConfigurationChanged(newConfig)

        onUnload()
        mainLayout!!.removeView(overlayLayout)
        mainLayout!!.removeView(refreshLayout)

        // Destroys the page controller and clears the shared view pool without ending the fragment
        // itself.
        onDestroy()

        // Without this, displayIndesignArticle could return early on areTheSamePages or refresh
        // the old pager instead of building a fresh one.
        pagesView = null
        displayIndesignArticle(currentPageNumber ?: -1)
    }

    /**
     * Drops references to the content views so that the next display builds new ones; the parent
     * then shows the loading state.
     */
    override fun onCreateLoadView() {
        refreshLayout = null
        pagesView = null
        overlayLayout = null
        super.onCreateLoadView()
    }

    /**
     * Three outcomes: if article and publication are loaded and the size is known, pages are
     * shown; if parsing is running, nothing happens; otherwise the loading view is shown and the
     * XML task starts.
     */
    override fun onCreateContentCompleteView() {
        if (mainLayout != null) {
            if (loadingLayout != null) {
                mainLayout!!.removeView(loadingLayout)
            }
        }

        // A loaded article with a zero fragment size shows nothing here; the layout listener from
        // onCreateView displays it once the size is measured.
        if ((article != null && publication != null) || (isParsingXml)) {

            if (fragmentWidth > 0 && fragmentHeight > 0 && !isParsingXml) {

                // Keeps the page the existing view shows, or passes -1 so the start page comes
                // from the arguments.
                pagesView?.let { view ->
                    val currentPageNumber = view.getCurrentPage()
                    currentPageNumber?.let {
                        displayIndesignArticle(it)
                    } ?: run {
                        displayIndesignArticle(-1)
                    }
                } ?: run {
                    displayIndesignArticle(-1)
                }
            }
        } else {
            // This clears the content references before the flag is set and the task is launched.
            onCreateLoadView()

            isParsingXml = true
            executeTWXArticleXmlProcessTask()
        }
    }

    /**
     * Parses the content item off the main thread; results come back through the
     * TWXArticleXmlProcessTaskListener methods. When contentItem is null no task runs.
     */
    private fun executeTWXArticleXmlProcessTask() {
        contentItem?.let { item ->
            val task = TWXArticleXmlProcessTask(
                activity as Activity,
                this,
                item
            )
            CoroutineScope(Dispatchers.IO).launch {
                task.execute()
            }
        }
    }

    /**
     * Besides the parent view, sets up the activity listener, the overlay tap detector and a
     * one-time layout listener that records the fragment size.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val returnView = super.onCreateView(inflater, container, savedInstanceState)

        try {
            if (activity is PageListener) {
                listener = activity as PageListener?
            }

            // A single tap on the overlay closes it; onOverlayTouch feeds this detector with every
            // overlay touch.
            detector = GestureDetector(
                activityContext,
                object : GestureDetector.SimpleOnGestureListener() {
                    override fun onSingleTapUp(e: MotionEvent): Boolean {
                        closeOverlay()
                        return true
                    }
                })

            mainLayout?.let {
                // Removes itself on the first layout change, so it measures the size only once.
                // For example, a first layout of 1080x1794 against the initial 0x0 stores the new
                // size and displays pages if the article is already parsed.
                it.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                    override fun onLayoutChange(
                        v: View,
                        left: Int,
                        top: Int,
                        right: Int,
                        bottom: Int,
                        oldLeft: Int,
                        oldTop: Int,
                        oldRight: Int,
                        oldBottom: Int
                    ) {
                        mainLayout!!.removeOnLayoutChangeListener(this)
                        val height = bottom - top
                        val width = right - left

                        if ((height != fragmentHeight) || (width != fragmentWidth)) {
                            fragmentWidth = width
                            fragmentHeight = height

                            if ((article != null && publication != null) && !isParsingXml) {
                                displayIndesignArticle(-1)
                            }
                        }
                    }
                })
            }
        } catch (e: Exception) {
            // Do nothing
        }

        return returnView
    }

    /**
     * Stores the parse results, clears the parsing flag and re-enters onCreateContentCompleteView,
     * which now takes the display branch.
     */
    override fun onArticleAndPublicationLoaded(article: TWXArticle?, publication: TWXPublication?, articleFile: File?) {
        this.article = article
        this.publication = publication
        this.articleFile = articleFile

        isParsingXml = false

        onCreateContentCompleteView()
    }

    /**
     * Stored as doubles so that getScale divides in floating point.
     */
    override fun setDimensions(xmlWidth: Int, xmlHeight: Int) {
        this.xmlWidth = xmlWidth.toDouble()
        this.xmlHeight = xmlHeight.toDouble()
    }

    /**
     * A null exception is only logged; the error view is shown only when there is a message
     * source.
     */
    override fun onArticleAndPublicationError(exception: Exception?) {
        TWXLogger.error(exception)
        exception?.let {
            onContentItemError(it.localizedMessage)
        }
    }

    /**
     * Returns an amount that getScale subtracts from the design height. For "1024x768" it is 20
     * when isShowStatusBar is true and 0 when it is false or throws. For the four listed type
     * names it is 0, and for any other type name it is 48.
     */
    private fun getXmlCorrection(publication: TWXPublication): Int {
        val twxType: TWXPublicationUtil.XmlTypes =
            TWXPublicationUtil.getPublicationXmlType(publication.getPublicationXml()!!)
        var correction = 0

        if (twxType.getName().equals("1024x768", true)) {
            val showStatusBar = try {
                publication.isShowStatusBar
            } catch (e: Exception) {
                TWXLogger.error("Failed to get isShowStatusBar", e)
                false
            }
            if (showStatusBar) {
                correction = 20
            }
        } else if (!twxType.getName().equals("568x320", true)
            && !twxType.getName().equals("852x393", true)
            && !twxType.getName().equals("667x375", true)
            && !twxType.getName().equals("736x414", true)
        ) {
            correction = 48
        }

        return correction
    }

    /**
     * Builds the layers that hold the content: the parent's content view, then the hidden overlay,
     * then the refresh layout that setCorrectPageView fills.
     */
    private fun addDefaultViews() {
        super.onCreateContentCompleteView()
        // The parent's loading and error views are no longer tracked once content is shown.
        errorLayout = null
        loadingLayout = null

        overlayLayout = ConstraintLayout(activityContext!!)
        // The maximum elevation keeps the overlay drawn above the refresh layout, even though that
        // layout is added after it.
        overlayLayout?.elevation = Float.MAX_VALUE

        overlayLayout?.setOnTouchListener { _, event ->
            onOverlayTouch(event)
        }
        // Default translucent black; showOverlay replaces it with the caller's color.
        overlayLayout?.setBackgroundColor(Color.argb(175, 0, 0, 0))
        overlayLayout?.visibility = View.GONE
        mainLayout!!.addView(
            overlayLayout,
            RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
        )

        // SwipeRefreshLayout
        refreshLayout = SwipeRefreshLayout(activityContext!!)
        // Starts disabled, so the refresh listener fires only if something enables the layout; the
        // callback stops the spinner when the host finishes.
        refreshLayout?.setEnabled(false)
        refreshLayout?.setOnRefreshListener {
            listener!!.refresh(object : TWXCallback {
                override fun callback() {
                    refreshLayout?.isRefreshing = false
                }
            })
        }
        mainLayout!!.addView(
            refreshLayout,
            RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
        )

    }

    /**
     * Chooses the page list for the current orientation, sizes the fragment, computes the scale
     * and hands a centered container to setCorrectPageView. It does nothing when the fragment is
     * detached.
     */
    private fun displayIndesignArticle(initialPageNumber: Int) {
        if (activity == null) return
        isPortrait = TWXDeviceKit.isPortrait(activityContext!!)

        var pages: ArrayList<TWXPage>? = null
        var isScaleNeeded = false

        article?.let {
            // getCorrectPages already falls back when one orientation is null, so this fallback
            // runs only when the list exists but is empty; it then uses the other orientation and
            // marks the pages as needing a rescale.
            pages = getCorrectPages(it, isPortrait)
            if (pages!!.size <= 0) {
                pages = getCorrectPages(it, !isPortrait)
                isScaleNeeded = true
            }
        }

        // Screen metrics replace the size measured by the layout listener.
        setFragmentWidthHeight(isPortrait, isScaleNeeded)

        pages?.let {
            // The design axes are swapped only in portrait with native portrait pages.
            val s = getScale(isPortrait && !isScaleNeeded)
            // Leaves the existing view untouched when it already shows this same page list.
            pagesView?.let { view ->
                if (view.areTheSamePages(it)) return
            }

            // The container takes the first page's scaled size, clamped to the fragment, so all
            // pages are assumed to share that size.
            val containerLayoutParams =
                getContainerLayoutParams(
                    it[0].getWidth(s),
                    it[0].getHeight(s),
                    fragmentWidth,
                    fragmentHeight
                )

            containerLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT)
            setCorrectPageView(containerLayoutParams, it, s, initialPageNumber)
        }
    }

    /**
     * Derives the drawing area from the screen minus the action bar. For pages taken from the
     * other orientation in landscape, width and height are swapped: a 1920x1000 screen with a 100
     * action bar gives 900 wide by 1920 high instead of 1920 by 900.
     */
    private fun setFragmentWidthHeight(isPortrait: Boolean, isScaleNeeded: Boolean) {
        val screenWidth = getScreenWidth(activity as Activity)
        val screenHeight = getScreenHeight(activity as Activity)
        val actionBar = TWXDeviceKit.getActionBarHeight(activityContext!!)

        if (isScaleNeeded) {
            if (isPortrait) {
                fragmentWidth = screenWidth
                fragmentHeight = screenHeight - actionBar
            } else {
                fragmentWidth = screenHeight - actionBar
                fragmentHeight = screenWidth
            }
        } else {
            fragmentWidth = screenWidth
            fragmentHeight = screenHeight - actionBar
        }
    }

    /**
     * On API 30 and above, subtracts the system bar insets (ignoring visibility) from the window
     * bounds. For example, bounds of 2400 with insets of 80 on top and 120 at the bottom give
     * 2200. Older versions return the display metrics height.
     */
    @Suppress("DEPRECATION")
    private fun getScreenHeight(activity: Activity): Int {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val windowMetrics = activity.windowManager.currentWindowMetrics
            val insets: Insets = windowMetrics.windowInsets
                .getInsetsIgnoringVisibility(WindowInsets.Type.systemBars())
            windowMetrics.bounds.height() - insets.top - insets.bottom
        } else {
            val displayMetrics = DisplayMetrics()
            activity.windowManager.defaultDisplay.getMetrics(displayMetrics)
            displayMetrics.heightPixels
        }
    }

    /**
     * Same as getScreenHeight, but for the horizontal axis, using the left and right insets.
     */
    @Suppress("DEPRECATION")
    private fun getScreenWidth(activity: Activity): Int {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val windowMetrics = activity.windowManager.currentWindowMetrics
            val insets: Insets = windowMetrics.windowInsets
                .getInsetsIgnoringVisibility(WindowInsets.Type.systemBars())
            windowMetrics.bounds.width() - insets.left - insets.right
        } else {
            val displayMetrics = DisplayMetrics()
            activity.windowManager.defaultDisplay.getMetrics(displayMetrics)
            displayMetrics.widthPixels
        }
    }

    /**
     * Always returns true, so touches on the overlay never reach the pages underneath.
     */
    private fun onOverlayTouch(motionEvent: MotionEvent): Boolean {
        detector!!.onTouchEvent(motionEvent)
        return true
    }

    /**
     * Each side is the smaller of the fragment and the scaled page. For example, a 1080x1800
     * fragment with a 1200x1600 page gives 1080x1600.
     */
    private fun getContainerLayoutParams(pagesWidth: Int, pagesHeight: Int, fragmentWidth: Int, fragmentHeight: Int): RelativeLayout.LayoutParams {
        if (fragmentWidth < pagesWidth) {
            return if (fragmentHeight < pagesHeight) {
                RelativeLayout.LayoutParams(
                    fragmentWidth, fragmentHeight
                )
            } else {
                RelativeLayout.LayoutParams(
                    fragmentWidth, pagesHeight
                )
            }
        } else {
            return if (fragmentHeight < pagesHeight) {
                RelativeLayout.LayoutParams(
                    pagesWidth, fragmentHeight
                )
            } else {
                RelativeLayout.LayoutParams(
                    pagesWidth, pagesHeight
                )
            }
        }
    }

    /**
     * Fits the design into the fragment, taking the smaller of the two axis ratios, with the
     * correction removed from the design height. Unswapped, a 1080x1700 fragment with a 1024x768
     * design and correction 20 gives min(1080/1024, 1700/748), about 1.055. Swapped, it gives
     * min(1080/768, 1700/1004), which is 1.40625.
     */
    private fun getScale(swapWidthHeight: Boolean): Double {
        var scale: Double
        val correction: Double = if (publication != null) {
            getXmlCorrection(publication!!).toDouble()
        } else {
            0.0
        }
        if (swapWidthHeight) {
            val scaleWidth: Double = fragmentWidth.toDouble() / xmlHeight
            val scaleHeight: Double = fragmentHeight.toDouble() / (xmlWidth - correction)
            scale = min(scaleHeight, scaleWidth)
        } else {
            val scaleWidth: Double = fragmentWidth.toDouble() / xmlWidth
            val scaleHeight: Double = fragmentHeight.toDouble() / (xmlHeight - correction)
            scale = min(scaleHeight, scaleWidth)
        }

        return scale
    }

    /**
     * With one page and no collection view yet, builds a TWXPageCollectionView. An existing pager
     * only gets new params, scale and pages. Otherwise a new pager is built. The build paths
     * return silently when any required object is missing.
     */
    private fun setCorrectPageView(params: RelativeLayout.LayoutParams, pages: ArrayList<TWXPage>?, scale: Double, initialPageNumber: Int) {
        if (pages?.size == 1 && (pagesView !is TWXPageCollectionView)) {

            if (activity == null || detailViewPager == null || articleFile == null || project == null || collection == null || contentItem == null || contentItemLocalFolder == null) {
                return
            }

            // Must run first, because the new view is added to refreshLayout further down.
            addDefaultViews()

            val item = pages[0]

            // Forwards the page's request to turn the outer detailViewPager's paging off or on.
            val pageView = TWXPageCollectionView(activityContext!!, null, object : TWXViewPager.OnViewPager2Listener {

                override fun onViewPager2Disable(isViewPager2Disable: Boolean) {
                    if (isViewPager2Disable) {
                        detailViewPager?.disable()
                    } else {
                        detailViewPager?.enable()
                    }
                }
            })

            pageView.setScale(scale)

            // Stored as adapterListener, so the lifecycle and overlay methods reach this
            // controller later; it shares the view pool and the activity result launcher.
            adapterListener = TWXPageCollectionViewController(
                activity as Activity,
                this,
                detailViewPager!!,
                pool,
                articleFile!!,
                pageView,
                project!!,
                collection!!,
                contentItem!!,
                contentItemLocalFolder!!,
                this,
                listener,
                twxWebViewListener,
                launcher
            )

            val customPagerAdapter =
                TWXArticleRecyclerPageAdapter(
                    activityContext!!,
                    launcher,
                    item,
                    adapterListener as TWXPageCollectionViewController,
                    object : TWXCallbackAnalyticEvent {
                        // A null value is sent as an empty string, and pages are reported
                        // one-based. Button, image sequence, movie and sound events are tracked
                        // only for "indesign-article" items; scrollable content and slideshow
                        // events are tracked for any type, and unknown names are ignored.
                        override fun callback(eventName: String?, value: String?) {
                            val correctValue = value ?: ""

                            when (eventName) {
                                "view-button" -> {
                                    if (contentItem?.contentType == "indesign-article") {
                                        TWXNewAnalyticsService.getInstance(
                                            activity!!
                                        )?.trackViewButton(
                                            project!!,
                                            collection,
                                            contentItem,
                                            pageNumber + 1,
                                            correctValue
                                        )
                                    }
                                }
                                "view-image-sequence" -> {
                                    if (contentItem?.contentType == "indesign-article") {
                                        TWXNewAnalyticsService.getInstance(
                                            activity!!
                                        )?.trackViewImageSequence(
                                            project!!,
                                            collection,
                                            contentItem,
                                            pageNumber + 1,
                                            correctValue
                                        )
                                    }
                                }
                                "view-scrollable-content" -> {
                                    TWXNewAnalyticsService.getInstance(
                                        activity!!
                                    )?.trackScrollableContent(
                                        project!!,
                                        collection,
                                        contentItem,
                                        pageNumber + 1,
                                        correctValue
                                    )
                                }
                                "view-slideshow-slide" -> {
                                    TWXNewAnalyticsService.getInstance(
                                        activity!!
                                    )
                                        ?.trackViewSlideshowSlide(
                                            project!!,
                                            collection,
                                            contentItem,
                                            pageNumber + 1,
                                            correctValue
                                        )
                                }
                                "view-movie" -> {
                                    if (contentItem?.contentType == "indesign-article") {
                                        TWXNewAnalyticsService.getInstance(
                                            activity!!
                                        )?.trackViewMovie(
                                            project!!,
                                            collection,
                                            contentItem,
                                            pageNumber + 1,
                                            correctValue
                                        )
                                    }
                                }
                                "view-sound" -> {
                                    if (contentItem?.contentType == "indesign-article") {
                                        TWXNewAnalyticsService.getInstance(
                                            activity!!
                                        )
                                            ?.trackViewSound(
                                                project!!,
                                                collection,
                                                contentItem,
                                                pageNumber + 1,
                                                correctValue
                                            )
                                    }
                                }
                            }
                        }
                    },
                    twxWebViewListener,
                    object : TWXViewPager.OnViewPager2Listener {
                        override fun onViewPager2Disable(isViewPager2Disable: Boolean) {
                            if (isViewPager2Disable) {
                                detailViewPager!!.disable()
                            } else {
                                detailViewPager!!.enable()
                            }
                        }
                    },
                    "AllalinContentRepository",
                    "AllalinCustomFonts",
                    audioPlaysInBackground = TWXReaderSettings.audioPlaysInBackground()
                )

            // Long pages scroll vertically inside the single view; other pages do not scroll.
            if (item.isLongPage) {
                pageView.setScrollDirection(TWXFreeFlowLayoutManager.SCROLL_VERTICAL)
            } else {
                pageView.setScrollDirection(TWXFreeFlowLayoutManager.SCROLL_NONE)
            }

            pageView.setOnClickListener(this)
            pageView.setRecycledViewPool(pool)
            pageView.setAdapter(customPagerAdapter)

            pagesView = pageView

            val containerView = RelativeLayout(activityContext)

            containerView.addView(pagesView as View, params)
            // Forwards touches from the container's empty margins around the centered page to the
            // page view.
            containerView.setOnTouchListener { _, event -> pageView.dispatchTouchEvent(event) }

            refreshLayout!!.addView(
                containerView,
                RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
            )

        } else {
            // holder may be null here; the type check then fails and a new pager is built.
            pagesView.let { holder ->
                if (holder is TWXArticlePageViewPager) {

                    // Reuses the existing pager, for example after a size or orientation change,
                    // without rebuilding the adapter or controller.
                    holder.setLayoutParams(params)
                    holder.setScale(scale)
                    holder.refreshPages(pages)

                } else {
                    if (activity == null || detailViewPager == null || articleFile == null || project == null || collection == null || contentItem == null || contentItemLocalFolder == null) {
                        return
                    }

                    addDefaultViews()

                    // The pager gets its own controller, built with the same arguments as in the
                    // single-page branch.
                    val pagerView = TWXArticlePageViewPager(activityContext!!)

                    adapterListener = TWXPageCollectionViewController(
                        activity as Activity,
                        this,
                        detailViewPager!!,
                        pool,
                        articleFile!!,
                        pagerView,
                        project!!,
                        collection!!,
                        contentItem!!,
                        contentItemLocalFolder!!,
                        this,
                        listener,
                        twxWebViewListener,
                        launcher
                    )

                    val pageViewer = pagerView.pageViewer2!!
                    // Follows the locale's layout direction, so pages run right to left in RTL
                    // locales.
                    pageViewer.layoutDirection = View.LAYOUT_DIRECTION_LOCALE

                    val customPagerAdapter =
                        TWXArticleViewPagerAdapter(
                            activityContext!!,
                            launcher,
                            pages,
                            pagerView,
                            object : TWXViewPager.OnViewPager2Listener {
                                override fun onViewPager2Disable(isViewPager2Disable: Boolean) {
                                    if (isViewPager2Disable) {
                                        detailViewPager!!.disable()
                                    } else {
                                        detailViewPager!!.enable()
                                    }
                                }
                            },
                            adapterListener as TWXPageCollectionViewController,
                            object : TWXCallbackAnalyticEvent {
                                // Same event routing as the single-page adapter: empty string for
                                // a null value and one-based page numbers.
                                override fun callback(eventName: String?, value: String?) {
                                    val correctValue = value ?: ""
                                    when (eventName) {
                                        "view-button" -> {
                                            if (contentItem?.contentType == "indesign-article") {
                                                TWXNewAnalyticsService.getInstance(activity!!)?.trackViewButton(project!!, collection, contentItem, pageNumber + 1, correctValue)
                                            }
                                        }
                                        "view-image-sequence" -> {
                                            if (contentItem?.contentType == "indesign-article") {
                                                TWXNewAnalyticsService.getInstance(activity!!)?.trackViewImageSequence(project!!, collection, contentItem, pageNumber + 1, correctValue)
                                            }
                                        }
                                        "view-scrollable-content" -> {
                                            TWXNewAnalyticsService.getInstance(activity!!)?.trackScrollableContent(project!!, collection, contentItem, pageNumber + 1, correctValue)
                                        }
                                        "view-slideshow-slide" -> {
                                            TWXNewAnalyticsService.getInstance(activity!!)?.trackViewSlideshowSlide(project!!, collection, contentItem, pageNumber + 1, correctValue)
                                        }
                                        "view-movie" -> {
                                            if (contentItem?.contentType == "indesign-article") {
                                                TWXNewAnalyticsService.getInstance(activity!!)?.trackViewMovie(project!!, collection, contentItem, pageNumber + 1, correctValue)
                                            }
                                        }
                                        "view-sound" -> {
                                            if (contentItem?.contentType == "indesign-article") {
                                                TWXNewAnalyticsService.getInstance(activity!!)?.trackViewSound(project!!, collection, contentItem, pageNumber + 1, correctValue)
                                            }
                                        }
                                    }
                                }
                            },
                            twxWebViewListener,
                            "AllalinContentRepository",
                            "AllalinCustomFonts",
                            audioPlaysInBackground = TWXReaderSettings.audioPlaysInBackground()
                        )

                    // Both the adapter and the pager receive the scale used for the container
                    // size.
                    customPagerAdapter.setScale(scale)
                    pagerView.setScale(scale)
                    pageViewer.adapter = customPagerAdapter

                    pagerView.onClickListener = this
                    pagerView.setRecycledViewPool(pool)
                    // A lastPage of -1 marks the first report, which is not tracked. The older
                    // service gets the zero-based page and the newer one gets the page plus 1.
                    // Back history is saved only for user scrolls.
                    pagerView.newPageListener = object : TWXViewPager.OnNewPageListener {
                        override fun onNewPage(newPage: Int, lastPage: Int, isScrolledPage: Boolean) {
                            if (lastPage != -1) {
                                TWXAnalyticsService.getInstance(activityContext!!)!!
                                    .trackContentItemIdView(project!!, collection, contentItem, newPage)
                                TWXNewAnalyticsService.getInstance(activityContext!!)!!
                                    .trackContentItemIdView(
                                        project!!,
                                        collection,
                                        contentItem,
                                        newPage + 1,
                                        "",
                                        firebaseAnalytics
                                    )
                            }

                            if (isScrolledPage && lastPage != -1) {
                                TWXUrlNavigator.onSaveHistoryBack(null, contentItem, lastPage)
                            }
                        }
                    }

                    // An explicit page wins; otherwise the argument is used, which getInt reads as
                    // 0 when the key is absent.
                    if (initialPageNumber != -1) {
                        pagerView.pageViewer2!!.currentItem = initialPageNumber
                    } else {
                        if (arguments != null) {
                            pagerView.pageViewer2!!.currentItem =
                                arguments?.getInt(TWX_INITIAL_PAGE_NUMBER)!!
                        }
                    }

                    pagesView = pagerView

                    val containerView = RelativeLayout(activityContext)
                    // Only the inner ViewPager2 goes into the view tree; pagerView keeps the logic
                    // and is stored as pagesView.
                    containerView.addView(pagerView.pageViewer2, params)

                    refreshLayout!!.addView(
                        containerView,
                        RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
                    )
                }
            }
        }
    }

    /**
     * Returns the list for the requested orientation, or the other one when it is null; the result
     * is null only when both are null, and an empty list is returned as is.
     */
    private fun getCorrectPages(article: TWXArticle, isPortrait: Boolean): ArrayList<TWXPage>? {
        return if (isPortrait) {
            if (article.getPortraitPages() == null) article.getLandscapePages() else article.getPortraitPages()
        } else {
            if (article.getLandscapePages() == null) article.getPortraitPages() else article.getLandscapePages()
        }
    }

    /**
     * Also called directly from onConfigurationChanged to tear down the page controller and the
     * shared pool before a rebuild.
     */
    override fun onDestroy() {
        super.onDestroy()

        when (val listener = adapterListener) {
            is TWXPageCollectionViewController -> {
                listener.onDestroy()
            }
        }

        pool.clear()
    }

    /**
     * Taps on the pages toggle the navigation tools, except while the overlay is open.
     */
    override fun onClick(v: View) {
        if (overlayLayout?.let { (it.visibility == View.VISIBLE) } == true) return
        onDetailPageToggleNavigationTools()
    }

    /**
     * Jumps to the page with animation when a view exists; otherwise stores it as the start page
     * in the arguments, and drops it if there are none.
     */
    fun scrollToPage(pageNumber: Int) {
        if (pagesView != null) {
            pagesView?.showPage(pageNumber, true)
        } else {
            if (arguments != null) {
                arguments?.remove(TWX_INITIAL_PAGE_NUMBER)
                arguments?.putInt(TWX_INITIAL_PAGE_NUMBER, pageNumber)
            }
        }
    }

    // --- Overlay functionality
    override fun showOverlay(
        view: View?,
        childWidth: Int,
        childHeight: Int,
        buttonLocation: Int,
        backgroundColor: Int,
        whenClosed: TWXCallback?,
    ) {
        // Returns before any state changes when the fragment is detached.
        if (activity == null) return

        // Clears any previous overlay content before the new view is stored.
        overlayLayout!!.removeAllViews()
        overlayView = view
        overlayLayout!!.setBackgroundColor(backgroundColor)

        // Hides navigation, pauses the pages, locks the current orientation and disables outer
        // paging while the overlay is open.
        onDetailPageHideNavigationTools()
        pagesView!!.onPause()
        TWXUtil.disableScreenOrientation(activity as Activity, isPortrait)

        closeCallback = whenClosed

        detailViewPager?.disable()

        view!!.let {
            // Fixed ids let the ConstraintSet refer to the content view and the close button.
            it.id = R.id.container
            val closeButton = ImageView(activityContext)
            closeButton.setImageResource(R.drawable.close_button)
            closeButton.id = com.allalin.pdflibrary.R.id.imageView
            // ConstraintLayout applies the stored set when it next resolves its children, so the
            // views added after setConstraintSet still get these constraints.
            val constraintSet = ConstraintSet()
            constraintSet.constrainHeight(R.id.container, childHeight)
            constraintSet.constrainWidth(R.id.container, childWidth)
            constraintSet.centerHorizontally(R.id.container, ConstraintSet.PARENT_ID)
            constraintSet.centerVertically(R.id.container, ConstraintSet.PARENT_ID)

            // Button size and margin are converted to device pixels by TWXPixelKit.
            val widthHeight =
                TWXPixelKit.scaledPixel(30f, activityContext!!)
            val margin =
                TWXPixelKit.scaledPixel(15f, activityContext!!)
            constraintSet.constrainHeight(com.allalin.pdflibrary.R.id.imageView, widthHeight)
            constraintSet.constrainWidth(com.allalin.pdflibrary.R.id.imageView, widthHeight)

            // Places the button at the view's top-left corner, left of the view at the parent's
            // top, on the view's corner, or above the view at the parent's left edge. Any other
            // value adds no connection for the button.
            when (buttonLocation) {
                IHelper.BUTTON_LOCATION_PARENT_TOP_LEFT -> {
                    constraintSet.connect(
                        com.allalin.pdflibrary.R.id.imageView,
                        ConstraintSet.LEFT,
                        R.id.container,
                        ConstraintSet.LEFT,
                        0
                    )
                    constraintSet.connect(
                        com.allalin.pdflibrary.R.id.imageView,
                        ConstraintSet.TOP,
                        R.id.container,
                        ConstraintSet.TOP,
                        0
                    )
                }
                IHelper.BUTTON_LOCATION_LEFT_OF_VIEW -> {
                    constraintSet.connect(
                        com.allalin.pdflibrary.R.id.imageView,
                        ConstraintSet.RIGHT,
                        R.id.container,
                        ConstraintSet.LEFT,
                        0
                    )
                    constraintSet.connect(
                        com.allalin.pdflibrary.R.id.imageView,
                        ConstraintSet.TOP,
                        ConstraintSet.PARENT_ID,
                        ConstraintSet.TOP,
                        0
                    )
                }
                IHelper.BUTTON_LOCATION_IN_TOP_OF_VIEW -> {
                    constraintSet.connect(
                        com.allalin.pdflibrary.R.id.imageView,
                        ConstraintSet.LEFT,
                        R.id.container,
                        ConstraintSet.LEFT,
                        0
                    )
                    constraintSet.connect(
                        com.allalin.pdflibrary.R.id.imageView,
                        ConstraintSet.TOP,
                        R.id.container,
                        ConstraintSet.TOP,
                        0
                    )
                    // Shifts the view right and down by half the button size, so the corner button
                    // overlaps it. For example, a 90-pixel button moves the view by 45 on each
                    // axis.
                    constraintSet.setTranslationX(R.id.container, (widthHeight / 2).toFloat())
                    constraintSet.setTranslationY(R.id.container, (widthHeight / 2).toFloat())
                }
                IHelper.BUTTON_LOCATION_ABOVE_OF_VIEW -> {
                    constraintSet.connect(
                        com.allalin.pdflibrary.R.id.imageView,
                        ConstraintSet.LEFT,
                        ConstraintSet.PARENT_ID,
                        ConstraintSet.LEFT,
                        0
                    )
                    constraintSet.connect(
                        com.allalin.pdflibrary.R.id.imageView,
                        ConstraintSet.BOTTOM,
                        R.id.container,
                        ConstraintSet.TOP,
                        0
                    )
                }
            }
            // Margins apply to every placement except the one that overlaps the view's corner.
            if (buttonLocation != IHelper.BUTTON_LOCATION_IN_TOP_OF_VIEW) {
                constraintSet.setMargin(com.allalin.pdflibrary.R.id.imageView, ConstraintSet.LEFT, margin)
                constraintSet.setMargin(com.allalin.pdflibrary.R.id.imageView, ConstraintSet.RIGHT, margin)
                constraintSet.setMargin(com.allalin.pdflibrary.R.id.imageView, ConstraintSet.TOP, margin)
                constraintSet.setMargin(com.allalin.pdflibrary.R.id.imageView, ConstraintSet.BOTTOM, margin)
            }
            // The view and button are added at the given sizes; the button, like a single tap on
            // the overlay, closes it.
            overlayLayout!!.let { layout ->
                layout.setConstraintSet(constraintSet)
                layout.visibility = View.VISIBLE
                layout.addView(view, ConstraintLayout.LayoutParams(childWidth, childHeight))
                layout.addView(closeButton, ConstraintLayout.LayoutParams(widthHeight, widthHeight))
                closeButton.setOnClickListener {
                    closeOverlay()
                }
            }
        }
    }

    /**
     * Undoes showOverlay: resets swiping, leaves fullscreen on the controller, runs the close
     * callback once, restores orientation, and hides and empties the overlay.
     */
    override fun closeOverlay() {
        onResetSwiping()
        when (val listener = adapterListener) {
            is TWXPageCollectionViewController -> {
                listener.setFullscreen(false)
            }
        }

        // The callback is cleared so that a second close does not run it again.
        closeCallback?.let { callback ->
            callback.callback()
            closeCallback = null
        }

        if (activity != null) {
            // A "portrait" value selects sensor portrait and "landscape" selects sensor landscape;
            // any other value or null allows full sensor rotation.
            if (project!!.supportedOrientations != null) {
                if (project!!.supportedOrientations.equals("portrait", true)) {
                    activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                } else {
                    if (project!!.supportedOrientations.equals("landscape", true)) {
                        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                    } else {
                        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
                    }
                }
            } else {
                activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
            }
        }

        overlayLayout!!.let { layout ->
            layout.visibility = View.GONE
            layout.removeAllViews()
        }
        // The page view resumes after the overlay is emptied. It was paused in showOverlay, and
        // pagesView must not be null here.
        pagesView!!.onResume()
    }

    /**
     * Handles tp-pagelink URLs that name this article by scrolling to the linked page; all other
     * URLs go to the parent handler.
     */
    override fun onLoadURL(url: String?): Boolean {
        val uri = Uri.parse(url!!.trim())

        if (uri.getScheme() != null && uri.getScheme().equals(
                "tp-pagelink", ignoreCase = true)) {

            // Links that name a different article fall through to the parent handler.
            val host = uri.host; if (host == article!!.getName()) {
                var pageNumber = 0

                try {
                    val path = uri.path; if (path != null) {
                        if (path.contains("/")) {
                            val stripped =
                                TWXString.trimStringByString(uri.path!!, "/")
                            // The link number is one-based, so "/5" becomes page 4 and "/0"
                            // becomes page 1 through abs. A non-numeric path throws, is caught,
                            // and leaves page 0.
                            pageNumber = abs(Integer.valueOf(stripped) - 1)
                        }
                    }
                } catch (e: Exception) {
                    // Do nothing
                }

                // A link without a slash in its path also lands on page 0.
                scrollToPage(pageNumber)
                return true
            }
        }

        return super.onLoadURL(url, false)
    }
}
