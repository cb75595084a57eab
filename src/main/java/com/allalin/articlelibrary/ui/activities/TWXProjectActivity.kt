/*
 * Starts a reader project and decides which screen comes next. onCreate either turns a local
 * preview publication into per-article folders (loadPreviewProject) or runs startProject, which
 * reads the project from the database and may refresh it from the server (applicationCall) before
 * onProjectLoaded, upgradeFromPreviousVersions and checkScreenToLoad pick the root collection, the
 * entitlements screen, a link target or the offline download screen. While it waits,
 * createLoadingView steps through timed stages on handlerSequence and shows an error view if
 * nothing has navigated away in time. The offline download is started by setPauseConfig and
 * stopped by setResumeConfig, receives progress through the TWXDownloaderSubscriber callbacks, and
 * is watched every 10 s by a Timer for stalls. The project, root collection, collection list and
 * progress maps sit in the companion object, so every instance shares them and they outlive any
 * single activity.
 */
package com.allalin.articlelibrary.ui.activities

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityOptionsCompat
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.data.callbacks.TWXCallback
import com.allalin.articlelibrary.data.callbacks.TWXCallbackWithResult
import com.allalin.articlelibrary.data.download.TWXDownloadManager
import com.allalin.articlelibrary.data.download.TWXDownloadSubscribe
import com.allalin.articlelibrary.data.download.models.TWXArticleUpdate
import com.allalin.articlelibrary.data.download.models.TWXOfflineInfo
import com.allalin.articlelibrary.data.retrofit.base.TWXRetroCallback
import com.allalin.articlelibrary.data.retrofit.base.TWXRetrofitBase
import com.allalin.articlelibrary.data.retrofit.calls.ApplicationCalls
import com.allalin.articlelibrary.data.room.RoomCallback
import com.allalin.articlelibrary.data.room.RoomExceptionListener
import com.allalin.articlelibrary.data.room.TWXDatabase
import com.allalin.articlelibrary.data.room.TWXDatabaseHelper
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.data.userSettings.TWXPreferences
import com.allalin.articlelibrary.data.userSettings.TWXReaderSettings
import com.allalin.articlelibrary.databinding.LayoutProjectLoadingBinding
import com.allalin.articlelibrary.kits.TWXActivityKit
import com.allalin.articlelibrary.kits.TWXCacheKit
import com.allalin.articlelibrary.kits.TWXColorKit
import com.allalin.articlelibrary.kits.TWXDeviceKit
import com.allalin.articlelibrary.kits.TWXDiskUsageKit
import com.allalin.articlelibrary.kits.TWXFileKit
import com.allalin.articlelibrary.kits.TWXPixelKit
import com.allalin.articlelibrary.kits.TWXTranslationKit
import com.allalin.articlelibrary.kits.core.TWXLogger
import com.allalin.articlelibrary.kits.core.TWXTasks
import com.allalin.articlelibrary.ui.TWXAlerter
import com.allalin.articlelibrary.ui.TWXNavigator
import com.allalin.articlelibrary.ui.TWXReaderApplication
import com.allalin.articlelibrary.ui.TWXUrlNavigator
import com.allalin.articlelibrary.ui.detail.article.util.TWXUtil
import com.allalin.articlelibrary.ui.error.TWXErrorWithButtonView
import com.allalin.articlelibrary.util.analytics.TWXAnalyticsService
import com.allalin.articlelibrary.util.analytics.TWXNewAnalyticsService
import com.allalin.articlelibrary.util.apprater.TWXAppRater
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.w3c.dom.Element
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileWriter
import java.io.InputStreamReader
import java.io.StringWriter
import java.util.ArrayList
import java.util.Date
import java.util.HashMap
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.Executors
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult

/**
 * Activity that also serves as the Room error listener and as a download subscriber. Download
 * callbacks write into companion state that the UI thread reads, so the methods that touch views
 * are posted to the main thread first.
 */
class TWXProjectActivity : AppCompatActivity(), RoomExceptionListener, TWXDownloadSubscribe.TWXDownloaderSubscriber {
    internal lateinit var layoutProjectLoadingBinding: LayoutProjectLoadingBinding

    /**
     * Main-looper handler that brings timer ticks and executor results back onto the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * True only when the cached project was used without a server refresh; it is passed on to the
     * collection screen.
     */
    private var isLoadedFromDatabase = false
    /**
     * Number of times the stall check has restarted the offline download; setPauseConfig resets it
     * to 0.
     */
    private var retryCount = 0
    /**
     * checkIfProgressHasChanged keeps restarting a stalled download while retryCount is at most
     * 60, so the 62nd stalled check in a row switches to the resume state.
     */
    private val maxRetryCount = 60
    /**
     * Passed as showReportAProblem to the error view that appears when the finalizing stage times
     * out, then set to true.
     */
    private var isRetryClicked = false
    /**
     * Raised by onDownloadFailed; any value above 0 makes the next stall check give up and show
     * the download error text.
     */
    private var downloadErrorCount = 0
    /**
     * True from setPauseConfig until setResumeConfig; it gates progress updates, the restart in
     * onResume and the cleanup in onDestroy.
     */
    private var hasDownloadOfflineStarted = false

    /**
     * Percentage from 0 to 100 shown on the horizontal progress indicator.
     */
    private var valueProgressBar = 0
    /**
     * Depending on the branch in calculateOfflineProgress this is either a downloaded size or a
     * count of files; it is compared with totalSizeToDownload to detect completion.
     */
    private var progressFiles: Long = 0
    private var totalSizeToDownload: Long = 0
    private var sizeDownloaded: Long = 0
    /**
     * Tag returned by the job manager; only article updates whose tag starts with "offline_" plus
     * this value are counted.
     */
    private var downloadTag: String? = null

    /**
     * Name of the SharedPreferences file that holds the first-launch flag.
     */
    private val prefAppInstall = "prefAppInstall"
    /**
     * Read once in onCreate; checkScreenToLoad uses it to decide whether a link opens on top of
     * the root collection.
     */
    private var isAppOnForeground = false
    private var timer: Timer? = null
    private var timerTask: TimerTask? = null

    /**
     * These flags are set as the zips, images and whole offline set finish;
     * checkGoToCollectionOffline needs isAllArticlesDownloaded together with the search database.
     */
    private var areAllImagesDownloaded = false
    private var areAllZipsDownloaded = false
    private var isAllArticlesDownloaded = false
    /**
     * Count of offline updates received since the last stall check; a value of 0 at a check means
     * no progress was made.
     */
    private var retryProgressValue: Long = 0
    /**
     * Once true, server responses and checkScreenToLoad stop moving on to later screens.
     */
    internal var isCloseButtonClicked = false
    /**
     * First error carried by an article update; goToCollectionOfflineIfNeeded shows it instead of
     * navigating.
     */
    private var offlineDownloadThrowable: Throwable? = null
    /**
     * Runs the timed loading stages; createViewPopup, createErrorView and onDestroy clear all of
     * its pending posts so that a later stage cannot overwrite their view.
     */
    private var handlerSequence: Handler? = null
    /**
     * Set to this activity in onCreate; the many context!! calls rely on that having happened.
     */
    internal var context: TWXProjectActivity? = null

    /**
     * Name of the current loading stage; trackFirstTimeAppInstall reports it.
     */
    private var stage = STAGE_IMAGE

    internal  var projectId: String? = null


    /**
     * Guards goToRootCollection so that the collection screen is started at most once per
     * instance.
     */
    private var isGoneToCollection = false

    internal var needsEntitlementRecall = false
    internal var isSearchDatabaseDownloaded = false

    /**
     * The preview branch never inflates layoutProjectLoadingBinding, and the preview flow does not
     * touch it; every other branch inflates the layout before startProject uses it.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        installSplashScreen()
        // Captured before any other work so that it reflects the process state at launch.
        isAppOnForeground = isAppOnForeground()
        if (savedInstanceState != null) {
            onRestoreInstanceState(savedInstanceState)
        }
        context = this
        // appType is "" when it is missing; only "preview" takes the preview path.
        val appType = appTypeFromExtras(intent.extras)
        TWXReaderSettings.setAppType(appType)
        TWXReaderSettings.setAppIdentifier(this)
        if (appType == "preview") {
            loadPreviewProject()
        } else if (application.packageName == "com.allalin.publisher.viewerapp") {
            finish()
        } else {
            layoutProjectLoadingBinding = LayoutProjectLoadingBinding.inflate(layoutInflater, null, false)
            startProject()
        }
        // Back presses go through onBackDispatched so that offline jobs are stopped before the
        // activity finishes.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                this@TWXProjectActivity.onBackDispatched()
            }
        })
    }

    /**
     * Registered as a property initializer, so registration happens before the activity starts.
     * Only a result whose extras carry the entitlements request code reaches LauncherRoomCallback,
     * and that callback gets the result code; all other results are ignored.
     */
    private var launcher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
        val data = result.data
        val request = data?.extras?.getInt("REQUEST_CODE")
        if (request != null && request == TWXActivityKit.kEntitlementsRequestCode) TWXDatabaseHelper.executeTask(context, LauncherRoomCallback(this, result.resultCode))
    }

    /**
     * If an offline download was started and the job manager no longer runs it for this project,
     * the subscription and the download are started again.
     */
    override fun onResume() {
        super.onResume()
        if (hasDownloadOfflineStarted && project != null) {
            val jobManager = TWXDownloadManager.getJobManager(getApplicationContext())
            if (!jobManager!!.isDownloadingProject(project!!.id)) {
                TWXDownloadSubscribe.subscribe(context!!)
                startOfflineDownload()
            }
        }
        val application = application as TWXReaderApplication
        // Foreground tasks run only when the application was flagged as being in the background
        // and the database is still open.
        if (application.wasInBackground) {
            val database = TWXDatabaseHelper.getDatabase(this)
            if (database!!.isOpen) {
                if (project != null) {
                    TWXTasks.performEnterForegroundTasks(this, project!!)
                }
            }
        }
        // Paired with startActivityTransitionTimer in onPause, which carries the background-task
        // callback.
        application.stopActivityTransitionTimer()
    }

    override fun onPause() {
        super.onPause()
        val application = application as TWXReaderApplication
        // Background tasks are handed to the application's transition timer instead of running
        // here, so onResume can stop them from starting.
        application.startActivityTransitionTimer(object : TWXCallback {
            override fun callback() {
                if (project != null) {
                    TWXTasks.performEnterBackgroundTasks(this@TWXProjectActivity, project!!)
                }
            }
        })
    }

    /**
     * The stall timer and the pending loading stages are stopped before unsubscribing, so neither
     * can touch views after destruction; a running offline download is switched to the resume
     * state, which also stops its jobs.
     */
    public override fun onDestroy() {
        stopTimer()
        handlerSequence?.removeCallbacksAndMessages(null)
        TWXDownloadSubscribe.remove(context!!)
        if (hasDownloadOfflineStarted) {
            setResumeConfig()
        }
        super.onDestroy()
    }

    internal fun checkGoToCollectionOffline() {
        // Both the search database and all articles must be finished; whichever completes last
        // triggers the navigation.
        if (isSearchDatabaseDownloaded && (isAllArticlesDownloaded && !isGoneToCollection)) {
            goToRootCollection(false)
            isGoneToCollection = true
        }
    }

    internal fun navigateToEntitlements() {
        // The entitlements screen is opened through launcher, so its result comes back to the
        // launcher callback.
        TWXNavigator.navigateToEntitlementsForProject(project!!, rootCollection, null, false, this, launcher)
    }

    private fun downloadSearchDatabase() {
        if (context != null) {
            // Job registration runs on an IO coroutine; SearchDatabaseDownloadListener receives
            // this activity.
            CoroutineScope(Dispatchers.IO).launch {
                val jobManager = TWXDownloadManager.getJobManager(context!!)
                jobManager!!.addSearchDatabaseJob(project!!.id, SearchDatabaseDownloadListener(this@TWXProjectActivity))
            }
        }
    }

    private fun createViewPopup(message: String?, buttonMessage: String, listener: View.OnClickListener) {

        // Pending loading stages are cancelled first; otherwise the finalizing timeout would
        // replace this popup with an error view.
        handlerSequence?.let {
            it.removeCallbacksAndMessages(null)
        }

        layoutProjectLoadingBinding.shimmerView.hideShimmer()
        layoutProjectLoadingBinding.progressBar.visibility = View.GONE
        layoutProjectLoadingBinding.textView.visibility = View.GONE
        layoutProjectLoadingBinding.downloadTextView.text = message
        layoutProjectLoadingBinding.downloadTextView.visibility = View.VISIBLE
        layoutProjectLoadingBinding.progressIndicatorHorizontal.progress = 0
        layoutProjectLoadingBinding.progressIndicatorHorizontal.visibility = View.GONE
        layoutProjectLoadingBinding.downloadButton.text = buttonMessage
        layoutProjectLoadingBinding.downloadButton.visibility = View.VISIBLE
        // The close button remains only in reviewer mode and only when no entitlement recall is
        // needed.
        if (!TWXReaderSettings.isReviewerMode() || needsEntitlementRecall)
            layoutProjectLoadingBinding.btnClose.visibility = View.GONE

        setStyleColors()
        // Setting the listener replaces any earlier one, so the same button serves both retry and
        // download/stop popups.
        layoutProjectLoadingBinding.downloadButton.setOnClickListener(listener)
    }

    private fun createLoadingView() {
        // The image is decoded in two passes: the first with inJustDecodeBounds reads only the
        // size, and the second decodes at the sample size that size allows.
        val options = BitmapFactory.Options()

        options.inJustDecodeBounds = true

        BitmapFactory.decodeResource(resources, R.drawable.launch_image, options)

        // In landscape the portrait width and height are passed in swapped order, so the sample
        // size targets the screen as currently held.
        if (TWXDeviceKit.isPortrait(this))
            options.inSampleSize = TWXPixelKit.calculateInSampleSize(options, TWXDeviceKit.getScreenWidthPortraitAsScaledPixels(this), TWXDeviceKit.getScreenHeightPortraitAsScaledPixels(this))
        else
            options.inSampleSize = TWXPixelKit.calculateInSampleSize(options, TWXDeviceKit.getScreenHeightPortraitAsScaledPixels(this), TWXDeviceKit.getScreenWidthPortraitAsScaledPixels(this))


        options.inJustDecodeBounds = false

        layoutProjectLoadingBinding.shimmerView.hideShimmer()
        layoutProjectLoadingBinding.progressBar.visibility = View.GONE
        layoutProjectLoadingBinding.progressBar.setIndicatorColor(Color.DKGRAY)
        setSettingsButton()
        layoutProjectLoadingBinding.btnSettings.visibility = View.GONE
        setCloseButton()

        if (!TWXReaderSettings.isReviewerMode() || needsEntitlementRecall)
            layoutProjectLoadingBinding.btnClose.visibility = View.GONE

        layoutProjectLoadingBinding.downloadButton.visibility = View.GONE
        layoutProjectLoadingBinding.downloadTextView.visibility = View.GONE
        setStyleColors()

        setContentView(layoutProjectLoadingBinding.root)
        val bm = BitmapFactory.decodeResource(resources, R.drawable.launch_image, options)
        if (bm != null)
            displayBitmap(layoutProjectLoadingBinding.imageView, bm)

        // Timed sequence: shimmer at 4 s, indeterminate progress with "loading" at 8 s,
        // "finalizing" at 14 s, then an error view at 24 s (4000 + 4000 + 6000 + 10000 ms) unless
        // the sequence is cancelled or the activity has navigated away.
        handlerSequence = Handler(Looper.getMainLooper())
        handlerSequence?.postDelayed({
            // Call for stage shimmer
            layoutProjectLoadingBinding.shimmerView.showShimmer(true)
            stage = STAGE_SHIMMER
            handlerSequence?.postDelayed({
                layoutProjectLoadingBinding.shimmerView.stopShimmer()
                layoutProjectLoadingBinding.progressBar.visibility = View.VISIBLE
                layoutProjectLoadingBinding.progressBar.isIndeterminate = true
                layoutProjectLoadingBinding.textView.text = getString(R.string.loading)
                stage = STAGE_LOADING
                handlerSequence?.postDelayed({

                    layoutProjectLoadingBinding.textView.text = getString(R.string.finalizing)
                    stage = STAGE_FINALIZING
                    // If the root collection needs entitlements, the project supports them and no
                    // token is present yet, the sequence stops here and no timeout error is shown
                    // while the user deals with entitlements.
                    if (rootCollection != null && rootCollection!!.requiresEntitlements) {
                        if (project!!.supportsEntitlements()) {
                            if (!project!!.hasEntitlementToken()) {
                                return@postDelayed
                            }
                        }
                    }
                    handlerSequence?.postDelayed({
                        createErrorView("", isRetryClicked, true)
                        isRetryClicked = true
                    }, 10000L)

                    // stage == STAGE_FINALIZING
                }, 6000L)
                // stage == STAGE_LOADING

            }, 4000L)
            // stage == STAGE_SHIMMER

        }, 4000L)
        // stage == STAGE_IMAGE
    }

    private fun setStyleColors() {
        // The "light" launch text style gives white text and icons on a black button; any other
        // value gives black on white.
        val isLightStyle = TWXReaderSettings.launchScreenTextStyle() == "light"
        if (isLightStyle) {
            layoutProjectLoadingBinding.downloadTextView.setTextColor(Color.WHITE)
            layoutProjectLoadingBinding.downloadButton.setTextColor(Color.WHITE)
            layoutProjectLoadingBinding.btnSettings.drawable?.colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(Color.WHITE, BlendModeCompat.SRC_IN)
            layoutProjectLoadingBinding.btnClose.drawable?.colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(Color.WHITE, BlendModeCompat.SRC_IN)
            layoutProjectLoadingBinding.downloadButton.setTextColor(Color.WHITE)
            layoutProjectLoadingBinding.downloadButton.backgroundTintList = TWXColorKit.setButtonColorTint(Color.BLACK, Color.BLACK, Color.BLACK)
            layoutProjectLoadingBinding.downloadButton.iconTint = TWXColorKit.setButtonColorTint(Color.WHITE, Color.WHITE, Color.WHITE)
            layoutProjectLoadingBinding.downloadButton.strokeColor = TWXColorKit.setButtonColorTint(Color.WHITE, Color.WHITE, Color.WHITE)
            layoutProjectLoadingBinding.progressIndicatorHorizontal.indeterminateDrawable?.colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(Color.WHITE, BlendModeCompat.SRC_IN)
            layoutProjectLoadingBinding.progressIndicatorHorizontal.progressTintList = TWXColorKit.setButtonColorTint(Color.WHITE, Color.WHITE, Color.WHITE)
        } else {
            layoutProjectLoadingBinding.downloadTextView.setTextColor(Color.BLACK)
            layoutProjectLoadingBinding.downloadButton.setTextColor(Color.BLACK)
            layoutProjectLoadingBinding.btnSettings.drawable?.colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(Color.BLACK, BlendModeCompat.SRC_IN)
            layoutProjectLoadingBinding.btnClose.drawable?.colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(Color.BLACK, BlendModeCompat.SRC_IN)
            layoutProjectLoadingBinding.downloadButton.backgroundTintList = TWXColorKit.setButtonColorTint(Color.WHITE, Color.WHITE, Color.WHITE)
            layoutProjectLoadingBinding.downloadButton.iconTint = TWXColorKit.setButtonColorTint(Color.BLACK, Color.BLACK, Color.BLACK)
            layoutProjectLoadingBinding.downloadButton.strokeColor = TWXColorKit.setButtonColorTint(Color.BLACK, Color.BLACK, Color.BLACK)
            layoutProjectLoadingBinding.progressIndicatorHorizontal.indeterminateDrawable?.colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(Color.BLACK, BlendModeCompat.SRC_IN)
            layoutProjectLoadingBinding.progressIndicatorHorizontal.progressTintList = TWXColorKit.setButtonColorTint(Color.BLACK, Color.BLACK, Color.BLACK)
        }
    }

    private fun createErrorPopupView(message: String?) {
        // Retry rebuilds the loading view and runs the whole start sequence again, beginning with
        // the database read.
        createViewPopup(message, resources.getString(R.string.retry_button), View.OnClickListener {
            createLoadingView()
            startProject()
        })
    }

    /**
     * Replaces the loading content with an error view placed below the settings button. When
     * allowed, a JSON body's "error" field is shown instead of the raw text; for example
     * {"error":"x"} shows x. Without the report option, the button finishes this activity and
     * starts the same intent again with no transition animation.
     */
    private fun createErrorView(errorMessage: String?, showReportAProblem: Boolean, allowJsonErrorMessage: Boolean) {
        var errorMessage: String? = errorMessage
        handlerSequence?.removeCallbacksAndMessages(null)

        layoutProjectLoadingBinding.root.setBackgroundColor(Color.BLACK)
        layoutProjectLoadingBinding.imageView.visibility = View.GONE
        layoutProjectLoadingBinding.shimmerView.hideShimmer()
        layoutProjectLoadingBinding.textView.visibility = View.GONE
        if (allowJsonErrorMessage && errorMessage != null && isJSONValid(errorMessage)) {
            try {
                val jsonObject = JSONObject(errorMessage!!)
                if (jsonObject.has("error")) {
                    errorMessage = jsonObject.getString("error")
                }
            } catch (ignored: JSONException) {
            }
        }

        val params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        params.addRule(RelativeLayout.BELOW, R.id.btn_settings)

        if (showReportAProblem) {
            val view = TWXErrorWithButtonView(this, TWXTranslationKit.translate(this, R.string.error_view_title), errorMessage, TWXTranslationKit.translate(this, R.string.report_a_problem_report_button_title), object : TWXCallback {
                override fun callback() {
                    TWXNavigator.navigateToReportAProblemForProject(null, null, null, this@TWXProjectActivity, launcher)
                }
            })
            layoutProjectLoadingBinding.root.addView(view, params)
        } else {
            val view = TWXErrorWithButtonView(this, TWXTranslationKit.translate(this, R.string.error_view_title), errorMessage, TWXTranslationKit.translate(this, R.string.retry_button), object : TWXCallback {
                override fun callback() {
                    this@TWXProjectActivity.finish()
                    val options = ActivityOptionsCompat.makeCustomAnimation(this@TWXProjectActivity, 0, 0)
                    startActivity(this@TWXProjectActivity.intent, options.toBundle())
                }
            })
            layoutProjectLoadingBinding.root.addView(view, params)
        }
        setContentView(layoutProjectLoadingBinding.root, params)
    }

    private fun setSettingsButton() {
        // Settings are opened through launcher, so results come back to the same handler as the
        // entitlements screen.
        layoutProjectLoadingBinding.btnSettings.setOnClickListener { view -> TWXNavigator.navigateToSettingsForProject(project, null, null, context!!, launcher) }
    }

    private fun setCloseButton() {
        layoutProjectLoadingBinding.btnClose.setOnClickListener { v ->
            isCloseButtonClicked = true
            TWXAlerter.showOkCancel("", resources.getString(R.string.close_project_text), context!!, resources.getString(R.string.ok), resources.getString(R.string.cancel), CloseProjectCompletion(this))
        }
    }

    private fun displayBitmap(imageview: ImageView, bitmap: Bitmap) {
        // The bitmap is scaled to fit inside the current screen size while keeping its aspect
        // ratio.
        val screenWidth = TWXDeviceKit.getScreenWidth(this)
        val screenHeight = TWXDeviceKit.getScreenHeight(this)
        val newbmp = resizeBitmap(bitmap, screenWidth, screenHeight)
        imageview.setImageBitmap(newbmp)
    }

    private fun onBackDispatched() {
        // Outside reviewer mode, offline jobs for a loaded project are stopped before leaving.
        if (!TWXReaderSettings.isReviewerMode() && context != null) {
            if (project != null) {
                stopDownloadingOffline()
            }
        }

        TWXActivityKit.finishWithMessage(TWXActivityKit.MESSAGE_JUST_BACK, context!!)
        // finishWithMessage may already have finished the activity, so finish is called only if it
        // has not.
        if (!isFinishing) finish()
        isCloseButtonClicked = true
    }

    /**
     * Returns true for text that parses as a JSON object or as a JSON array; null or empty text
     * returns false.
     */
    private fun isJSONValid(test: String?): Boolean {
        if (!TextUtils.isEmpty(test)) {
            try {
                JSONObject(test)
            } catch (ex: JSONException) {
                try {
                    JSONArray(test)
                } catch (ex1: JSONException) {
                    return false
                }
            }
            return true
        }
        return false
    }

    private fun trackFirstTimeAppInstall() {
        // The flag is written before the tracking call and never reset, so the install event is
        // attempted only on the first launch, even if sending it fails.
        val myPrefs = getSharedPreferences(prefAppInstall, MODE_PRIVATE)
        if (myPrefs.getBoolean("my_first_time", true)) {
            val editor = myPrefs.edit()
            editor.putBoolean("my_first_time", false)
            editor.apply()
            CoroutineScope(Dispatchers.IO).launch {

                // stage holds the loading stage reached at the moment of this call.
                TWXNewAnalyticsService.getInstance(this@TWXProjectActivity)?.trackAppInstall(project!!, stage)
            }
        }
    }

    /**
     * Never returns null: a missing bundle or a missing or empty "appType" gives "".
     */
    private fun appTypeFromExtras(extras: Bundle?): String {
        return if (extras == null) {
            ""
        } else extras.getString("appType", "").ifEmpty {
            ""
        }!!
    }


    private fun onProjectLoaded() {
        // Does nothing without a project; otherwise analytics sessions and the app rater are set
        // up before any file migration and screen choice.
        if (project == null) {
            return
        }
        TWXTasks.addAnalyticProvider(this)
        TWXAnalyticsService.getInstance(this)?.startSessionForProject(project)
        TWXNewAnalyticsService.getInstance(this)?.startSessionForProject(project!!)
        TWXAppRater.configureWithProject(project, this)
        upgradeFromPreviousVersions(object : TWXCallback {
            override fun callback() {
                checkScreenToLoad()
            }
        })
    }

    private fun upgradeFromPreviousVersions(callback: TWXCallback) {
        // When files must be moved, the loading view stays up while the move runs on a separate
        // thread; the callback then runs on the main thread. Otherwise the callback runs at once
        // on the caller's thread.
        if (TWXFileKit.checkIfMovesToDataAreNeeded(this)) {
            createLoadingView()
            val exec = Executors.newSingleThreadExecutor()
            exec.execute {
                TWXFileKit.moveEverythingToData(context!!)
                handler.post {
                    runOnUiThread {
                        callback.callback()
                    }
                }
            }

        } else {
            callback.callback()
        }

    }


    private fun startProject() {
        // A missing or empty extra becomes "YOUR_PROJECT_ID". Any other given id is rejected with
        // an error view unless reviewer mode or the instrumented-test extra allows it.
        projectId = intent.getStringExtra("project-id")

        if (projectId.isNullOrEmpty()) {
            projectId = "YOUR_PROJECT_ID"
        }

        if (projectId == null) {
            createErrorView("Project id is not given in the project", false, true)
            return
        }
        else if (projectId != "YOUR_PROJECT_ID") {
            if (!TWXReaderSettings.isReviewerMode() && !intent.getBooleanExtra("SkipProjectIdNotCorrectInstrumentedTest", false)) {
                createErrorView("The project id given in data is not the correct with your project id", false, false)

                return
            }

        }

        // Trims every leading and trailing character up to and including the space, so control
        // characters are removed as well.
        projectId = projectId!!.trim { it <= ' ' }


        val lastReceivedUrl = intent.getStringExtra("lastRecievedUrl")
        // An "env" query parameter in the last received URL selects the server environment; for
        // example "...?env=abc" selects "abc", while a missing or empty value falls back to the
        // environment in the settings.
        if (lastReceivedUrl != null) {
            val environment = Uri.parse(lastReceivedUrl).getQueryParameter("env")
            if (environment.isNullOrEmpty()) {
                TWXRetrofitBase.setEnvironment(TWXReaderSettings.environment())
            } else {
                TWXRetrofitBase.setEnvironment(environment)
            }
        }
        loadProjectFromDatabase()
    }

    private fun applicationCall() {
        // Without a cached project, the call is made with an empty entitlement token.
        val token = if (project == null) "" else project!!.entitlementToken
        val showUnpublishedArticles = intent.getStringExtra("showUnpublishedArticles")
        // The extra must be an integer string; toInt throws for anything else.
        if (showUnpublishedArticles != null) TWXReaderSettings.setShowUnpublishedArticles(showUnpublishedArticles.toInt())
        ApplicationCalls.application(context, projectId, token, true, object : TWXRetroCallback<Void>() {
            override fun onResponse(code: Int, body: Void?) {
                super.onResponse(code, body)
                // Both 200 and 304 lead to a reload of the project from the database through
                // ProjectRoomCallback; any other code, such as 404, shows a retry popup with
                // "ERROR CODE:404" and the settings button.
                if (code == 200 || code == 304) {
                    if (isCloseButtonClicked) return
                    else {
                        TWXDatabaseHelper.executeTask(context, ProjectRoomCallback(this@TWXProjectActivity))
                    }

                } else {
                    if (!isCloseButtonClicked) {
                        createErrorPopupView("ERROR CODE:$code")
                        layoutProjectLoadingBinding.btnSettings.visibility = View.VISIBLE
                    }
                }
            }

            override fun onFailure(t: Throwable?) {
                super.onFailure(t)
                layoutProjectLoadingBinding.btnSettings.visibility = View.VISIBLE
                if (t != null) {
                    errorMessages(t)
                }
            }
        })
    }

    /**
     * Called once the project is available. It stamps the visit time and the unpublished setting,
     * records the last URL (intent data takes precedence over the extra), and with auto logout
     * clears the entitlement token and the web cache before the shared start steps run.
     */
    internal fun loadProject() {
        project!!.lastVisit = Date()
        project!!.showUnpublished = TWXReaderSettings.includeUnpublishedArticles()
        var lastReceivedUrl = intent.getStringExtra("lastRecievedUrl")
        if (intent.data != null) lastReceivedUrl = intent.data.toString()
        if (lastReceivedUrl != null) project!!.lastRecievedUri = lastReceivedUrl
        if (project!!.entitlementsAutoLogout) {
            project!!.entitlementToken = ""
            TWXCacheKit.clearWebCache()
        }
        TWXTasks.addAnalyticProvider(context!!)
        onProjectLoaded()
        trackFirstTimeAppInstall()
    }

   internal fun loadProjectFromDatabase() {
        // The query runs through the database helper and fills the companion project and
        // rootCollection; onResult then decides whether the server must be asked.
        TWXDatabaseHelper.executeTask(context, object : RoomCallback<TWXProject?> {
            override fun executeQuery(database: TWXDatabase): TWXProject? {
                rootCollection = database.collectionsDao()!!.getRoot(projectId)
                project = database.projectsDao()!!.getProjectById(projectId)
                return project
            }

            override fun onResult(result: Any?) {
                val id = intent.getStringExtra("google.message_id")
                // No cached project always means a server call. A cached project is refreshed from
                // the server only when the launch came from a notification (a non-empty
                // google.message_id) or in reviewer mode; otherwise it is used directly.
                if (result == null) {
                    createLoadingView()
                    applicationCall()
                } else {
                    if (!id.isNullOrEmpty() || TWXReaderSettings.isReviewerMode()) {
                        createLoadingView()
                        applicationCall()
                    } else {
                        createLoadingView()
                        isLoadedFromDatabase = true
                        onProjectLoaded()
                        trackFirstTimeAppInstall()
                    }
                }
            }
        })
    }

    /**
     * Builds a local library from a preview folder. Each article i gets localPath/i/v0 with its
     * thumbnail, a publication.json holding element i of the JSON array, and a publication.xml
     * holding the document reduced to that single article. Any exception is logged and the
     * activity finishes.
     */
    private fun loadPreviewProject() {
        try {
            val fileName = intent.getStringExtra("preview_filename")
            val rootFolder = intent.getStringExtra("preview_app_path")
            val localPath = TWXFileKit.localPath(context!!)

            TWXPreferences.setTwixlPreviewPublication(true, context!!)

            val localFolder = File(localPath)
            if (!localFolder.exists()) {
                TWXFileKit.createDirectory(localPath)
            }
            val publicationFile = File(rootFolder + File.separator + fileName)
            if (!publicationFile.exists()) {
                TWXLogger.error("There should be a publication xml file")
                finish()
            }

            // replace changes every "xml" in the name, so "pub.xml" becomes "pub.json".
            val jsonFilePath = rootFolder + File.separator + fileName!!.replace("xml", "json")
            val jsonFile = File(jsonFilePath)
            if (!jsonFile.exists()) {
                TWXLogger.error("There should be a publication json file")
                finish()
            }
            val fis = FileInputStream(publicationFile)
            val builderFactory = DocumentBuilderFactory.newInstance()
            val builder = builderFactory.newDocumentBuilder()
            val document = builder.parse(fis)
            fis.close()
            val root = document.childNodes.item(0)
            val rootAttributes = root.attributes
            // The defaults stay in place when an attribute is missing: scrubbed stays true and
            // name stays "".
            var scrubbed = true
            var name: String? = ""
            try {
                scrubbed = rootAttributes.getNamedItem("scrubber").nodeValue == "yes"
            } catch (e: Exception) {
                TWXLogger.error(e)
            }
            try {
                name = rootAttributes.getNamedItem("name").nodeValue
            } catch (e: Exception) {
                TWXLogger.error(e)
            }
            val articleNodes = document.getElementsByTagName("article")
            val numberOfArticles = articleNodes.length
            // A copy: the list can be live (the JVM's DOM), and the loop below moves the articles.
            val articles = (0 until numberOfArticles).map { articleNodes.item(it) as Element }
            if (numberOfArticles == 0) {
                finish()
            }
            for (i in 0 until numberOfArticles) {
                val article = articles[i]
                val baseFolderPath = localPath + File.separator + i + File.separator + "v0"
                val publicationFolder = baseFolderPath + File.separator + "publication"
                val thumbnailsFolder = baseFolderPath + File.separator + "thumbnails"
                TWXFileKit.createDirectory(baseFolderPath)
                TWXFileKit.createDirectory(publicationFolder)
                TWXFileKit.createDirectory(thumbnailsFolder)

                // The thumbnail path is the text of the article's first thumb element; only the
                // part after the last "/" is kept as the file name, so "img/a/t.png" is saved as
                // "t.png".
                val fn = article.getElementsByTagName("thumb").item(0).firstChild.nodeValue
                val thumbFileName = fn.substring(fn.lastIndexOf("/") + 1)
                val src2 = rootFolder + File.separator + fn
                val dest2 = "$thumbnailsFolder${File.separator}$thumbFileName"
                TWXFileKit.copy(File(src2), File(dest2))

                // The JSON file is read again for every article, and the element at the article's
                // index is written out.
                val fis2 = FileInputStream(jsonFile)
                val isr = InputStreamReader(fis2)
                val bufferedReader = BufferedReader(isr)
                val sb = StringBuilder()
                var line: String?
                while ((bufferedReader.readLine().also { line = it }) != null) {
                    sb.append(line).append("\n")
                }
                bufferedReader.close()

                val jsonArray = JSONArray(sb.toString())
                val publicationFileToWriteTo = baseFolderPath + File.separator + "publication.json"
                val fileWriter = FileWriter(publicationFileToWriteTo)
                fileWriter.write(jsonArray[i].toString())
                fileWriter.close()

                val articleNodes2 = document.getElementsByTagName("article")
                val numOfArticles2 = articleNodes2.length

                // Removal runs from the last index down, so removing a node never shifts the nodes
                // that are still to be removed.
                for (j in numOfArticles2 - 1 downTo 0) {
                    val node = articleNodes2.item(j)
                    node.parentNode.removeChild(node)
                }
                // The current article is moved back under the document's first child, so the XML
                // written next holds just this one article.
                document.firstChild.appendChild(article)

                val writer = StringWriter()
                val transformer = TransformerFactory.newInstance().newTransformer()
                transformer.transform(DOMSource(document), StreamResult(writer))
                val publicationFile2 = baseFolderPath + File.separator + "publication.xml"
                val writeFile = FileWriter(publicationFile2)
                writeFile.write(writer.toString())
                writeFile.close()
            }

            // numberOfArticles and the copied article list are passed on so that the database step
            // can create matching entries.
            TWXDatabaseHelper.executeTask(this, PreviewRoomCallback(name, numberOfArticles, articles, scrubbed, rootFolder!!, this))
        } catch (e: Exception) {
            TWXLogger.error(e)
            finish()
        }
    }

    internal fun goToRootCollection(showBackButton: Boolean) {
        // Finishes this activity after starting the collection screen; later calls do nothing.
        if (!isGoneToCollection) {
            TWXNavigator.navigateToViewControllerForCollection(rootCollection, null, project!!, this, showBackButton, isLoadedFromDatabase, 0, launcher)
            finish()
            isGoneToCollection = true
        }
    }

    /**
     * Picks the next screen after the project has loaded. The order matters: closing stops
     * everything, notification opens are tracked, a missing root shows an error, missing
     * entitlements open the entitlements screen, and only then do the offline, link or plain root
     * paths run.
     */
    private fun checkScreenToLoad() {
        if (isCloseButtonClicked) {
            return
        }
        val messageId = intent.getStringExtra("google.message_id")
        if (!messageId.isNullOrEmpty()) {
            TWXNewAnalyticsService.getInstance(this)?.trackNotificationOpen(project!!, messageId)
        }
        val linkUrl = intent.getStringExtra("link-url")
        if (rootCollection == null) {
            createErrorView(getString(R.string.error_could_not_open, "root collection"), false, false)
        } else {
            if (rootCollection != null && rootCollection!!.requiresEntitlements) {
                if (project!!.supportsEntitlements()) {
                    if (!project!!.hasEntitlementToken()) {
                        TWXNavigator.navigateToEntitlementsForProject(project!!, rootCollection, null, true, context!!, launcher)
                        return
                    }
                }
            }
            if (project!!.keepAllDataOffline && !TWXReaderSettings.skipKeepAllDataOffline()) {
                // The query fills the companion collections list and checks whether a download for
                // this project is already running, so that a second one is not offered.
                TWXDatabaseHelper.executeTask(context, object : RoomCallback<Any?> {
                    private var isDownloading = false

                    override fun executeQuery(database: TWXDatabase): Any? {
                        val byProjectId = database.collectionsDao()!!.getByProjectId(project!!.id)
                        // Keep the list only when every entry is a collection
                        collections = byProjectId?.filterIsInstance<TWXCollection>()?.takeIf { it.size == byProjectId?.size }!!
                        if (context != null) {
                            val jobManager = TWXDownloadManager.getJobManager(context!!)
                            isDownloading = jobManager!!.isDownloadingProject(project!!.id)
                        }
                        return null
                    }

                    override fun onResult(result: Any?) {
                        // A running download is left alone; an already offline root opens at once,
                        // while any other root shows the download popup.
                        if (isDownloading) {
                            return
                        }
                        if (!rootCollection?.isOffline!!) {
                            setDownloadConfig()
                        } else {
                            goToRootCollection(false)
                        }
                    }
                })
            } else {
                if (linkUrl != null && linkUrl.trim { it <= ' ' }.isNotEmpty()) {
                    // When the intent has an action and the app was not in the foreground at
                    // launch, the root collection opens first and the link then opens on top of
                    // it.
                    if (!intent.action.isNullOrEmpty() && !isAppOnForeground) {
                        goToRootCollection(false)
                    }
                    TWXUrlNavigator(linkUrl, this, launcher, project!!, null, null).start(object : TWXUrlNavigator.UrlCallback {
                        // A recognised link has opened its own screen, so this activity is
                        // finished; an unsupported link shows a notice and falls back to the root
                        // collection.
                        override fun isUrl() {
                            finish()
                        }

                        override fun isNotUrl(uri: Uri) {
                            TWXUrlNavigator.showUnsupportedLinkView(context, uri.toString(), object : TWXCallback {
                                override fun callback() {
                                    goToRootCollection(false)
                                }
                            })
                        }
                    }, null)
                    return
                }
                if (project!!.keepAllDataOffline && !TWXReaderSettings.skipKeepAllDataOffline()) {
                    checkGoToCollectionOffline()
                } else {
                    goToRootCollection(false)
                }
            }
        }
    }

    private fun isAppOnForeground(): Boolean {
        // Checks the whole process, not just this activity, for the RESUMED state.
        return ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
    }

    private fun stopTimer() {
        // purge drops the cancelled tasks; the Timer object itself is kept and replaced by
        // startTimer.
        if (timer != null) {
            timer!!.cancel()
            timer!!.purge()
        }
    }

    private fun startTimer() {
        // A stall check that is still scheduled is cancelled first, so only one timer runs.
        stopTimer()
        timer = Timer()
        val taskToPerform: TimerTask = object : TimerTask() {
            override fun run() {
                handler.post { this@TWXProjectActivity.checkIfProgressHasChanged() }
            }
        }
        timerTask = taskToPerform
        // The first check runs after 10 s and then every 10 s; TimerTask runs on the timer's own
        // thread, so the check is posted to the main handler.
        timer!!.schedule(timerTask, (10 * 1000L), (10 * 1000).toLong())
    }

    /**
     * Runs every 10 s. If no update arrived since the last check, it gives up after any download
     * failure or too many retries, and otherwise restarts the download. The counter is then reset,
     * so a check that saw, say, 5 updates only sets it back to 0.
     */
    private fun checkIfProgressHasChanged() {
        if (retryProgressValue == 0L) {
            if (downloadErrorCount > 0) {
                setResumeConfig()
            } else if (retryCount > maxRetryCount) {
                setResumeConfig()
            } else {
                retryCount++
                stopDownloadingOffline()
                startOfflineDownload()
            }
        }
        retryProgressValue = 0
    }

    private fun setResumeConfig() {
        layoutProjectLoadingBinding.progressIndicatorHorizontal.visibility = View.INVISIBLE
        // retryCount at or above 60, or any failed download, shows the error text; otherwise the
        // neutral title is shown again.
        if (retryCount >= maxRetryCount || downloadErrorCount > 0) {
            layoutProjectLoadingBinding.downloadTextView.setText(R.string.error_download)
        } else {
            layoutProjectLoadingBinding.downloadTextView.text = resources.getString(R.string.downloading_title)
        }
        layoutProjectLoadingBinding.downloadButton.text = context!!.resources.getString(R.string.offline_button_download)
        stopDownloadingOffline()
        hasDownloadOfflineStarted = false
    }

    private fun setDownloadConfig() {
        // One button toggles between starting and stopping, depending on
        // hasDownloadOfflineStarted.
        createViewPopup(resources.getString(R.string.downloading_title), resources.getString(R.string.offline_button_download), View.OnClickListener {
            if (hasDownloadOfflineStarted) {
                setResumeConfig()
                stopTimer()
            } else {
                setPauseConfig()
                startTimer()
            }
        })
    }

    /**
     * Subscribes before starting so that no updates are missed, refreshes the application data
     * from the server, and starts the offline job only when a response arrives, whatever its code.
     * The progress UI and the search database download start right away. Retry and error counters
     * are reset and the screen orientation is locked for the download.
     */
    private fun setPauseConfig() {
        TWXDownloadSubscribe.subscribe(context!!)
        ApplicationCalls.application(this, project?.id, project?.entitlementToken, false, object : TWXRetroCallback<Void>() {
            override fun onResponse(code: Int, body: Void?) {
                startOfflineDownload()
            }

            override fun onFailure(t: Throwable?) {
                super.onFailure(t)
                layoutProjectLoadingBinding.btnSettings.visibility = View.VISIBLE
                if (t != null) {
                    errorMessages(t)
                }
            }
        })

        layoutProjectLoadingBinding.progressIndicatorHorizontal.visibility = View.VISIBLE
        layoutProjectLoadingBinding.progressIndicatorHorizontal.progress = 0
        layoutProjectLoadingBinding.progressIndicatorHorizontal.max = 100
        layoutProjectLoadingBinding.downloadTextView.text = context!!.resources.getString(R.string.download_progress_message)
        layoutProjectLoadingBinding.downloadButton.text = context!!.resources.getString(R.string.offline_button_stop)
        downloadSearchDatabase()
        hasDownloadOfflineStarted = true
        retryCount = 0
        downloadErrorCount = 0
        TWXUtil.disableScreenOrientation(this)
    }

    private fun startOfflineDownload() {
        val jobManager = TWXDownloadManager.getJobManager(context!!)
        // canOfflineDownload reports the sizes; its callback may not run on the main thread, so
        // all handling is moved to the UI thread.
        downloadTag = jobManager!!.canOfflineDownload(project!!, collections.toTypedArray(), object : TWXCallbackWithResult<TWXOfflineInfo?> {
            override fun callback(result: TWXOfflineInfo?) {
                context!!.runOnUiThread {
                    if (result == null) {
                        return@runOnUiThread
                    }
                    if (result.throwable == null) {
                        if (result.toDownload == 0L) {
                            goToRootCollection(false)
                        } else {
                            infoSizeZips = result.fileSizes
                            infoSizeImages = result.imageSizes
                            totalSizeToDownload = result.totalSize
                            sizeDownloaded = result.totalSize - result.toDownload
                            if (sizeDownloaded == totalSizeToDownload) {
                                goToRootCollection(false)
                                return@runOnUiThread
                            } else {
                                // Each zip starts at 0 % so that stage-2 updates always have an
                                // entry to compare against.
                                for (key in infoSizeZips!!.keys) {
                                    progressInfoZips[key] = 0
                                }
                                // The screen is kept on during the download; setDownloadCompleted
                                // clears the flag again.
                                context!!.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                                val jobManager = TWXDownloadManager.getJobManager(context!!)
                                downloadTag = jobManager!!.startDownloadingCollections(project!!, collections.toTypedArray())
                                TWXUtil.disableScreenOrientation(this@TWXProjectActivity)

                            }

                        }
                    } else {
                        val throwable = result.throwable
                        // The "ERROR_NOT_ENOUGH_SPACE" message is matched exactly and gets the
                        // localized no-space text; any other throwable shows its own message
                        // together with the settings button.
                        if (throwable != null && throwable.message == "ERROR_NOT_ENOUGH_SPACE") {
                            createErrorPopupView(resources.getString(R.string.offline_no_space))
                            return@runOnUiThread
                        } else if (throwable != null) {
                            createErrorPopupView(throwable.message)
                            layoutProjectLoadingBinding.btnSettings.visibility = View.VISIBLE
                        }
                    }


                }
            }
        })
    }

    internal fun stopDownloadingOffline() {
        // Unlocks the orientation and stops the jobs for the same collection list that was used to
        // start them.
        TWXUtil.enableScreenOrientation(this)
        val jobManager = TWXDownloadManager.getJobManager(context!!)
        jobManager!!.stopDownloadingCollections(project!!, collections.toTypedArray())
    }

    private fun setDownloadCompleted() {
        // Shows 100 % and the total size as both the progress and the total, then navigates only
        // if the search database has also finished.
        valueProgressBar = 100
        layoutProjectLoadingBinding.progressIndicatorHorizontal.progress = valueProgressBar
        val progressSize = TWXDiskUsageKit.readableFileSize(totalSizeToDownload)
        var message = ("\n     " + context!!.resources.getString(R.string.download_progress_message) + "\n     \n     ").trimIndent()
        val sizeString = context!!.resources.getString(R.string.download_progress_size)
        message += sizeString.replace("%%PROGRESS_SIZE%%", progressSize).replace("%%SIZE_TOTAL%%", progressSize)
        layoutProjectLoadingBinding.downloadTextView.text = message
        isAllArticlesDownloaded = true
        stopTimer()
        checkGoToCollectionOffline()
        TWXLogger.info("Download completed")
        context!!.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        TWXUtil.enableScreenOrientation(this)
    }

    private fun goToCollectionOfflineIfNeeded() {
        // A stored download error takes precedence and is shown with a retry popup instead of
        // navigating.
        if (offlineDownloadThrowable == null) {
            checkGoToCollectionOffline()
        } else {
            createErrorPopupView(offlineDownloadThrowable!!.message)
            layoutProjectLoadingBinding.btnSettings.visibility = View.VISIBLE
        }
    }

    override fun onDatabaseError(e: Exception?) {
        // Shows the exception's own message with the report-a-problem button; e must not be null.
        createErrorView(e!!.localizedMessage, true, false)
    }

    /**
     * The job manager is asked to confirm that everything is offline; only a confirmed true
     * completes the download on the UI thread.
     */
    override fun onDownloadOfflineComplete(downloadId: String) {
        val jobManager = TWXDownloadManager.getJobManager(context!!)
        jobManager!!.isOfflineDownloaded(project!!, collections.toTypedArray(), object : TWXCallbackWithResult<Boolean?> {
            override fun callback(result: Boolean?) {
                if (result == true) {
                    runOnUiThread {
                        setDownloadCompleted()
                        stopDownloadingOffline()
                    }
                }
            }
        })
    }

    /**
     * Tracks progress for this activity's offline download. Stages 4 and 5 count the item's zip as
     * complete, stage 2 counts a higher percentage for it, and stage 6 counts an image; each
     * update that matches the tag adds to retryProgressValue. Exceptions are only logged. Any
     * update that carries a throwable, whatever its tag, is remembered and stops the project's
     * article jobs.
     */
    override fun onDownloadArticleUpdate(update: TWXArticleUpdate) {
        if (update.tag.startsWith("offline_$downloadTag") && hasDownloadOfflineStarted) {
            try {
                if (update.stage == 4 || update.stage == 5) {
                    // The item's old partial share is taken off sizeDownloaded before its progress
                    // is set to 100, and its full size is then added, so it is counted only once.
                    calculateSizeDownloaded(false, update.item.id)
                    progressInfoZips.replace(update.item.id, 100)
                    progressArticles[update.tag] = update.stage.toString()
                    calculateSizeDownloaded(true, update.item.id)

                    if (progressArticles.size == infoSizeZips!!.size) {
                        areAllZipsDownloaded = true
                    }

                    calculateOfflineProgress(true)
                } else if (update.stage == 2) {
                    // Only a higher percentage is applied; the old share is taken off and the new
                    // share added. Example: a zip of 1000 at 30 % contributes 300, and at 50 %
                    // contributes 500, a net change of +200.
                    if (update.progress > progressInfoZips[update.item.id]!!) {
                        calculateSizeDownloaded(false, update.item.id)

                        progressInfoZips.replace(update.item.id, update.progress)
                        calculateSizeDownloaded(true, update.item.id)

                        calculateOfflineProgress(true)
                    }

                } else if (update.stage == 6) {
                    progressImages[update.tag] = update.stage.toString()
                    if (progressImages.size == infoSizeImages!!.size) {
                        areAllImagesDownloaded = true
                    }
                    calculateOfflineProgress(true)
                } else if (update.stage == 112 && TWXReaderSettings.maxFreeSpace(context!!) <= 0) {
                    setResumeConfig()
                    stopTimer()
                    createErrorPopupView(resources.getString(R.string.offline_no_space))
                }
                retryProgressValue += 1

            } catch (e: Exception) {
                TWXLogger.debug(e.toString())
            }

        }
        if (update.throwable != null) {
            offlineDownloadThrowable = update.throwable
            CoroutineScope(Dispatchers.IO).launch {
                val jobManager = TWXDownloadManager.getJobManager(context!!)
                jobManager!!.stopArticles(project!!)
            }
        }
    }

    override fun onDownloadFailed(update: TWXArticleUpdate) {
        downloadErrorCount++
    }

    /**
     * Adds or removes the share of one zip in sizeDownloaded. A partial share is size / 100 *
     * percent using integer division, so a zip of 1050 at 50 % gives 10 * 50 = 500. A zip at 100 %
     * adds its exact size (1050) so that no rounding loss is left. Removal is skipped while
     * sizeDownloaded is 0 or less.
     */
    private fun calculateSizeDownloaded(isSum: Boolean, s: String?) {
        if (s == null) {
            return
        }
        if (!isSum && sizeDownloaded > 0) {
            val zipSupposedSize: Long = infoSizeZips!![s]!! / 100
            val zipActualSize = zipSupposedSize * progressInfoZips[s]!!

            sizeDownloaded -= zipActualSize
        } else {
            val sizeToSum: Long = if (progressInfoZips[s] != null && progressInfoZips[s] == 100) {
                infoSizeZips!![s]!!
            } else {
                infoSizeZips!![s]!! / 100 * progressInfoZips[s]!!
            }
            sizeDownloaded += sizeToSum
        }
    }

    /**
     * Uses an integer percentage: 300 of 1200 gives 25. When all zips are done but images are not,
     * progressFiles becomes a count of files instead of a size. The download completes when
     * progressFiles equals totalSizeToDownload. The text is updated only while the readable sizes
     * differ and the bar is below 100.
     */
    private fun calculateOfflineProgress(isCalculateValueProgressBar: Boolean) {

        var progressValue: Long = sizeDownloaded
        if (isCalculateValueProgressBar) {
            valueProgressBar = (100 * sizeDownloaded / totalSizeToDownload).toInt()
        } else {
            progressValue = totalSizeToDownload
        }

        layoutProjectLoadingBinding.progressIndicatorHorizontal.progress = valueProgressBar

        if (areAllZipsDownloaded && !areAllImagesDownloaded) {
            if (valueProgressBar == 100) {
                progressFiles = (infoSizeImages!!.size + infoSizeZips!!.size).toLong()
                goToCollectionOfflineIfNeeded()
            } else {
                progressFiles = (progressImages.size + infoSizeZips!!.size).toLong()

            }
        } else {
            progressFiles = progressValue
        }

        if (progressFiles == totalSizeToDownload) {
            valueProgressBar = 100
            onDownloadOfflineComplete(downloadTag!!)
        }
        if (!TWXDiskUsageKit.readableFileSize(progressFiles).equals(TWXDiskUsageKit.readableFileSize(totalSizeToDownload), ignoreCase = true) && valueProgressBar != 100) {
            var message = ("\n     " + context!!.resources.getString(R.string.download_progress_message) + "\n     \n     \n     ").trimIndent()
            val sizeString = context!!.resources.getString(R.string.download_progress_size)
            message += sizeString.replace("%%PROGRESS_SIZE%%", TWXDiskUsageKit.readableFileSize(progressFiles)).replace("%%SIZE_TOTAL%%", TWXDiskUsageKit.readableFileSize(totalSizeToDownload))
            layoutProjectLoadingBinding.downloadTextView.text = message
        }
    }

    private fun errorMessages(t: Throwable) {
        // The throwable's message may be a JSON body; its "code" value selects the message shown
        // to the user.
        val error = t.message
        TWXLogger.error(error)
        var supportMail: String? = project?.supportEmail ?: ""
        supportMail = "\n$supportMail"
        var code: Any? = 0
        try {
            if (error != null && JSONObject(error).has("code")) {
                code = JSONObject(error)["code"]
            }
        } catch (ignored: JSONException) {
        }

        // Only numeric codes match, so a string "50001" does not. These four codes show the
        // contact-publisher text followed by the project's support address on a new line, plus the
        // report button; every other case shows the raw message.
        if (code == 50001 || code == 30004 || code == 30009 || code == 30010) {
            createErrorView(resources.getString(R.string.error_contact_publisher) + supportMail, true, true)
        } else {
            createErrorView(t.message, false, true)
        }
    }

    /**
     * The project, root collection and download bookkeeping live here, so other instances and the
     * room callbacks see the same values.
     */
    companion object {
        private const val STAGE_SHIMMER = "Shimmer"
        private const val STAGE_LOADING = "Loading"
        private const val STAGE_FINALIZING = "Finalizing"
        private const val STAGE_IMAGE = "Image"


        internal var project: TWXProject? = null
        internal var rootCollection: TWXCollection? = null

        /**
         * Filled by the offline query in checkScreenToLoad; every job call passes it as an array.
         */
        private var collections: List<TWXCollection> = ArrayList()
        private var infoSizeImages: Map<String, Int>? = HashMap()
        private var infoSizeZips: Map<String, Long>? = HashMap()
        /**
         * Keys are update tags for images and articles, and item ids for zip percentages.
         */
        private val progressImages: MutableMap<String?, String> = HashMap()
        private val progressArticles: MutableMap<String?, String> = HashMap()
        private val progressInfoZips: MutableMap<String?, Int> = HashMap()



        /**
         * Fits the bitmap inside maxWidth by maxHeight while keeping its ratio. Example: 1000x2000
         * (ratio 0.5) in 1080x1920 (ratio 0.5625) becomes 960x1920. A non-positive limit returns
         * the bitmap unchanged.
         */
        private fun resizeBitmap(bitmap: Bitmap, maxWidth: Int, maxHeight: Int): Bitmap {
            var bitmap = bitmap
            if (maxHeight > 0 && maxWidth > 0) {
                val width = bitmap.width
                val height = bitmap.height
                val ratioBitmap = width.toFloat() / height.toFloat()
                val ratioMax = maxWidth.toFloat() / maxHeight.toFloat()
                var finalWidth = maxWidth
                var finalHeight = maxHeight
                if (ratioMax > ratioBitmap) {
                    finalWidth = (maxHeight.toFloat() * ratioBitmap).toInt()
                } else {
                    finalHeight = (maxWidth.toFloat() / ratioBitmap).toInt()
                }
                bitmap = Bitmap.createScaledBitmap(bitmap, finalWidth, finalHeight, true)
            }
            return bitmap
        }
    }
}
