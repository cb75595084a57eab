/*
 * Hosts a project's collection screen and runs the offline download of that collection. onCreate
 * restores the project, collection and content item from saved state or intent extras, loads the
 * collection style through TWXDatabaseHelper, and polls the download manager every 6000 ms while
 * the project is downloading. A download starts in toggleOfflineOptionCollectionOnline: it
 * subscribes to TWXDownloadSubscribe, reads the collection size, shows a
 * TWXDownloadProgressFragment tagged with downloadId, checks free space and starts the job.
 * Subscriber callbacks then update that fragment, and setDownloadCompleted marks the collection
 * offline and opens or reloads content. Back handling and onDestroy unsubscribe and stop the
 * collection's downloads, and the companion flags are shared by every instance.
 */
package com.allalin.articlelibrary.ui.activities.base

import android.app.Activity
import android.content.ComponentCallbacks2
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.data.callbacks.TWXCallback
import com.allalin.articlelibrary.data.callbacks.TWXCallbackCompletion
import com.allalin.articlelibrary.data.callbacks.TWXCallbackWithResult
import com.allalin.articlelibrary.data.download.TWXDownloadManager
import com.allalin.articlelibrary.data.download.TWXDownloadSubscribe
import com.allalin.articlelibrary.data.download.models.TWXArticleUpdate
import com.allalin.articlelibrary.data.download.models.TWXOfflineInfo
import com.allalin.articlelibrary.data.retrofit.base.TWXRetroCallback
import com.allalin.articlelibrary.data.retrofit.calls.ApplicationCalls
import com.allalin.articlelibrary.data.room.RoomCallback
import com.allalin.articlelibrary.data.room.TWXDatabase
import com.allalin.articlelibrary.data.room.TWXDatabaseHelper
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXCollectionStyle
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.data.userSettings.TWXReaderSettings
import com.allalin.articlelibrary.kits.TWXActivityKit
import com.allalin.articlelibrary.kits.TWXCacheKit
import com.allalin.articlelibrary.kits.TWXColorKit
import com.allalin.articlelibrary.kits.TWXDateKit
import com.allalin.articlelibrary.kits.TWXDebugKit
import com.allalin.articlelibrary.kits.TWXDeviceKit
import com.allalin.articlelibrary.kits.TWXDiskUsageKit
import com.allalin.articlelibrary.kits.TWXDrawableKit
import com.allalin.articlelibrary.kits.TWXHttpKit
import com.allalin.articlelibrary.kits.TWXTranslationKit
import com.allalin.articlelibrary.kits.core.TWXLogger
import com.allalin.articlelibrary.ui.TWXAlerter
import com.allalin.articlelibrary.ui.TWXNavigator
import com.allalin.articlelibrary.ui.TWXUrlNavigator
import com.allalin.articlelibrary.ui.activities.collection.browse.TWXBrowseCollectionActivity
import com.allalin.articlelibrary.ui.activities.loading.fragment.TWXDownloadProgressFragment
import com.allalin.articlelibrary.ui.collection.base.adapter.TWXBaseCollectionAdapter
import com.allalin.articlelibrary.ui.detail.article.util.TWXUtil
import com.allalin.articlelibrary.ui.error.TWXErrorWithButtonView
import com.allalin.pageslibrary.views.webview.TWXWebView

import java.util.HashMap
import java.util.Locale
import java.util.Timer
import java.util.TimerTask

import org.json.JSONException
import org.json.JSONObject

/**
 * Subclasses must implement onStyleLoaded, which runs when the style query in onCreate returns.
 * They may override toggleDebugOption, goToCollection, reloadData and reloadContentItem. The
 * subscriber interface delivers the article updates, failures and completions that are filtered by
 * downloadId below.
 */
abstract class TWXBaseCollectionActivity : TWXBaseActivity(),
    TWXMenuItemsClickListener,
    TWXWebView.CustomViewListener,
    TWXBaseCollectionAdapter.CollectionAdapterListener, TWXDownloadSubscribe.TWXDownloaderSubscriber
{
    // Created in onCreate only when both collection and project are known. It calls
    // checkDownloadingState, which posts it again, so it repeats every 6000 ms on the main handler
    // until the project stops downloading or onStop removes it.
    private var runnable: Runnable? = null
    internal var context: Context? = null
    // Set by fullReload and forceFullReloadWithHUD; nothing in this class clears it.
    var isFullReloadNeeded: Boolean = false
    // Set by onTrimMemory when the UI is hidden, and consumed by the no-argument updateProject,
    // which clears it after one reload.
    private var isAppInBackground: Boolean = false
    // Makes reloadData open the paywall at most once per activity instance; after it is true,
    // reloadData moves on to toggleOfflineCollection.
    var paywallActivityCalled = false
    // Makes the project directory cleanup in appDoesNotExistAnymore run at most once, even if
    // several failures report an invalid app key.
    private var isProjectBeingDeleted: Boolean = false
    // Set once by setDownloadCompleted. While it is true, onResume calls onDownloadOfflineComplete
    // again so the orientation and menu state are restored; the once-only guard keeps the
    // navigation from repeating.
    private var isDownloadComplete = false
    // Filled on the database worker in onCreate; it stays null until that query returns, or if no
    // style matches. firstBundleProgressFragment copies whatever value it holds at that moment.
    protected var style: TWXCollectionStyle? = null
    // Stays null in reviewer mode and in the viewer classic app, so callers of
    // getFirebaseAnalytics must handle null.
    private var firebaseAnalytics: FirebaseAnalytics? = null
    protected fun getFirebaseAnalytics() = firebaseAnalytics
    // Becomes true after the application call answers 200 and is sent back to the caller under
    // "reloadData" when the screen closes.
    protected var isReloadNeeded: Boolean = false
    // Bound to the main looper, so the polling runnable touches the menu on the UI thread.
    protected val refresh = Handler(Looper.getMainLooper())
    // Set to the collection id in onCreate. It is the tag of the progress fragment, the key for
    // the saved unfinished-download marker, and the suffix after "offline_" that update tags must
    // start with.
    internal var downloadId: String? = null
    // Set on back dispatch and checked just before startDownloadingCollections. A back press while
    // the free-space check is still running therefore prevents the job from starting.
    internal var isDownloadCancelled: Boolean = false
    internal var isDownloadRemoved: Boolean = false
    // Replaced with the per-file sizes from TWXOfflineInfo before a download starts. The same map
    // is passed to the progress fragment with every article update.
    internal lateinit var offlineZipFiles: Map<String, Long>
    protected var isDownloadFragmentDisplayed: Boolean = false
    internal lateinit var offlineImages: Map<String, Int>

    // Gives both lateinit maps an empty value at construction, so updates that arrive before any
    // size check read empty maps rather than failing on an uninitialized property.
    init {
        offlineZipFiles = HashMap()
        offlineImages = HashMap()
    }

    internal var sizeDownloaded: Long = 0
    internal var totalSizeToDownload: Long = 0
    // Compared case-insensitively with collection.openCollectionAs after a download. On a match,
    // the first content item opens in place of reloading the list.
    private val openCollectionAsDetail = "detail"
    // Flipped by toggleDebugOption and passed to installDebugButton each time the menu is rebuilt.
    var isShowDebugInfo = false
        private set

    // Returned to the caller under "contentItem" when the screen closes; onCreate sets it from the
    // passed content item when one exists.
    private var clickedContentItem: TWXContentItem? = null
    internal fun setClickedContentItem(item: TWXContentItem?) { clickedContentItem = item }

    // Writes the keys that onCreate reads back. Any exception, including one thrown by the
    // superclass call, is swallowed, so the bundle may hold only part of the state.
    override fun onSaveInstanceState(outState: Bundle) {
        try {
            super.onSaveInstanceState(outState)
            if (project != null) {
                outState.putParcelable("project", project)
            }
            if (collection != null) {
                outState.putParcelable("collection", collection)
            }
            if (contentItem != null) {
                outState.putParcelable("contentItem", contentItem)
            }
            // Always written, even as 0, so a restore prefers this value over the intent extra.
            outState.putInt("page_number", itemPageNumber)
        } catch (ex: Exception) {
        }

    }

    // Saved state is read first and the extras only fill gaps. The back callback, style load and
    // polling are set up only when both a project and a collection are known.
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        context = this
        if (!TWXReaderSettings.isReviewerMode() && !TWXReaderSettings.isViewerClassicApp()) {
            firebaseAnalytics = Firebase.analytics
        }
        val intent = intent
        // The extras class loader is set before intent.extras is first read, so the parcelable
        // models can be unmarshalled.
        intent.setExtrasClassLoader(TWXCollection::class.java.classLoader)
        intent.setExtrasClassLoader(TWXProject::class.java.classLoader)
        val extras = intent.extras
        if (null != extras) {
            // Saved state is read before the extras; the extras fill only fields that are still
            // null after a restore (and the page number when there is no saved state).
            if (null != savedInstanceState) {
                // From API 33 (TIRAMISU) the typed getParcelable overload is used; older releases
                // fall back to the untyped one.
                project =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) savedInstanceState.getParcelable(
                        "project",
                        TWXProject::class.java
                    ) else savedInstanceState.getParcelable("project")

                collection =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) savedInstanceState.getParcelable(
                        "collection",
                        TWXCollection::class.java
                    ) else savedInstanceState.getParcelable("collection")

                contentItem =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) savedInstanceState.getParcelable(
                        "contentItem",
                        TWXContentItem::class.java
                    ) else savedInstanceState.getParcelable("contentItem")
            }
            if (null == collection) {
                collection =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) extras.getParcelable(
                        "collection",
                        TWXCollection::class.java
                    ) else extras.getParcelable("collection")
            }
            if (null == project) {
                project = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) extras.getParcelable(
                    "project",
                    TWXProject::class.java
                ) else extras.getParcelable("project")
            }
            if (null == contentItem) {
                contentItem =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) extras.getParcelable(
                        "contentItem",
                        TWXContentItem::class.java
                    ) else extras.getParcelable("contentItem")
            }

            // With a saved bundle, its page number wins, and Bundle.getInt returns 0 for a missing
            // key. Without one, the extra is used, or 0 if absent.
            itemPageNumber = savedInstanceState?.getInt("page_number") ?: extras.getInt("page_number")
        }
        // The back button is hidden only when the extra is present and false. An absent extra
        // leaves the inherited showBackButton value untouched.
        if (intent.hasExtra("show.back.button") && !intent.getBooleanExtra(
                "show.back.button",
                false
            )
        ) {
            showBackButton = false
        }
        setOptionActionBar(showBackButton, collection?.title)
        configureWithProject(project, showBackButton, collection?.title)
        if (null != collection && null != project) {
            downloadId = collection!!.id
            // A missing content item is loaded from the database asynchronously. Otherwise the
            // passed item is what the caller gets back on close.
            if (contentItem == null) {
                getContentItemFromCollection(project!!, collection!!)
            } else {
                clickedContentItem = contentItem
            }
            // A true "shouldReload" extra forces updateProject without checking nextFullReload,
            // because the first argument is false.
            if (intent.hasExtra("shouldReload") && intent.getBooleanExtra("shouldReload", false)) {
                fullReload(false, null)
            }
            // onResult calls onStyleLoaded even when no style row matched, so subclasses must
            // accept a null style.
            TWXDatabaseHelper.executeTask(
                context,
                object : RoomCallback<TWXCollectionStyle> {
                    override fun executeQuery(database: TWXDatabase): TWXCollectionStyle? {
                        if (project != null && collection != null) {
                            style = database.collectionStyleDao()!!
                                .getFromCollectionStyleId(
                                    project!!.id,
                                    collection!!.collectionStyleId
                                )
                        }
                        return style
                    }

                    override fun onResult(result: Any?) {
                        onStyleLoaded()
                    }
                })
            runnable = Runnable {
                checkDownloadingState()
            }
            // Polling starts only for offline collections whose project is downloading at creation
            // time; onResume restarts it on later visits.
            if (collection!!.isOffline && context != null) {
                if (TWXDownloadManager.getJobManager(context!!)!!
                        .isDownloadingProject(project!!.id)
                ) {
                    refresh.postDelayed(runnable!!, 6000L)
                }
            }

            // Registered with this activity as lifecycle owner and enabled from the start, so
            // every system back press goes to onBackDispatched. Without a project and collection
            // no callback is added.
            this.onBackPressedDispatcher.addCallback(this, object: OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    onBackDispatched()
                }

            })
        }
    }

    // Debug and offline menu ids are consumed here. The offline id is ignored while an icon
    // on-demand download is running, but still reports the click as handled.
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            TWXActivityKit.kDebugMenuId -> {
                toggleDebugOption()
                true
            }
            TWXActivityKit.kOfflineMenuId -> {
                if (isIconDownloadOnDemand == false) {
                    toggleOfflineOption(OptionsItemSelectedCallback(item, this))
                }
                true

            }
            else -> {
                // The home button stops the download and dispatches back, then still falls through
                // to the checks below, which decide what is returned.
                if (item.itemId == android.R.id.home) {
                    stopDownload()
                    onBackDispatched()
                }
                // We are trying to close the root. Intercept this event.
                if (collection != null && collection!!.isRoot && TWXReaderSettings.isReviewerMode() && !showBackButton) {
                    false
                } else if (TWXActivityKit.onOptionsItemSelected(
                        this,
                        launcher,
                        this,
                        item,
                        project,
                        collection,
                        null
                    )
                ) {
                    true
                } else {
                    super.onOptionsItemSelected(item)
                }
            }
        }
    }


    // Stops the collection's jobs, clears the saved unfinished-download marker for downloadId and
    // unsubscribes this activity.
    private fun stopDownload() {
        if (null != collection) {
            TWXDownloadManager.getJobManager(this)!!
                .stopDownloadingCollections(project!!, collection!!)
        }

        TWXDownloadSubscribe.unSaveUnfinishedDownloadSubscriber(downloadId)
        TWXDownloadSubscribe.remove(this)
    }

    // invalidateOptionsMenu makes onCreateOptionsMenu run again, which installs the debug button
    // with the new flag.
    protected open fun toggleDebugOption() {
        isShowDebugInfo = !isShowDebugInfo
        invalidateOptionsMenu()
    }

    // While true, back dispatch leaves the screen open and the offline menu item does nothing. It
    // is cleared at the end of onBackDispatched and when a download completes.
    internal var isIconDownloadOnDemand: Boolean = false

    // The download is cancelled and unsubscribed first, whatever happens next. A root collection
    // in reviewer mode without a back button asks for confirmation; otherwise the screen returns
    // its result and finishes, unless an icon on-demand download is active.
    override fun onBackDispatched() {
        isDownloadCancelled = true
        stopDownloadingOfflineCollection()
        TWXDownloadSubscribe.unSaveUnfinishedDownloadSubscriber(downloadId)
        TWXDownloadSubscribe.remove(this)
        isOnDemand = false
        invalidateOptionsMenu()
        // We are trying to close the root. Intercept this event.
        if (collection != null && collection!!.isRoot && TWXReaderSettings.isReviewerMode() && !showBackButton) {

            val message = this.resources.getString(R.string.close_project_text)
            TWXAlerter.showOkCancel(
                "",
                message,
                this.context!!,
                this.resources.getString(R.string.ok),
                this.resources.getString(R.string.cancel),
                object : TWXCallbackCompletion {
                    override fun complete(error: String?) {
                        // The completion reports the pressed button through its string argument;
                        // only "OK" closes the project.
                        if (error == "OK") {
                            TWXActivityKit.finishWithMessage(
                                TWXActivityKit.MESSAGE_JUST_BACK,
                                this@TWXBaseCollectionActivity
                            )
                        }
                    }
                })

        } else if (isIconDownloadOnDemand == false) {
            // The caller receives the clicked content item, the reload flag and
            // kNavigationStackCode under "REQUEST_CODE", all with RESULT_OK.
            val resultIntent = Intent()
            val returnBundle = Bundle()
            returnBundle.putParcelable(
                "contentItem", clickedContentItem
            )
            returnBundle.putBoolean(
                "reloadData", isReloadNeeded
            )
            returnBundle.putInt(
                "REQUEST_CODE",
                TWXActivityKit.kNavigationStackCode
            )
            resultIntent.putExtras(returnBundle)
            setResult(RESULT_OK, resultIntent)
            finish()
        }
        // Cleared on every path, so a second back press after an icon on-demand download finishes
        // the screen.
        isIconDownloadOnDemand = false
    }


    // Calls the superclass handler directly and skips this class's cleanup and result intent; it
    // is used when the paywall result comes back.
    private fun goBack() {
        super.onBackDispatched()
    }

    private fun stopDownloadingOfflineCollection() {
        if (null != collection) {
            TWXDownloadManager.getJobManager(this)!!
                .stopDownloadingCollections(project!!, collection!!)
        }
    }

    // The "code" field is read only when the text parses as a JSON object. For example,
    // {"code":30004} gives the blocking error screen, while plain text or a JSON string code such
    // as "30004" leaves errorCode at 0 and shows only the banner.
    fun displayError(errorText: String?) {
        TWXLogger.error(errorText)

        var errorCode: Any? = 0
        try {
            if (errorText != null && JSONObject(errorText).has("code")) {
                errorCode = JSONObject(errorText)["code"]
            }
        } catch (ignored: JSONException) {
        }

        if (errorCode == 50001 || errorCode == 30004 || errorCode == 30009 || errorCode == 30010) {
            val email = if (project?.supportEmail == null) {""} else {project!!.supportEmail}
            val finalEmail = "\n" + email

            // The existing container is reused when the layout has one; otherwise a new
            // RelativeLayout becomes the whole content view.
            var contentView = findViewById<RelativeLayout?>(R.id.container)
            if (contentView == null) {
                contentView = RelativeLayout(this)
            }

            contentView.setBackgroundColor(Color.BLACK)

            val layoutParams =
                RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )

            // The action bar is hidden, so the error view with its report button is the only way
            // forward.
            supportActionBar?.hide()

            var errorView: TWXErrorWithButtonView
            errorView = TWXErrorWithButtonView(
                this,
                title = TWXTranslationKit.translate(this, R.string.error_view_title),
                message = this.resources.getString(R.string.error_contact_publisher) + finalEmail,
                button = TWXTranslationKit.translate(this, R.string.report_a_problem_report_button_title),
                object : TWXCallback {
                    override fun callback() {
                        TWXNavigator.navigateToReportAProblemForProject(
                            null,
                            null,
                            null,
                            this@TWXBaseCollectionActivity,
                            launcher
                        )
                    }
                })

            contentView.addView(errorView, layoutParams)

            setContentView(contentView, layoutParams)
            // The cache is fully cleaned after the error screen is shown.
            TWXCacheKit.fullCleanupCache(this, null)
        } else {
            displayNonBlockingError(errorText)
        }
    }

    // Runs on the UI thread, so it can be called from network or database callbacks. Each view
    // lookup may be null, so a layout without the info banner shows nothing.
    private fun displayNonBlockingError(errorText: String?) {
        runOnUiThread {
            val infoContainer = findViewById<LinearLayout?>(R.id.info_container)
            val infoImage = findViewById<ImageView?>(R.id.info_image)
            val infoLabel = findViewById<TextView?>(R.id.info_text)

            infoContainer?.visibility = View.VISIBLE
            val animation = AnimationUtils.loadAnimation(this.context, R.anim.slide_animation_in)
            infoContainer?.startAnimation(animation)
            infoContainer?.setBackgroundColor(Color.RED)
            infoLabel?.text = errorText
            infoImage?.setImageResource(R.drawable.ic_error)

            //Set a timer to hide the error banner
            val timer = Timer()
            // The task runs on the Timer's own thread after 5000 ms, so the hiding animation is
            // posted back to the UI thread.
            timer.schedule(object : TimerTask() {
                override fun run() {
                    // The timer has done its one job, so its thread ends here.
                    timer.cancel()
                    // Play the outro animation on the UI thread
                    runOnUiThread {
                        run {
                            val outroAnimation =
                                AnimationUtils.loadAnimation(context, R.anim.slide_animation_out)
                            // The outro is set to 220 ms, whatever duration the animation resource
                            // declares.
                            outroAnimation.duration = 220
                            infoContainer?.clearAnimation()
                            infoContainer?.startAnimation(outroAnimation)
                            infoContainer?.visibility = View.GONE
                        }
                    }
                }
            }, 5000)
        }
    }

    // Posts the runnable again only while the project is still downloading. The first poll that
    // finds no download stops the loop, and the menu is refreshed on each active tick.
    protected fun checkDownloadingState() {
        if (null != collection && collection!!.isOffline && context != null) {
            if (TWXDownloadManager.getJobManager(context!!)!!
                    .isDownloadingProject(project!!.id)
            ) {
                if (collection!!.isOffline || TWXDownloadManager.getJobManager(context!!)!!
                        .isDownloadingProject(project!!.id)
                ) {
                    refresh.postDelayed(runnable!!, 6000L)
                }
                invalidateOptionsMenu()
            }
        }
    }

    // Finds the content items whose target is collectionId, navigates to the first row returned,
    // and then runs callback on the result path.
    protected open fun goToCollection(
        collectionId: String,
        activity: Activity,
        callback: (() -> Unit)
    ) {
        TWXDatabaseHelper.executeTask(context,
            object : RoomCallback<Any> {
                override fun executeQuery(database: TWXDatabase): MutableList<TWXContentItem>? {
                    return database.itemDao()!!.getByTargetCollectionId(project!!.id, collectionId)
                }

                override fun onResult(result: Any?) {
                    val item = (result as MutableList<*>)[0] as TWXContentItem
                    TWXNavigator.navigateToContentItem(
                        item,
                        collection,
                        project!!,
                        0,
                        activity,
                        launcher
                    )
                    callback()
                }

            })
    }

    // Refreshes the title, then applies the purchase gate, then the entitlement gate, and
    // otherwise may start an on-demand download. onClickListener runs exactly once per call:
    // before the early return on the purchase path, or at the end on every other path.
    protected open fun reloadData(launcher: ActivityResultLauncher<Intent>, onClickListener: (() -> Unit)) {
        if (collection != null) {

            setCloseButton()
            // The action bar shows the content item's title when one is set, and the collection's
            // title otherwise.
            val title = if (contentItem == null) collection?.title else contentItem?.title
            setOptionActionBar(showBackButton, title)
            configureWithProject(project, showBackButton, title)

            // An unpurchased collection opens the paywall with mode argument 0 and stops here.
            if (!paywallActivityCalled && !collection!!.isPurchased(context)) {
                TWXNavigator.navigateToPayWall(
                    0,
                    project,
                    collection,
                    contentItem,
                    false,
                    this,
                    launcher
                )
                paywallActivityCalled = true
                onClickListener()
                return
            }

            // A collection that needs entitlements, in a project without a token, opens the
            // paywall with mode argument 2 only when the project supports entitlements. Otherwise
            // it goes straight to the offline toggle.
            if (!paywallActivityCalled && collection!!.requiresEntitlements && !project!!.hasEntitlementToken()) {
                if (project!!.supportsEntitlements()) {
                    TWXNavigator.navigateToPayWall(
                        2,
                        project,
                        collection,
                        contentItem,
                        false,
                        this,
                        launcher
                    )
                    paywallActivityCalled = true
                } else {
                    toggleOfflineCollection()
                }
            } else {
                toggleOfflineCollection()
            }
        }

        onClickListener()
    }

    // A completion recorded earlier is replayed. setDownloadCompleted skips its work because the
    // flag is already set, but the menu, on-demand flags and orientation are reset again.
    override fun onResume() {
        super.onResume()
        if (isDownloadComplete) {
            onDownloadOfflineComplete(downloadId!!)
        }
        // Polling was removed in onStop, so it restarts here when the collection is offline or its
        // project is downloading.
        if (null != collection && (collection!!.isOffline || null != project && TWXDownloadManager.getJobManager(
                context!!
            )!!.isDownloadingProject(project!!.id))
        ) {
            refresh.postDelayed(runnable!!, 6000L)
        }
    }

    // Reloads the project once after the app has returned from the background, then clears the
    // marker so later calls do nothing.
    protected fun updateProject() {
        if (isAppInBackground) {
            updateProject(null)
            isAppInBackground = false
        }
    }

    // Removes the pending poll so it does not run while the activity is stopped.
    public override fun onStop() {
        super.onStop()
        if (runnable != null) {
            refresh.removeCallbacks(runnable!!)
        }
    }

    // The download button appears only in the browse activity, for a non-root, non-atomic offline
    // collection whose project is downloading. The debug button depends only on debug mode.
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        setOverflowButtonColor()
        if (context is TWXBrowseCollectionActivity && null != collection && !collection!!.isRoot && !collection!!.isAtomic && collection!!.isOffline) {
            if (TWXDownloadManager.getJobManager(this)!!
                    .isDownloadingProject(project!!.id)
            ) {
                installDownloadButton(menu, project)
            }
        }
        if (TWXDebugKit.isDebugMode()) {
            installDebugButton(menu, project, isShowDebugInfo)
        }
        setCloseButton()
        return super.onCreateOptionsMenu(menu)
    }

    // Applies only in reviewer mode to a root collection without a back button. The home indicator
    // becomes a close icon tinted with the project's nav bar tint color, or with the settings
    // color when there is no project.
    private fun setCloseButton() {
        if (supportActionBar != null && TWXReaderSettings.isReviewerMode()) {
            if (null != collection) {
                if (collection?.isRoot == true && !showBackButton) {
                    val icon = ContextCompat.getDrawable(this, com.allalin.pdflibrary.R.drawable.ic_close)
                    if (icon != null) {
                        // Apply the tint to the icon
                        val tintColor = if (project != null) {
                            TWXColorKit.parseColor(project!!.navBarTintColor!!)
                        } else {
                            TWXReaderSettings.navBarTintColor()
                        }
                        TWXDrawableKit.setTintColorSrcIn(icon, tintColor)
                    }
                    // Set the custom icon as the home as-up indicator
                    supportActionBar!!.setHomeAsUpIndicator(icon)
                    supportActionBar!!.setDisplayHomeAsUpEnabled(true)
                }
            }
        }
    }

    /**
     * Set the color for the 3-kebab-dots overflow button.
     */
    private fun setOverflowButtonColor() {
        // The appcompat content description of the overflow button, the decor view and its
        // observer go to OverflowButtonColorListener, which is registered as a global layout
        // listener.
        val overflowDescription =
            getString(androidx.appcompat.R.string.abc_action_menu_overflow_description)

        val decorView = window.decorView
        val viewTreeObserver = (decorView as ViewGroup).viewTreeObserver

        viewTreeObserver.addOnGlobalLayoutListener (
            OverflowButtonColorListener(decorView, overflowDescription, this, viewTreeObserver)
        )
    }


    // The decision and its database work run in OfflineCollectionRoomCallback on the database
    // task, which receives this activity and the callback.
    internal fun toggleOfflineOptionCollectionOffline(
        project: TWXProject,
        collection: TWXCollection,
        contentItem: TWXContentItem?,
        callback: TWXCallbackWithResult<Boolean?>
    ) {
        TWXDatabaseHelper.executeTask(
            this,
            OfflineCollectionRoomCallback(
                project,
                collection,
                this,
                contentItem,
                callback
            )
        )
    }


    // With no collection, a toast is shown on the UI thread and the callback is never invoked.
    internal fun toggleOfflineOptionCollectionOnlineOnDemandWithDialog(
        project: TWXProject,
        collection: TWXCollection?,
        callback: TWXCallbackWithResult<Boolean?>
    ) {
        if (collection == null) {
            this.runOnUiThread {
                Toast.makeText(context, "Nothing to download", Toast.LENGTH_LONG).show()
            }
            return
        }
        TWXDatabaseHelper.executeTask(
            this,
            OnDemandWithDialogRoomCallback(project, collection, this, callback)
        )
    }


    // Root or missing collections are ignored. The flow is: subscribe, read the stored size, ask
    // whether it is already downloaded, then either finish at once or show the progress fragment,
    // check space and start the job. Subscribing first lets updates from the job reach this
    // activity.
    internal fun toggleOfflineOptionCollectionOnline(
        project: TWXProject,
        collection: TWXCollection?,
        downloadId: String?
    ) {
        if (null == collection || collection.isRoot) {
            return
        }

        TWXDownloadSubscribe.subscribe(this)
        TWXDatabaseHelper.executeTask(
            this,
            object : RoomCallback<Long?> {
                override fun executeQuery(database: TWXDatabase): Long? {
                    return database.collectionsDao()!!
                        .getCollectionSize(project.id, collection.id)
                }

                override fun onResult(result: Any?) {
                    // A null or zero size is treated as nothing to download and leads straight to
                    // completion without marking the collection offline.
                    val collectionSize = result as? Long

                    TWXDownloadManager.getJobManager(context!!)!!
                        .isOfflineDownloaded(
                            project,
                            arrayOf(collection),
                            object : TWXCallbackWithResult<Boolean?> {
                                override fun callback(result: Boolean?) {
                                    // Only a collection that is not yet downloaded and has a
                                    // non-zero size goes down the download path.
                                    if (!result!! && null != collectionSize && collectionSize != 0L) {
                                        TWXDatabaseHelper.executeTask(
                                            context,
                                            object : RoomCallback<TWXContentItem> {
                                                override fun executeQuery(database: TWXDatabase): TWXContentItem? {
                                                    val items =
                                                        database.itemDao()!!
                                                            .getAllFromCollectionId(
                                                                project.id,
                                                                collection.id
                                                            )

                                                    // sortedBy places items with a null sortOrder first,
                                                    // so the lowest or unset sort order becomes the item
                                                    // shown in the progress fragment.
                                                    val itemsSorted = items.sortedBy { item ->
                                                        item?.sortOrder
                                                    }
                                                    return itemsSorted[0]
                                                }

                                                override fun onResult(result: Any?) {
                                                    // Falls back to the activity's content item when the
                                                    // query result is not a content item.
                                                    val bundle = firstBundleProgressFragment(
                                                        collection,
                                                        result as? TWXContentItem ?: contentItem
                                                    )
                                                    val progressFragment =
                                                        TWXDownloadProgressFragment()
                                                    progressFragment.arguments = bundle
                                                    // The fragment is tagged with downloadId, which is
                                                    // how completion, update and failure handlers find
                                                    // it later.
                                                    addLoadingFragment(
                                                        R.id.content_frame,
                                                        progressFragment,
                                                        downloadId!!
                                                    )
                                                    if (context != null) {
                                                        TWXDownloadManager.getJobManager(context!!)!!
                                                            .canOfflineDownload(
                                                                project,
                                                                arrayOf(collection),
                                                                object :
                                                                    TWXCallbackWithResult<TWXOfflineInfo?> {
                                                                    override fun callback(result: TWXOfflineInfo?) {
                                                                        val info = result!!
                                                                        // These values feed the second bundle sent to the
                                                                        // fragment and the per-file progress of later
                                                                        // updates.
                                                                        totalSizeToDownload =
                                                                            info.totalSize
                                                                        sizeDownloaded =
                                                                            info.totalSize - info.toDownload
                                                                        offlineZipFiles = info.fileSizes
                                                                        offlineImages = info.imageSizes

                                                                        this@TWXBaseCollectionActivity.runOnUiThread {
                                                                            if (info.throwable == null) {

                                                                                // With no allowed size the collection is left online
                                                                                // and completion runs at once. With nothing to fetch
                                                                                // and no articles the fragment is removed, the
                                                                                // collection is marked offline and completion runs.
                                                                                if (info.maxSize <= 0) {
                                                                                    renewCollectionOffline(
                                                                                        false
                                                                                    )
                                                                                    onDownloadOfflineComplete(
                                                                                        downloadId!!
                                                                                    )
                                                                                } else if (info.toDownload == 0L && info.articleCount == 0) {
                                                                                    removeLoadingFragment(
                                                                                        downloadId
                                                                                    )
                                                                                    renewCollectionOffline(
                                                                                        true
                                                                                    )
                                                                                    onDownloadOfflineComplete(
                                                                                        downloadId!!
                                                                                    )
                                                                                } else if (!isDownloadCancelled) {
                                                                                    TWXUtil.disableScreenOrientation(
                                                                                        this@TWXBaseCollectionActivity
                                                                                    )
                                                                                    progressFragment.setTotalToDownload(
                                                                                        firstBundleProgressFragment(
                                                                                            collection,
                                                                                            contentItem
                                                                                        )
                                                                                    )
                                                                                    if (context != null) {
                                                                                        TWXDownloadManager.getJobManager(
                                                                                            context!!
                                                                                        )!!
                                                                                            .startDownloadingCollections(
                                                                                                project,
                                                                                                arrayOf(
                                                                                                    collection
                                                                                                )
                                                                                            )
                                                                                    }
                                                                                }
                                                                            } else {
                                                                                // Only a throwable whose message is exactly
                                                                                // "ERROR_NOT_ENOUGH_SPACE" shows the no-space text
                                                                                // with the readable total size in the fragment; any
                                                                                // other message goes to displayError.
                                                                                if (info.throwable!!.message == "ERROR_NOT_ENOUGH_SPACE") {
                                                                                    val message =
                                                                                        resources.getString(
                                                                                            R.string.offline_monolithic_no_space,
                                                                                            TWXDiskUsageKit.readableFileSize(
                                                                                                info.totalSize
                                                                                            )
                                                                                        )
                                                                                    progressFragment.setNoSpaceLeftError(
                                                                                        message
                                                                                    )
                                                                                    TWXLogger.error(
                                                                                        message
                                                                                    )
                                                                                } else {
                                                                                    displayError(
                                                                                        info.throwable!!.message
                                                                                    )
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                })
                                                    }
                                                }

                                            })

                                    } else {
                                        // Already downloaded: the collection is marked offline
                                        // when its stored size is non-zero, and completion runs in
                                        // either case.
                                        if (null != collectionSize && collectionSize != 0L) {
                                            renewCollectionOffline(true)
                                        }
                                        onDownloadOfflineComplete(downloadId!!)
                                    }
                                }
                            })
                }
            })
    }

    // An offline collection goes to the offline handler; any other goes to the icon on-demand
    // handler. Both read project with !!.
    private fun toggleOfflineOption(callback: TWXCallbackWithResult<Boolean?>) {
        if (null != collection && collection!!.isOffline) {
            toggleOfflineOptionCollectionOffline(project!!, collection!!, null, callback)
        } else {
            toggleOfflineOptionCollectionOnlineIconOnDemand(
                project!!,
                collection,
                callback
            )
        }
    }

    // A null collection does nothing, and the callback is never invoked.
    private fun toggleOfflineOptionCollectionOnlineIconOnDemand(
        project: TWXProject, collection: TWXCollection?,
        callback: TWXCallbackWithResult<Boolean?>
    ) {
        if (null != collection) {
            TWXDatabaseHelper.executeTask(
                this,
                OnlineIconOnDemandRoomCallback(
                    project,
                    collection, this, callback
                )
            )
        }
    }

    // Delegates the long-press decision to LongPressOfflineCollectionRoomCallback on the database
    // task.
    protected fun toggleLongPressOfflineCollectionOption(
        item: TWXContentItem,
        callback: TWXCallbackWithResult<Boolean?>
    ) {
        TWXDatabaseHelper.executeTask(
            context,
            LongPressOfflineCollectionRoomCallback(
                item, this, callback
            )
        )
    }

    // Delegates the download-icon decision to DownloadIconClickedRoomCallback on the database
    // task.
    protected fun toggleDownloadIconClickedOfflineCollectionOption(
        item: TWXContentItem,
        callback: TWXCallbackWithResult<Boolean?>
    ) {
        TWXDatabaseHelper.executeTask(
            context,
            DownloadIconClickedRoomCallback(
                item, this, callback
            )
        )
    }


    // Same guard as the dialog variant, but runs OnDemandWithoutDialogRoomCallback.
    internal fun toggleOfflineOptionCollectionOnlineOnDemandWithoutDialog(
        project: TWXProject,
        collection: TWXCollection?,
        callback: TWXCallbackWithResult<Boolean?>
    ) {
        if (collection == null) {
            this.runOnUiThread {
                Toast.makeText(context, "Nothing to download", Toast.LENGTH_LONG).show()
            }
            return
        }
        TWXDatabaseHelper.executeTask(
            this,
            OnDemandWithoutDialogRoomCallback(project, collection, callback, this)
        )
    }

    // Starts a download only for an atomic or on-demand collection that is not yet offline. It is
    // skipped when an unfinished download for this downloadId was saved or this activity is
    // already subscribed, which prevents a duplicate start.
    private fun toggleOfflineCollection() {
        if (null != collection &&
            (collection!!.isAtomic || isOnDemand == true) &&
            !collection!!.isOffline &&
            !TWXDownloadSubscribe.subscriberUnfinishedDownloadExists(downloadId) &&
            !TWXDownloadSubscribe.isSubscribed(this)
        ) {
            toggleOfflineOptionCollectionOnline(project!!, collection, downloadId)
        }
    }

    // The same collection checks as toggleOfflineCollection, without the subscription checks.
    protected fun isToggleOfflineCollection(): Boolean {
        return (null != collection && (collection!!.isAtomic || isOnDemand == true) && !collection!!.isOffline)
    }

    // True after the entitlement branch of reloadData would have opened the paywall; collection
    // and project must not be null here.
    protected fun isEntitlementPopupLaunched(): Boolean {
        return (paywallActivityCalled && collection!!.requiresEntitlements && !project!!.hasEntitlementToken() && project!!.supportsEntitlements())
    }

    // Falls back to MESSAGE_JUST_BACK when there is no data or the extra is missing.
    protected fun getResultMessage(data: Intent?): Int {
        return data?.getIntExtra(
            "com.allalin.twixlreader.MESSAGE",
            TWXActivityKit.MESSAGE_JUST_BACK
        ) ?: TWXActivityKit.MESSAGE_JUST_BACK
    }

    // Writes only when the stored flag differs. For example, isOffline false with newOffline true
    // is saved and then refreshes the menu and content; a second call with true finds them equal
    // and does nothing.
    internal fun renewCollectionOffline(newOffline: Boolean) {
        // Check if the current offline status of this collection is different from its 'newOffline' value
        if (null != collection && collection!!.isOffline != newOffline) {

            // The shared collection object is changed on the database task before the insert, so
            // the in-memory flag changes even before the transaction commits.
            TWXDatabaseHelper.executeTask(context, object : RoomCallback<Any?> {
                override fun executeQuery(database: TWXDatabase): Any? {
                    // Overwrite the old offline status with 'newOffline'
                    collection!!.isOffline = newOffline

                    // Store the modified collection in the DB
                    database.runInTransaction {
                        database.collectionsDao()!!.insert(collection!!)
                    }
                    return null
                }

                override fun onResult(result: Any?) {
                    invalidateOptionsMenu()
                    reloadContentItem(contentItem)
                }
            })
        }
    }

    // The id is compared case-insensitively, so completions for other collections are ignored.
    override fun onDownloadOfflineComplete(downloadId: String) {
        if (downloadId.equals(this.downloadId, ignoreCase = true)) {
            val progressFragment =
                supportFragmentManager.findFragmentByTag(downloadId) as TWXDownloadProgressFragment?
            progressFragment?.setCompleteProgressBar()

            setDownloadCompleted()
            isOnDemand = false
            isIconDownloadOnDemand = false
            invalidateOptionsMenu()

            TWXUtil.enableScreenOrientation(this)
        }
    }

    // Runs once. A PDF content item is opened at itemPageNumber and this screen finishes.
    // Otherwise the fragment is removed and either the first item opens or the data reloads.
    private fun setDownloadCompleted() {
        if (!isDownloadComplete) {
            isDownloadComplete = true
            TWXDownloadSubscribe.unSaveUnfinishedDownloadSubscriber(downloadId)
            TWXDownloadSubscribe.remove(this)
            renewCollectionOffline(true)
            if (contentItem != null && "pdf".equals(contentItem!!.contentType, ignoreCase = true)) {
                TWXNavigator.navigateToContentItem(contentItem, collection, project!!, itemPageNumber, this, launcher)
                TWXActivityKit.finishWithMessage(TWXActivityKit.MESSAGE_JUST_BACK, this, collection, contentItem)
            } else {
                removeLoadingFragment(downloadId)
                if (openCollectionAsDetail.equals(collection!!.openCollectionAs, ignoreCase = true)) {
                    navigateToFirstContentItem(project!!, collection)
                } else {
                    reloadData(launcher, DownloadCompletedCallback)
                }
            }
        }
    }

    // Updates whose tag starts with "offline_" plus downloadId reach the fragment; for downloadId
    // "abc", a tag "offline_abc_1" matches.
    override fun onDownloadArticleUpdate(update: TWXArticleUpdate) {
        if (update.tag.startsWith("offline_$downloadId")) {
            val articleDownloadFragment =
                supportFragmentManager.findFragmentByTag(downloadId) as TWXDownloadProgressFragment?
            if (articleDownloadFragment != null) {
                val progressZipFiles = articleDownloadFragment.offlineProgressZipFiles!!
                // On the first update, the fragment's per-file progress is seeded from the sizes
                // saved before the download.
                if (progressZipFiles.isEmpty()) {
                    articleDownloadFragment.setDefaultOfflineFileSizeProgress(offlineZipFiles)
                }
                articleDownloadFragment.onArticleDownloadedUpdateProgress( update.stage, update.item.id, update.tag, update.progress, offlineZipFiles, offlineImages)
            }
        }
    }

    // Each matching failure adds one to the fragment's error count; nothing happens without the
    // fragment.
    override fun onDownloadFailed(update: TWXArticleUpdate) {
        if (update.tag.startsWith("offline_$downloadId")) {
            val articleDownloadFragment =
                supportFragmentManager.findFragmentByTag(downloadId) as TWXDownloadProgressFragment?
            articleDownloadFragment?.increaseDownloadError()
        }
    }

    // Unknown or null types are ignored.
    fun actionLauncher(type: String?) {
        type?.let {
            when (type) {
                "debug" -> {
                    toggleDebugOption()
                }
                "reload" -> {
                    forceFullReloadWithHUD(launcher)
                }
                "settings" -> {
                    TWXNavigator.navigateToSettingsForProject(project, collection, null, this, launcher)
                }
            }
        }
    }

    // The fragment is kept off the back stack so back does not pop it. If the commit throws
    // IllegalStateException, isDownloadFragmentDisplayed stays unchanged.
    internal fun addLoadingFragment(containerViewId: Int, fragment: Fragment, tag: String?) {
        try {
            supportFragmentManager
                .beginTransaction()
                .add(containerViewId, fragment, tag)
                .disallowAddToBackStack()
                .commit()
            isDownloadFragmentDisplayed = true
        } catch (e: IllegalStateException) {
            // Ignored when the transaction can no longer be committed
        }
    }

    // Presence is checked under downloadId; callers in this class pass downloadId as tag.
    internal fun removeLoadingFragment(tag: String?) {
        try {
            if (supportFragmentManager.findFragmentByTag(downloadId) != null) {
                supportFragmentManager.beginTransaction()
                    .remove(supportFragmentManager.findFragmentByTag(tag)!!)
                    .commit()
            }
        } catch (e: IllegalStateException) {
            // Ignored when the transaction can no longer be committed
        }
    }

    // Saves the unfinished marker only for a collection not yet offline whose download this
    // activity still follows. A later toggleOfflineCollection sees the marker and does not start
    // another download.
    private fun saveFragmentStatusIfDownloadNotCompleted() {
        if (null != collection && !collection!!.isOffline) {
            if (TWXDownloadSubscribe.isSubscribed(this)) {
                TWXDownloadSubscribe.saveUnfinishedDownloadSubscriber(downloadId)
            }
        }
    }

    // Values are copied at call time. Before the free-space check the sizes hold whatever this
    // instance last stored (0 on a fresh instance); after it they hold the totals from
    // TWXOfflineInfo.
    internal fun firstBundleProgressFragment(
        collection: TWXCollection?,
        contentItem: TWXContentItem?
    ): Bundle {
        val bundle = Bundle()
        bundle.putString("title", collection!!.title)
        bundle.putParcelable("fisrtContentItem", contentItem)
        bundle.putParcelable("style", style)
        bundle.putLong("totalSizeToDownload", totalSizeToDownload)
        bundle.putLong("sizedownloaded", sizeDownloaded)
        return bundle
    }

    // FirstContentItemRoomCallback does the lookup and navigation on the database task.
    private fun navigateToFirstContentItem(project: TWXProject, collection: TWXCollection?) {
        TWXDatabaseHelper.executeTask(
            context,
            FirstContentItemRoomCallback(
                project, collection, this
            )
        )
    }

    // Parses the item's contentData as a URI. On a root collection a "tp-navigate-up" scheme is
    // ignored; any exception, including a null item or collection, is logged and shown as an
    // alert.
    internal fun navigateToWebLink(contentItem: TWXContentItem?) {
        var uri: Uri?
        try {
            uri = Uri.parse(contentItem!!.contentData)
            if (!collection!!.isRoot || !"tp-navigate-up".equals(uri.scheme, ignoreCase = true)) {
                TWXUrlNavigator(uri.toString(), this, launcher, project!!, collection).start()
            }
        } catch (e: Exception) {
            TWXLogger.error(e)
            TWXAlerter.showError(e.toString(), this.context!!)
        }
    }

    // Marks a full reload and asks TWXNavigator to reload the project through the given launcher.
    override fun forceFullReloadWithHUD(launcher: ActivityResultLauncher<Intent>) {
        isFullReloadNeeded = true
        TWXNavigator.reloadProject(project, false, true,this, launcher)
    }

    // With the progress fragment present, the unfinished marker is kept if the download is still
    // followed; without it the marker is cleared. Unsubscribing and stopping the jobs always
    // happen before the superclass call.
    override fun onDestroy() {
        var progressFragment: TWXDownloadProgressFragment?
        progressFragment = supportFragmentManager.findFragmentByTag(downloadId) as TWXDownloadProgressFragment?
        if (progressFragment != null) {
            saveFragmentStatusIfDownloadNotCompleted()
        } else {
            TWXDownloadSubscribe.unSaveUnfinishedDownloadSubscriber(downloadId)
        }
        TWXDownloadSubscribe.remove(this)
        stopDownloadingOfflineCollection()
        super.onDestroy()
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)

        // TRIM_MEMORY_UI_HIDDEN is sent when the app's UI is no longer visible, which is the
        // background signal used by updateProject.
        if (level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
            isAppInBackground = true
        }
    }

    // ContentItemFromCollectionRoomCallback loads the collection's content item for this activity
    // on the database task.
    private fun getContentItemFromCollection(project: TWXProject, collection: TWXCollection) {
        TWXDatabaseHelper.executeTask(
            context,
            ContentItemFromCollectionRoomCallback(
                project, collection, this
            )
        )
    }

    // The text is kept in the companion object, so it is shared by every instance.
    fun setButtonText(text: String?) {
        progressFragmentButton = text
    }

    // Handles the results of launched activities
    internal open val launcher: ActivityResultLauncher<Intent> = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
        menuItemEnableAllViewsAgain()
        // registerForActivityResult runs in a property initializer, before the activity starts, as
        // the API requires. Views are re-enabled after every result, and only a paywall result
        // sends the screen back.
        val bundle = result.data?.extras
        if (bundle?.getInt("REQUEST_CODE") == TWXActivityKit.kPaywallRequestCode) {
            goBack()
        }
    }

    // Called from the style query's onResult, whether or not a style was found.
    protected abstract fun onStyleLoaded()

    // No-op by default; renewCollectionOffline calls it after saving a new offline flag.
    protected open fun reloadContentItem(contentItem: TWXContentItem?) {}

    // With the check on and nextFullReload set, a past date with a reachable host updates the
    // project, and a future date only reloads local data. Without the check or without a date, the
    // project is always updated.
    protected fun fullReload(checkIfNeedsAReload: Boolean, callback: (TWXCallback?)) {
        isFullReloadNeeded = true
        if (checkIfNeedsAReload && project!!.nextFullReload != null) {
            if (!TWXDateKit.isDatetimeGreaterThanCurrentDatetime(project!!.nextFullReload!!) && TWXHttpKit.isReachable(context!!)) {
                updateProject(callback)
            } else {
                TWXLogger.info("Collection doesn't need reload, next reload at " + project!!.nextFullReload)
                reloadData(launcher, FullReloadCallback)
            }
        } else {
            updateProject(callback)
        }
    }

    // Runs the application call only when the internet is available and this is not the classic
    // viewer app; otherwise the stored data is reloaded and the callback invoked.
    private fun updateProject(callback: (TWXCallback?)) {
        // A one-element array so the network callback and UpdateProjectRoomCallback can mark
        // completion from inside anonymous objects.
        val projectReloadDone = booleanArrayOf(false)

        // Without internet, or in the viewer classic app, only local data is reloaded and the
        // callback runs after reloadData finishes.
        if (TWXDeviceKit.isInternetAvailable(context!!) && !TWXReaderSettings.isViewerClassicApp()) {
            ApplicationCalls.application(
                this,
                project!!.id,
                project!!.entitlementToken,
                true,
                object : TWXRetroCallback<Void?>() {
                    override fun onResponse(code: Int, `object`: Void?) {
                        // A 200 response sets the reload flag and hands the stored update to
                        // UpdateProjectRoomCallback with the same completion array and callback.
                        if (code == 200) {
                            isReloadNeeded = true
                            TWXDatabaseHelper.executeTask(
                                context,
                                UpdateProjectRoomCallback(
                                    this@TWXBaseCollectionActivity,
                                    projectReloadDone, callback
                                )
                            )
                        } else {
                            // Any other status marks the reload done and invokes the callback
                            // without reloading local data.
                            projectReloadDone[0] = true
                            callback?.callback()
                        }
                    }

                    // The throwable must not be null. An invalid app key message is handled by
                    // isInvalidAppKeyException and not shown as an error; any other message is
                    // displayed. Local data is reloaded in both cases.
                    override fun onFailure(t: Throwable?) {
                        var errorMessage: String? = t!!.message
                        if (null != errorMessage && !isInvalidAppKeyException(errorMessage)) {
                            displayError(errorMessage)
                        }
                        projectReloadDone[0] = true

                        reloadData(launcher, UpdateProjectFailureCallback)
                    }
                })
        } else reloadData(launcher) { callback?.callback() }
    }

    // Case-insensitive substring check with the side effect of closing or clearing the app. For
    // example, "Error: INVALID APP KEY" returns true and triggers appDoesNotExistAnymore.
    fun isInvalidAppKeyException(message: String?): Boolean {
        if (message!!.uppercase(Locale.getDefault()).contains("Invalid app key".uppercase(Locale.getDefault()))) {
            appDoesNotExistAnymore(message)
            return true
        }
        return false
    }

    // A non-root collection screen just finishes with the error. The root screen deletes the
    // project directory once, then opens the error view without the report option and finishes.
    private fun appDoesNotExistAnymore(message: String) {
        if (null != collection && !collection!!.isRoot) {
            TWXActivityKit.finishWithError(message, this)
        } else {
            if (!isProjectBeingDeleted) {
                isProjectBeingDeleted = true
                TWXCacheKit.cleanupProjectDirectory(context, project!!, object : TWXCallback {
                    override fun callback() {
                        TWXNavigator.navigateToErrorView(context as Activity, message, showReportAProblem = false, allowJsonErrorMessage = true)
                        finish()
                    }
                })
            }
        }
    }

    // These values live for the process, not the activity, so one screen's on-demand flag or
    // button text is visible to all others.
    companion object {

        /**
         * Cleared on back dispatch and on download completion; read by toggleOfflineCollection and
         * isToggleOfflineCollection.
         */
        internal var isOnDemand = false
        private var progressFragmentButton: String? = null
    }
}
