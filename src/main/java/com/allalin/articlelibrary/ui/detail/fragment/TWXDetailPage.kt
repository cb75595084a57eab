/*
 * An abstract Fragment that shows one content item inside a detail pager and follows that item's
 * download to show a loading view, a progress percentage or an error view. onCreateView inflates
 * the page, sets activityContext and calls init. init reads the arguments, wires the pager and the
 * delegate, and either loads the item from the Room database or calls onLoad directly. onLoad
 * checks on an IO coroutine whether the item is downloaded or still downloading, then passes both
 * flags to onLoadMain on the main thread. Download updates drive the loading, progress, completion
 * and error views, and navigation or link requests go to the hosting activity when it implements
 * TWXDetailPageDelegate.
 */
package com.allalin.articlelibrary.ui.detail.fragment

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.RelativeLayout

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2

import com.google.firebase.analytics.FirebaseAnalytics
import com.squareup.picasso.Picasso
import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.data.callbacks.TWXCallback
import com.allalin.articlelibrary.data.download.TWXDownloadManager
import com.allalin.articlelibrary.data.download.TWXDownloadSubscribe
import com.allalin.articlelibrary.data.download.models.TWXArticleUpdate
import com.allalin.articlelibrary.data.room.RoomCallback
import com.allalin.articlelibrary.data.room.TWXDatabase
import com.allalin.articlelibrary.data.room.TWXDatabaseHelper
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXCollectionStyle
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXItemStyle
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.data.userSettings.TWXCustomVars
import com.allalin.articlelibrary.databinding.LayoutLoadingCollectionBinding
import com.allalin.articlelibrary.kits.TWXActivityKit
import com.allalin.articlelibrary.kits.TWXColorKit
import com.allalin.articlelibrary.kits.TWXDebugKit
import com.allalin.articlelibrary.kits.TWXJavaScriptKit
import com.allalin.articlelibrary.kits.TWXTranslationKit
import com.allalin.articlelibrary.kits.core.TWXLogger
import com.allalin.articlelibrary.ui.TWXNavigator
import com.allalin.articlelibrary.ui.activities.base.TWXBaseCollectionActivity
import com.allalin.articlelibrary.ui.activities.collection.browse.TWXBrowseCollectionActivity
import com.allalin.articlelibrary.ui.activities.detail.TWXDetailCollectionActivity
import com.allalin.articlelibrary.ui.detail.TWXDetailPageDelegate
import com.allalin.articlelibrary.ui.detail.TWXDetailViewPager
import com.allalin.articlelibrary.ui.error.TWXErrorWithButtonView
import com.allalin.articlelibrary.util.categories.TWXString
import com.allalin.pageslibrary.models.interfaces.TWXWebViewListener

import java.util.Date

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

abstract class TWXDetailPage : Fragment(), TWXDownloadSubscribe.TWXDownloaderSubscriber {
    protected var firebaseAnalytics: FirebaseAnalytics? =  null

    var project: TWXProject? = null
    private var collectionStyle: TWXCollectionStyle? = null
    private var contentItemId: String? = null
    var collection: TWXCollection? = null
    var contentItem: TWXContentItem? = null
    private var pageDelegate: TWXDetailPageDelegate? = null
    var errorLayout: TWXErrorWithButtonView? = null
    var mainLayout: RelativeLayout? = null
    var loadingLayout: ConstraintLayout? = null
    var detailViewPager: TWXDetailViewPager? = null
    var activityContext: Context? = null
    var itemStyle: TWXItemStyle?  = null
    /**
     * Key for the download job manager. init copies contentItemId into it, and onLoad, onUnload
     * and the database query use it with non-null assertions, so it must be set before they run.
     */
    private var downloadTag: String? = null
    /**
     * Text colour of the collection style, or gray when no style was passed in the arguments.
     */
    private var foregroundColor = 0

    private var inflater: LayoutInflater? = null

    var pageNumber = 0
    /**
     * Set only inside the database query in init, and only when activityContext is available, so
     * it stays null when the item was supplied before init ran.
     */
    var contentItemLocalFolder: String? = null
        private set
    /**
     * When this list is non-empty, init runs a PreloadCallback for the page on an IO coroutine.
     */
    var preloadContentItemIds: List<String>? = null
    /**
     * Holds -1 when the "position" argument is missing, because init reads it with that default.
     */
    val position: Int
        get() = mPosition
    private var mPosition = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        firebaseAnalytics = FirebaseAnalytics.getInstance(requireContext())
    }

    /**
     * Does nothing when contentItem or activityContext is null, so onLoadMain is not called at all
     * in that case. The downloaded and downloading flags are computed off the main thread, and
     * only the hand-off to onLoadMain switches back to Main.
     */
    open fun onLoad() {
        CoroutineScope(Dispatchers.IO).launch {

            if (contentItem != null && activityContext != null) {
                val downloaded = contentItem!!.isDownloaded(activityContext!!)
                val isDownloading = TWXDownloadManager.getJobManager(
                    activityContext!!
                )!!
                    .isDownloadingArticle(downloadTag!!)

                withContext(Dispatchers.Main) {
                    onLoadMain(downloaded, isDownloading, this@TWXDetailPage)
                }
            }
        }
    }

    /**
     * Pauses the article job keyed by downloadTag, so init must have run first or the non-null
     * assertion fails.
     */
    open fun onUnload() {

        if (activityContext != null) {
            TWXDownloadManager.getJobManager(activityContext!!)!!
                .pauseArticle(downloadTag!!)
        }
    }

    /**
     * Runs from onCreateView before layoutLoadingCollectionBinding is inflated, so any code it
     * reaches synchronously must not read that binding. The onResult callback below reads the
     * binding when the database task reports back.
     */
    private fun init() {

        val arguments = arguments
        if (arguments != null) {
            project = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                arguments.getParcelable("project", TWXProject::class.java)
            } else {
                arguments.getParcelable<TWXProject>("project")
            }
            collection = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                arguments.getParcelable("collection", TWXCollection::class.java)
            } else {
                arguments.getParcelable<TWXCollection>("collection")
            }
            collectionStyle = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                arguments.getParcelable("style", TWXCollectionStyle::class.java)
            } else {
                arguments.getParcelable<TWXCollectionStyle>("style")
            }
            contentItemId = arguments.getString("contentItemId")
            preloadContentItemIds = arguments.getStringArrayList("preloadContentItemIds")
            // A missing position falls back to -1. In debug mode the check below shows an error on
            // a TWXDetailCollectionActivity in that case.
            mPosition = arguments.getInt("position", -1)
            pageNumber = arguments.getInt("page_number", 0)
        }
        // The pager wrapper drives the activity's R.id.my_viewpager, and whether the default swipe
        // is enabled comes from the collection style, so the "style" argument is required whenever
        // an activity is attached.
        if (activity != null) {
            detailViewPager = TWXDetailViewPager(context)
            detailViewPager!!.setViewPager2((activityContext as? Activity)!!.findViewById<View>(R.id.my_viewpager) as ViewPager2)
            detailViewPager!!.setDefaultPagingEnabled(collectionStyle!!.allowSwipingInDetailView)
        }
        downloadTag = contentItemId
        if (activity is TWXDetailPageDelegate) {
            pageDelegate = activity as TWXDetailPageDelegate?
        }
        // Only reports the missing position, and only in debug mode. The page still continues with
        // -1.
        if (mPosition == -1 && activity is TWXDetailCollectionActivity) {
            if (TWXDebugKit.isDebugMode()) {
                (activity as TWXDetailCollectionActivity?)!!.displayError("PLEASE GIVE POSITION IN ARGUMENTS")
            }
        }
        foregroundColor =
            if (collectionStyle != null) TWXColorKit.parseColor(collectionStyle!!.textColor) else Color.GRAY
        // When no item was supplied, it is read from the database, its lastVisit is stamped with
        // the current time and the item is written back before anything is shown. Otherwise onLoad
        // runs at once.
        if (contentItem == null) {
            TWXDatabaseHelper.executeTask(
                activityContext,
                object : RoomCallback<Boolean?> {
                    private var isDownloading = false
                    override fun executeQuery(database: TWXDatabase): Boolean {
                        contentItem = database.itemDao()!!.getById(contentItemId)
                        contentItem!!.lastVisit = Date()
                        database.itemDao()!!.insert(contentItem!!)
                        // The style is loaded when none was set beforehand.
                        if (itemStyle == null) {
                            itemStyle = database.itemStyleDao()!!
                                .getById(project!!.id, contentItem!!.id)
                        }
                        if (activityContext != null) {
                            isDownloading = TWXDownloadManager.getJobManager(
                                activityContext!!
                            )!!
                                .isDownloadingArticle(downloadTag!!)
                            contentItemLocalFolder = contentItem!!.localFolder(activityContext!!)
                        }
                        // The returned downloaded flag reaches onResult, which ignores it and lets
                        // onLoad recompute it.
                        return contentItem!!.isDownloaded(activityContext!!)
                    }

                    // Loads the cover sized to the loading image view's current width and height,
                    // passing the inverse of project.offlineMode, with the default image as
                    // placeholder. After that it runs onLoad.
                    override fun onResult(result: Any?) {
                        Picasso.get()
                            .load(
                                contentItem!!.getCoverImageUrl(
                                    !project!!.offlineMode,
                                    layoutLoadingCollectionBinding.imageView.width,
                                    layoutLoadingCollectionBinding.imageView.height
                                )
                            )
                            .placeholder(R.drawable.default_image)
                            .into(layoutLoadingCollectionBinding.imageView)

                        onLoad()
                        // Navigation tools are changed only for the page the pager reports as
                        // visible, so off-screen pages do not hide or show the visible page's
                        // tools.
                        if (detailViewPager!!.isFragmentVisible(this@TWXDetailPage)) {
                            // InDesign articles and images are shown without navigation tools
                            if (
                                contentItem?.contentType.equals("indesign-article", ignoreCase = true) ||
                                contentItem!!.contentType.equals("image", ignoreCase = true)
                            ) {
                                onDetailPageHideNavigationTools()
                            } else {
                                onDetailPageShowNavigationTools()
                            }
                        }
                    }
                })
        } else {
            onLoad()
        }

        // Runs only when the list is non-null and non-empty.
        if (!preloadContentItemIds.isNullOrEmpty()) {
            CoroutineScope(Dispatchers.IO).launch {
                TWXDatabaseHelper.executeTask(
                    activityContext,
                    PreloadCallback(this@TWXDetailPage)
                )
            }
        }
    }

    /**
     * Picks the first case that applies. When an item style with a TOC style exists, the TOC title
     * text is remapped against the item's textLibrary and then transformed, which requires
     * tocTitleTextTransform to be non-null. Otherwise the item title is used if non-empty.
     * Otherwise the result is an empty string.
     */
    private fun getTitleText(): String? {
        return if (itemStyle != null && itemStyle!!.tocStyle != null && contentItem != null) {
            val strTitle = TWXString.remapString(
                itemStyle!!.tocStyle!!.tocTitleText,
                contentItem!!.textLibrary
            )
            itemStyle!!.transformString(
                strTitle,
                itemStyle!!.tocStyle!!.tocTitleTextTransform!!
            )
        } else if (contentItem != null && !TextUtils.isEmpty(contentItem!!.title)) {
            contentItem!!.title
        } else {
            ""
        }
    }

    private lateinit var layoutLoadingCollectionBinding: LayoutLoadingCollectionBinding

    /**
     * Builds the loading view once. Nothing happens when loadingLayout already exists or the
     * shimmer has started. Otherwise every child of mainLayout is replaced by the loading root,
     * and a tap on it toggles the navigation tools. It also clears errorLayout, so a later error
     * creates a fresh view.
     */
    open fun onCreateLoadView() {
        errorLayout = null
        if (loadingLayout == null) {
            if (!layoutLoadingCollectionBinding.shimmerView.isShimmerStarted) {
                loadingLayout = layoutLoadingCollectionBinding.root
                val root = loadingLayout!!
                root.setOnClickListener { onDetailPageToggleNavigationTools() }
                mainLayout!!.removeAllViews()
                mainLayout!!.addView(root)

                setColors()
                layoutLoadingCollectionBinding.progressBar.max = 100
                layoutLoadingCollectionBinding.progressBar.setProgress(1, true)
                // The text must keep the "<number> %" form, because onContentItemProgress parses
                // the number back out of it. Progress starts at 1, so a first update of 1 is not
                // shown.
                layoutLoadingCollectionBinding.textView.text = "1 %"
                layoutLoadingCollectionBinding.progressBar.visibility = View.GONE
                layoutLoadingCollectionBinding.textView.visibility = View.GONE
                // Show the progress only after the shimmer has run for a while
                Handler(Looper.getMainLooper()).postDelayed({
                    layoutLoadingCollectionBinding.shimmerView.stopShimmer()
                    layoutLoadingCollectionBinding.progressBar.visibility = View.VISIBLE
                    layoutLoadingCollectionBinding.textView.visibility = View.VISIBLE
                }, 4000)
            }
        }
    }

    /**
     * With a collection style, the indicator, progress tint and label use textColor and the
     * background tint uses backgroundColor. The track colour is set, with the 0.1 argument, only
     * when textColor is non-null. Without a style, all of these use black, on a white background
     * tint.
     */
    private fun setColors() {
        if (collectionStyle != null) {
            layoutLoadingCollectionBinding.progressBar.setIndicatorColor(
                TWXColorKit.parseColor(
                    collectionStyle!!.textColor
                )
            )
            layoutLoadingCollectionBinding.progressBar.backgroundTintList = ColorStateList.valueOf(TWXColorKit.parseColor(collectionStyle!!.backgroundColor))
            layoutLoadingCollectionBinding.progressBar.progressTintList = ColorStateList.valueOf(TWXColorKit.parseColor(collectionStyle!!.textColor))
            if (collectionStyle!!.textColor != null) layoutLoadingCollectionBinding.progressBar.trackColor = TWXColorKit.parseColor(
                collectionStyle!!.textColor!!, 0.1
            )
            layoutLoadingCollectionBinding.textView.setTextColor(
                TWXColorKit.parseColor(
                    collectionStyle!!.textColor
                )
            )
        } else {
            layoutLoadingCollectionBinding.progressBar.setIndicatorColor(Color.BLACK)
            layoutLoadingCollectionBinding.progressBar.backgroundTintList = ColorStateList.valueOf(Color.WHITE)
            layoutLoadingCollectionBinding.progressBar.progressTintList = TWXColorKit.setButtonColorTint(Color.BLACK, Color.BLACK, Color.BLACK)
            layoutLoadingCollectionBinding.progressBar.trackColor = TWXColorKit.parseColor(Color.BLACK, 0.1)
            layoutLoadingCollectionBinding.textView.setTextColor(Color.BLACK)
        }
    }

    /**
     * With lock true, the requested orientation is fixed to the sensor variant of the current
     * orientation, so the device can still flip landscape to landscape or portrait to portrait.
     * With lock false, TWXActivityKit applies the project's orientation setting. Nothing happens
     * without a context.
     */
    internal fun orientationManager(lock: Boolean) {
        if (context != null) {
            val orientation = requireContext().resources.configuration.orientation
            if (lock) {
                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    if (activity != null) requireActivity().requestedOrientation =
                        ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                } else {
                    if (activity != null) requireActivity().requestedOrientation =
                        ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                }
            } else {
                if (activity != null) TWXActivityKit.setScreenOrientation(
                    requireActivity(),
                    project!!
                )
            }
        }
    }

    /**
     * Ends the loading state by stopping and hiding the shimmer and hiding the progress bar and
     * percentage text.
     */
    open fun onCreateContentCompleteView() {
        layoutLoadingCollectionBinding.shimmerView.stopShimmer()
        layoutLoadingCollectionBinding.shimmerView.hideShimmer()
        layoutLoadingCollectionBinding.progressBar.visibility = View.GONE
        layoutLoadingCollectionBinding.textView.visibility = View.GONE
    }

    override fun onStart() {
        // Refreshed here as well as in onCreateView, so later callbacks see the context of the
        // current attachment.
        activityContext = context
        super.onStart()
    }

    /**
     * The order matters. mainLayout and activityContext must exist before init, because init's
     * database task and onLoad read activityContext. The loading binding is inflated against
     * mainLayout for its layout parameters but is not attached; onCreateLoadView attaches it
     * later.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        mainLayout = inflater.inflate(R.layout.layout_detail_page, container, false) as RelativeLayout
        activityContext = context
        this.inflater = inflater
        init()
        try {
            layoutLoadingCollectionBinding = LayoutLoadingCollectionBinding.inflate(
                layoutInflater,
                mainLayout, false
            )
        } catch (ignored: ClassCastException) {
        }
        return mainLayout
    }

    fun translate(messageId: Int): String? {
        return TWXTranslationKit.translate(activityContext!!, messageId)
    }

    /**
     * The three navigation calls, onLoadURL and onResetSwiping forward to the activity when it
     * implements TWXDetailPageDelegate. Without a delegate they do nothing, and onLoadURL returns
     * false.
     */
    fun onDetailPageShowNavigationTools() {
        if (pageDelegate != null) {
            pageDelegate!!.onDetailPageShowNavigationTools()
        }
    }

    fun onDetailPageHideNavigationTools() {
        if (pageDelegate != null) {
            pageDelegate!!.onDetailPageHideNavigationTools()
        }
    }

    fun onDetailPageToggleNavigationTools() {
        if (pageDelegate != null) {
            pageDelegate!!.onDetailPageToggleNavigationTools()
        }
    }

    /**
     * Passes the current contentItem along with the URL so the delegate knows which item the link
     * came from.
     */
    open fun onLoadURL(url: String?, extern: Boolean): Boolean {
        return if (pageDelegate != null) {
            pageDelegate!!.onLoadURL(url, contentItem, extern)
        } else false
    }

    fun onResetSwiping() {
        if (pageDelegate != null) {
            pageDelegate!!.onResetSwiping()
        }
    }

    /**
     * Restores the project orientation, unsubscribes so no further download updates reach this
     * page, and then removes the loading indicators.
     */
    internal fun onContentItemCompleted() {
        orientationManager(false)
        TWXDownloadSubscribe.remove(this)
        onCreateContentCompleteView()
    }

    /**
     * Moves only forward. With the text at "12 %", an update of 37 sets the bar and text to 37 and
     * "37 %", while a later update of 30 is ignored because 30 is not greater than 37.
     */
    private fun onContentItemProgress(update: TWXArticleUpdate) {
        if (update.progress>Integer.parseInt(layoutLoadingCollectionBinding.textView.text.toString().replace(" %",""),10)) {
            val progress = update.progress
            layoutLoadingCollectionBinding.progressBar.setProgress(progress, true)
            layoutLoadingCollectionBinding.textView.text =
                progress.toString() + " %"
        }
    }

    /**
     * Logs the throwable's message, always unsubscribes, and when a context exists shows the
     * generic "could not open" message formatted with "url" instead of the raw message.
     */
    private fun onContentItemError(update: TWXArticleUpdate) {
        val message = update.throwable!!.message
        TWXDownloadSubscribe.remove(this)
        if (context != null) {
            TWXLogger.error(message)
            onContentItemError(
                getString(
                    R.string.error_could_not_open,
                    "url"
                )
            )
        }
    }

    /**
     * Replaces any error view already shown with a new one, titled by getTitleText and holding the
     * message. Its button opens the report-a-problem flow for the project, collection and item
     * through launcher. The view fills mainLayout below R.id.action_overview from the pdf library
     * resources.
     */
    fun onContentItemError(errorMessage: String?) {
        if (context != null) {
            TWXLogger.error(errorMessage)
            // An error view already shown is replaced by the new one, so the latest message and
            // its report button stay on screen.
            if (errorLayout != null) {
                mainLayout!!.removeView(errorLayout)
                errorLayout = null
            }
            errorLayout = TWXErrorWithButtonView(
                activityContext, getTitleText(), errorMessage
                ,
                activityContext!!.getString(R.string.report_a_problem_report_button_title),
                object : TWXCallback {
                    override fun callback() {
                        TWXNavigator.navigateToReportAProblemForProject(
                            project,
                            collection,
                            contentItem,
                            (activity as Activity?)!!, launcher
                        )
                    }
                }
            )
            errorLayout!!.configureWithCollection(project, collectionStyle)
            errorLayout!!.setButtonVisibility(View.VISIBLE)
            val params = RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            params.addRule(RelativeLayout.BELOW, com.allalin.pdflibrary.R.id.action_overview)
            mainLayout!!.addView(errorLayout, params)
        }
    }

    private fun onContentItemAdded() {
        onCreateLoadView()
    }

    /**
     * Registered in a property initializer so registration happens while the fragment is
     * constructed, which the AndroidX Activity Result API requires to be before the fragment is
     * created. The result of the report screen is ignored.
     */
    private val launcher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        }

    abstract fun onBackPressed(): Boolean
    val twxWebViewListener: TWXWebViewListener = object : TWXWebViewListener {
        // Runs the custom-variable script for the parsed URL in the given WebView. Any exception,
        // including a null project, is logged and not rethrown.
        override fun onGetCustomVars(url: String, view: WebView, context: Context) {
            try {
                TWXJavaScriptKit.runGetCustomVars(
                    context,
                    Uri.parse(url),
                    view,
                    project!!
                )
            } catch (e: Exception) {
                TWXLogger.error(e)
            }
        }

        // TWXCustomVars decides whether a reload is needed, and a failure also counts as needing
        // one. The full reload with HUD is triggered only when the context is a browse or detail
        // collection activity. Any other context gets no reload.
        override fun onSetCustomVars(url: String, context: Context) {
            val reloadNeeded: Boolean = try {
                TWXCustomVars.getInstance()
                    .process(context, Uri.parse(url), project!!.id)
            } catch (e: Exception) {
                TWXLogger.error(e)
                true
            }
            if (reloadNeeded) {
                if (context is TWXBrowseCollectionActivity) {
                    context.forceFullReloadWithHUD()
                } else if (context is TWXDetailCollectionActivity) {
                    context.forceFullReloadWithHUD()
                }
            }
        }
    }

    /**
     * Unsubscribes so a destroyed page no longer receives download callbacks.
     */
    override fun onDestroy() {
        TWXDownloadSubscribe.remove(this)
        super.onDestroy()
    }

    /**
     * The page reacts only to onDownloadArticleUpdate, so these two callbacks do nothing.
     */
    override fun onDownloadFailed(update: TWXArticleUpdate) {}
    override fun onDownloadOfflineComplete(downloadId: String) {}
    /**
     * Ignores updates for other items and updates arriving while detached. Stage 1 builds the
     * loading view. Stage 2 advances progress. Stage 4 applies the final progress before
     * completing, so the last percentage is set before the view is hidden. Stage 5 shows the
     * throwable message, or "Job was cancelled" when there is none. Stage 112 shows the generic
     * error only on a TWXBaseCollectionActivity, only with a throwable, and only when that message
     * is not an invalid app key. Any exception, such as a null contentItem, is logged.
     */
    override fun onDownloadArticleUpdate(update: TWXArticleUpdate) {
        try {
            if (activity != null) {
                if (update.item.id == contentItem!!.id) {
                    if (update.stage == 1) {
                        onContentItemAdded()
                    } else if (update.stage == 2) {
                        onContentItemProgress(update)
                    } else if (update.stage == 4) {
                        onContentItemProgress(update)
                        onContentItemCompleted()
                    } else if (update.stage == 5) {
                        if (update.throwable == null) {
                            onContentItemError("Job was cancelled")
                        } else {
                            onContentItemError(update.throwable!!.message)
                        }
                    } else if (update.stage == 112) {
                        if (activity is TWXBaseCollectionActivity && update.throwable != null) {
                            if (!(activity as TWXBaseCollectionActivity?)!!.isInvalidAppKeyException(
                                    update.throwable!!.message
                                )
                            ) {
                                onContentItemError(update)
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            TWXLogger.error(e)
        }
    }
}
