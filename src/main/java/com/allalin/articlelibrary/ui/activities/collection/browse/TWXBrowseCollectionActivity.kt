/*
 * Shows one collection of a project as a browsable list inside a drawer layout, with an optional
 * hamburger menu view and pull-to-refresh. Reloads go through reloadData: the base class reloads
 * first, then on the UI thread the menu view is rebuilt and the collection view is either only
 * sized or fully configured with project, collection and style. Results from launched activities
 * come back in the launcher callback. It gathers returned collections and content items, reloads
 * them, and hands the rest of the work, with the result message and request code, to a database
 * task. Item taps either open the item or act on weblink URIs. Web full-screen custom views are
 * shown in an overlay container whose state lives in mCustomView, mCustomViewCallback and
 * actionBarShowing.
 */
package com.allalin.articlelibrary.ui.activities.collection.browse

import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.RelativeLayout
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.text.TextUtilsCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.data.callbacks.TWXCallback
import com.allalin.articlelibrary.data.callbacks.TWXCallbackWithResult
import com.allalin.articlelibrary.data.room.RoomCallback
import com.allalin.articlelibrary.data.room.TWXDatabase
import com.allalin.articlelibrary.data.room.TWXDatabaseHelper
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.data.userSettings.TWXPreferences
import com.allalin.articlelibrary.data.userSettings.TWXReaderSettings
import com.allalin.articlelibrary.databinding.ActivityBrowseBinding
import com.allalin.articlelibrary.kits.TWXActivityKit
import com.allalin.articlelibrary.kits.TWXCrashKit
import com.allalin.articlelibrary.kits.TWXDeviceKit
import com.allalin.articlelibrary.kits.core.TWXLogger
import com.allalin.articlelibrary.ui.TWXAlerter
import com.allalin.articlelibrary.ui.TWXNavigator
import com.allalin.articlelibrary.ui.TWXUrlNavigator
import com.allalin.articlelibrary.ui.activities.base.TWXBaseActivity
import com.allalin.articlelibrary.ui.activities.base.TWXBaseCollectionActivity
import com.allalin.articlelibrary.ui.collection.TWXCollectionView
import com.allalin.articlelibrary.ui.collection.base.adapter.TWXBaseCollectionAdapter
import com.allalin.articlelibrary.ui.menu.TWXMenuView
import com.allalin.articlelibrary.util.analytics.TWXAnalyticsService
import com.allalin.articlelibrary.util.analytics.TWXNewAnalyticsService
import com.allalin.articlelibrary.util.permissions.TWXPermissions
import com.allalin.pageslibrary.views.webview.TWXWebView
import java.util.Locale

/** Browse (List) Collection Activity */
class TWXBrowseCollectionActivity : TWXBaseCollectionActivity(), TWXWebView.CustomViewListener,
    TWXBaseCollectionAdapter.CollectionAdapterListener {

    companion object {
        /**
         * Key under which a result intent may carry a parcelable list of collections that the
         * launcher callback reads back.
         */
        private const val COLLECTION_LIST = "COLLECTION_LIST"
    }

    /** Binder that binds activity_browse */
    lateinit var activityBrowseBinding: ActivityBrowseBinding
    /**
     * Created in onCreate. Later methods dereference it with !!, so they rely on onCreate having
     * run first.
     */
    private var collectionView: TWXCollectionView? = null
    /**
     * Created only in reloadData, when the project uses the hamburger menu and a collection is
     * set. It stays null otherwise, yet onNewSize dereferences it for the "menu" component.
     */
    private var twxMenuView: TWXMenuView? = null
    /**
     * A non-null value means a custom full-screen view is being shown; onShowCustomView rejects a
     * second one while it is set.
     */
    private var mCustomView: View? = null
    private var mCustomViewContainer: RelativeLayout? = null
    /**
     * Kept so that onHideCustomView can tell the web content that its custom view was dismissed.
     */
    private var mCustomViewCallback: WebChromeClient.CustomViewCallback? = null
    /**
     * True between onShowCustomView and onHideCustomView.
     */
    private var fullScreenWebview: Boolean = false
    /**
     * Set by onStyleLoaded. Together with a null style, a false value makes reloadData only size
     * the collection view instead of configuring it.
     */
    private var isStyleLoaded = false
    /**
     * The web view that asked for the custom view. It is hidden while that view shows and made
     * visible again on hide.
     */
    private var mCustomWebview: WebView? = null
    /**
     * Records whether the action bar was visible when a custom view opened, so onHideCustomView
     * restores the navigation tools only in that case.
     */
    private var actionBarShowing: Boolean = false
    /**
     * When non-empty and different from the current collection id, the private reloadData opens
     * that collection and clears the value.
     */
    private var paidCollectionId: String? = null

    /**
     * Collections returned by launched activities. A returned list replaces it whole, while a
     * single returned collection is appended to it.
     */
    private var collectionListDownloaded: MutableList<TWXCollection> = mutableListOf()

    /**
     * Last item passed to onContentItemClicked. While non-null, each activity result reloads the
     * content items of every collection in collectionListDownloaded.
     */
    private var contentItemClicked: TWXContentItem? = null

    /**
     * Limits the notification permission prompt to one request per activity instance; the check is
     * in onStyleLoaded.
     */
    private var notificationPermissionLaunched: Boolean = false

    /**
     * The permission result is ignored; only the request itself matters here.
     */
    private val notificationPermissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { }

    /** Register ActivityResult to perform intent action */
    override val launcher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult())
        { result: ActivityResult ->

            val requestCode: Int? = result.data?.extras?.getInt("REQUEST_CODE")
            // Every lookup below reads from this intent's extras, and a missing intent or extra
            // simply yields null.
            val data: Intent? = result.data
            // From API 33 the typed getParcelableArrayList overload is used. Older releases fall
            // back to the deprecated untyped one.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                val arrayList: ArrayList<TWXCollection>? = data?.extras?.getParcelableArrayList(COLLECTION_LIST, TWXCollection::class.java)
                if(arrayList != null) collectionListDownloaded = arrayList
            } else {
                @Suppress("DEPRECATION")
                val arrayList: ArrayList<TWXCollection>? = data?.extras?.getParcelableArrayList(COLLECTION_LIST)
                if(arrayList != null) collectionListDownloaded = arrayList
            }

            // Clearing this flag on return from entitlements or the paywall lets
            // reloadRecyclerView reload again.
            if (requestCode == TWXActivityKit.kEntitlementsRequestCode || requestCode == TWXActivityKit.kPaywallRequestCode) {
                paywallActivityCalled = false
            }

            // Coming back from the navigation stack clears the URL navigator's back history.
            if (requestCode == TWXActivityKit.kNavigationStackCode) {
                TWXUrlNavigator.cleanHistoryBack()
            }

            // For example, if the result carries a list of two collections plus one single
            // collection, three reload tasks are queued. This path needs a loaded project because
            // of the !! below.
            if(contentItemClicked != null) {
                val collection: TWXCollection? = if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    data?.extras?.getParcelable("com.allalin.twixlreader.COLLECTION", TWXCollection::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    data?.extras?.getParcelable("com.allalin.twixlreader.COLLECTION")
                }
                // Appended to the shared list, so later results reload this collection again
                // unless a newly returned list replaces it.
                if(collection != null)  collectionListDownloaded.add(collection)
                for (collectionDownloaded in collectionListDownloaded)
                    reloadContentItemsFromCollection(
                        this.project!!, collectionDownloaded)
            }

            // Same version split as above, this time for a single returned content item, which is
            // refreshed in the collection view.
            val contentItem: TWXContentItem? = if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                data?.extras?.getParcelable("contentItem", TWXContentItem::class.java)
            } else {
                @Suppress("DEPRECATION")
                data?.extras?.getParcelable("contentItem")
            }
            if (contentItem != null) {
                reloadContentItem(contentItem)
            }

            // The scanner message ends this activity and passes the message on. Any other message
            // is handled, together with the intent and request code, in a database task.
            val message: Int = getResultMessage(data)
            if (message == TWXActivityKit.MESSAGE_GO_TO_SCANNER){
                TWXActivityKit.finishWithMessage(TWXActivityKit.MESSAGE_GO_TO_SCANNER, this)
            }else {
                TWXDatabaseHelper.executeTask(this,
                    LauncherRoomCallback(this, data, message, requestCode)
                )
            }
        }

    /** onCreate Activity */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Binding Activity
        activityBrowseBinding = ActivityBrowseBinding.inflate(layoutInflater)
        setContentView(activityBrowseBinding.root)
        // SwipeRefreshLayout
        activityBrowseBinding.swipeRefreshLayout.setOnRefreshListener {
            // Pull-to-refresh starts a full reload; the callback object receives the outcome.
            fullReload(false, OnCreateRefreshCallback(this))
        }

        // Drawer
        activityBrowseBinding.menuDrawerLayout.addDrawerListener(this)
        // The drawer's menu container gets an opaque white background.
        activityBrowseBinding.hamburgerContainer.setBackgroundColor(Color.WHITE)
        // CollectionView
        collectionView = TWXCollectionView("browse", this@TWXBrowseCollectionActivity,
            launcher, R.string.empty, R.string.error_view_nothing_here, R.string.retry_button,
            object : TWXCallback {
                // Retry action of the collection view's error state: a forced full reload with a
                // progress HUD.
                override fun callback() {
                    forceFullReloadWithHUD(launcher)
                }
            })
        collectionView!!.setBackgroundColor(Color.WHITE)
        // Overlay for custom full-screen views. It is added to the content frame after the
        // collection view, so it comes later in the frame's child order.
        mCustomViewContainer = RelativeLayout(this)
        activityBrowseBinding.contentFrame.addView(
            collectionView, RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
            )
        )
        activityBrowseBinding.contentFrame.addView(mCustomViewContainer)
        // While the offline-collection toggle is active the list stays hidden;
        // onDownloadOfflineComplete shows it again.
        if (super.isToggleOfflineCollection()) {
            collectionView!!.visibility = View.GONE
        }
    }

    /** onResume Activity */
    override fun onResume() {
        // The project is refreshed before the base resume runs and before tracking, which reads
        // project and collection.
        super.updateProject()
        super.onResume()
        // Tracking
        TWXAnalyticsService.getInstance(this@TWXBrowseCollectionActivity)!!
            .trackCollectionIdView(collection, project, "browse")
        // The same view is reported to both analytics services; the newer one also gets the
        // Firebase Analytics instance.
        TWXNewAnalyticsService.getInstance(this@TWXBrowseCollectionActivity)!!
            .trackCollectionIdView(
                collection, project, "browse",
                super.getFirebaseAnalytics()
            )
        // Reload data if seems needed
        if (TWXBaseActivity.isReloadData()) {
            // Reloads only when the shared flag is set, then clears it so that later resumes skip
            // the reload.
            reloadData(launcher, OnResumeReload())
            TWXBaseActivity.setReloadData(false)
        }
    }

    /**
     * After the base handling, the list is shown again on the UI thread, because views must be
     * changed there.
     */
    override fun onDownloadOfflineComplete(downloadId: String) {
        super.onDownloadOfflineComplete(downloadId)
        runOnUiThread { collectionView!!.visibility = View.VISIBLE }
    }

    /**
     * Once the style is known, a reload configures the collection view fully. The notification
     * prompt is then requested at most once, and never in reviewer mode or while the ad-id
     * permission is not set.
     */
    override fun onStyleLoaded() {
        isStyleLoaded = true
        reloadData(launcher) {

            if (!notificationPermissionLaunched)
                if (!TWXReaderSettings.isReviewerMode && TWXPermissions.isAdIdPermissionSet(this)) {
                    TWXPermissions.displayNotificationPermission(
                        notificationPermissionLauncher,
                        this
                    )
                    notificationPermissionLaunched = true
                }
        }
    }

    /**
     * Runs a database task that re-reads the project and collection by their current ids. The
     * current content item is re-read only when one is set. A forced full reload with HUD runs
     * after the task.
     */
    fun logoutDone() {
        TWXDatabaseHelper.executeTask(this, object : RoomCallback<Any?> {
            override fun executeQuery(database: TWXDatabase): Any? {
                this@TWXBrowseCollectionActivity.project =
                    database.projectsDao()!!.getProjectById(project?.id)
                this@TWXBrowseCollectionActivity.collection =
                    database.collectionsDao()!!.getById(collection?.id)
                if (this@TWXBrowseCollectionActivity.contentItem != null)
                    this@TWXBrowseCollectionActivity.contentItem =
                        database.itemDao()!!.getById(this@TWXBrowseCollectionActivity.contentItem?.id)
                return null
            }

            override fun onResult(result: Any?) {
                forceFullReloadWithHUD(launcher)
            }
        })
    }

    /** Save current CollectionView state */
    override fun onSaveInstanceState(outState: Bundle) {
        // Only the position is saved. If the collection view does not exist yet, nothing is
        // stored.
        super.onSaveInstanceState(outState)
        if (collectionView != null) {
            val currentPosition = collectionView!!.getCurrentItem()
            outState.putInt("currentPosition", currentPosition)
        }
    }

    /** Restore current CollectionView state */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // getInt returns 0 when the key is missing, so the list then goes back to its first item.
        val currentPosition = savedInstanceState.getInt("currentPosition")
        collectionView!!.setCurrentItem(currentPosition)
    }


    /** Create Toolbar */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        // Without a project the menu stays empty, but true is still returned so the menu is
        // displayed.
        if (project == null) return true
        // Hamburger projects get either a loading button or the menu button. Other projects get a
        // locked drawer, a loading or reload button, and a settings button only in the root
        // collection.
        if (project!!.useHamburgerMenu) {
            if (super.isLoadingBackground) installLoadingButton(menu)
            else installMenuButton(menu, project)
        } else {
            activityBrowseBinding.menuDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
            if (super.isLoadingBackground) installLoadingButton(menu)
            else if(!TWXPreferences.isTwixlPreviewPublication(this))installReloadButton(menu, project)
            if (collection != null && collection!!.isRoot) installSettingsButton(menu, project)
        }

        return true
    }

    /**
     * When the drawer starts closing, all toolbar items are enabled again. When it starts opening,
     * only the hamburger item stays enabled.
     */
    override fun onPreDrawerClosed() { menuItemEnableAllViewsAgain() }

    override fun onPreDrawerOpen() {
        super.showNavigationTools()
        menuItemEnableOnlyOne(TWXActivityKit.kHamburgerMenuId)
    }

    /**
     * Both adapters are redrawn so that the debug option shows in the list and in the menu at
     * once.
     */
    override fun toggleDebugOption() {
        super.toggleDebugOption()
        if (collectionView!!.adapter != null)
            collectionView!!.adapter!!.notifyDataSetChanged()

        if (twxMenuView != null)
            if (twxMenuView!!.adapter != null)
                twxMenuView!!.adapter!!.notifyDataSetChanged()
    }

    /** Action to perform whenever an item in the ToolBar is selected */
    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        // The drawer opens at END for left-to-right locales and at START otherwise. DrawerLayout
        // throws IllegalArgumentException when no drawer sits at that edge, and the error is only
        // logged.
        if (menuItem.itemId == TWXActivityKit.kHamburgerMenuId) {
            if (super.isDrawerOpen()) activityBrowseBinding.menuDrawerLayout.closeDrawers()
            else {
                try {
                    if (TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_LTR) {
                        activityBrowseBinding.menuDrawerLayout.openDrawer(Gravity.END)
                    } else {
                        activityBrowseBinding.menuDrawerLayout.openDrawer(Gravity.START)
                    }
                } catch (e: IllegalArgumentException) {
                    TWXLogger.error(e)
                }
            }
            return true
        }
        return super.onOptionsItemSelected(menuItem)
    }

    /**
     * The base reload runs first. The view work is then posted to the UI thread, and the given
     * callback runs last, after the views are configured.
     */
    override fun reloadData(
        launcher: ActivityResultLauncher<Intent>,
        onClickListener: () -> Unit
    ) {
        super.reloadData(launcher, onClickListener)
        runOnUiThread {
            if (project != null && project!!.useHamburgerMenu && collection != null) {
                // The menu view is rebuilt on every reload. Old children are removed first so that
                // menus do not stack.
                activityBrowseBinding.hamburgerContainer.removeAllViews()
                twxMenuView = TWXMenuView(
                    this, launcher, "browse", project!!,
                    twxWebviewListener
                )
                // The width is converted from dp to pixels: a hamburgerMenuWidth of 300 at density
                // 2.0 gives 600 px. It is applied to both the menu view and the drawer container.
                val layoutParams = RelativeLayout.LayoutParams(
                    (project!!.hamburgerMenuWidth * TWXDeviceKit.getDensity(this)).toInt(),
                    RelativeLayout.LayoutParams.MATCH_PARENT
                )

                activityBrowseBinding.hamburgerContainer.addView(twxMenuView, layoutParams)
                val params =
                    activityBrowseBinding.hamburgerContainer.layoutParams as DrawerLayout.LayoutParams
                params.width =
                    (project!!.hamburgerMenuWidth * TWXDeviceKit.getDensity(this)).toInt()

                twxMenuView!!.configureMenuView(
                    this, project!!, this
                )
            }

            // Before any style exists, the list is only sized with 0. Afterwards it is configured
            // with project, collection, style and the full-reload flag.
            if (!isStyleLoaded && style == null) {
                collectionView!!.onSizeResize(0, true)
            } else {
                // Pull-to-refresh is disabled for horizontally scrolling styles; the match ignores
                // case.
                if (style != null && style?.scrollDirection != null) {
                    activityBrowseBinding.swipeRefreshLayout.isEnabled =
                        !style!!.scrollDirection.equals("horizontal", true)
                }
                collectionView!!.configureWithCollection(
                    this, project,
                    collection, style,
                    this, twxWebviewListener,
                    isFullReloadNeeded
                )
            }
            // The refresh spinner stops on every reload, whether or not a pull started it.
            activityBrowseBinding.swipeRefreshLayout.isRefreshing = false
            onClickListener()
        }
    }

    /**
     * After the base class updates its copy, the matching cell in the collection view is redrawn.
     */
    override fun reloadContentItem(contentItem: TWXContentItem?) {
        super.reloadContentItem(contentItem)
        collectionView!!.updateContentItemInCollection(
            this, project, contentItem, style,
            this, twxWebviewListener
        )
    }

    /**
     * The drawer is closed before the base class runs the action.
     */
    fun launchAction(type: String?) {
        activityBrowseBinding.menuDrawerLayout.closeDrawers()
        super.actionLauncher(type)
    }

    /**
     * A null item shows an error, and the rest is then skipped by the checks below. Only
     * highlightable items act. Non-weblink items open unless their id matches the current item,
     * ignoring case. Weblinks are parsed as URIs.
     */
    override fun onContentItemClicked(contentItem: TWXContentItem?) {
        this.contentItemClicked = contentItem
        if(contentItem == null)
            TWXAlerter.showError("Content item is null", this)
        try {
            if(contentItem != null && contentItem.isHighlightable) {
                reloadContentItem(contentItem)
                if(super.isDrawerOpen()) activityBrowseBinding.menuDrawerLayout.closeDrawers()
                if (contentItem.contentType != "weblink") {
                    if (this.contentItem == null || !this.contentItem?.id.equals(contentItem.id, true)) {
                        TWXNavigator.navigateToContentItem(contentItem, collection, project!!, 0, this, launcher)
                    }
                } else {
                    try { // Handle the weblink URL
                        val uri = Uri.parse(contentItem.contentData)
                        if (uri.scheme != null && uri.host != null &&
                            uri.scheme.equals("tp-collection", true) &&
                            uri.host.equals("hamburger-menu", true)) {
                            val drawerLayout = activityBrowseBinding.menuDrawerLayout
                            if (drawerLayout.isDrawerOpen(activityBrowseBinding.hamburgerContainer)) {
                                drawerLayout.closeDrawer(activityBrowseBinding.hamburgerContainer)
                            } else {
                                drawerLayout.openDrawer(activityBrowseBinding.hamburgerContainer)
                            }
                        } else if (uri.scheme != null &&  uri.scheme.equals("tp-restore-purchases", true)) {
                            // Restore-purchases links run through the URL navigator, which can ask
                            // for a forced full reload.
                            TWXUrlNavigator.onLoadUrlTpRestorePurchase(uri,
                                this, project, null, object : TWXUrlNavigator.FullReloadCallback {
                                    override fun onFullReload() {
                                        forceFullReloadWithHUD()
                                    }
                                })
                        } else {
                            // In the root collection a tp-navigate-up link does nothing, because
                            // this activity returns at once.
                            if (collection != null && collection!!.isRoot) {
                                if (uri.scheme.equals("tp-navigate-up", true))
                                    return
                            }
                            // Any other URI goes to the URL navigator. The view is tracked on both
                            // services, with 0 and 1 as the numeric argument respectively.
                            TWXUrlNavigator(uri.toString(), this, launcher, project!!, collection,contentItem).start()
                            TWXAnalyticsService.getInstance(this)!!
                                .trackContentItemIdView(project!!, collection, contentItem, 0)
                            TWXNewAnalyticsService.getInstance(this)!!.trackContentItemIdView(
                                project!!, collection, contentItem, 1, "",
                                super.getFirebaseAnalytics()
                            )
                        }
                    } catch (exception: Exception) {
                        // An exception carrying the test-crash message starts a deliberate crash.
                        // Any other exception is logged and shown to the user.
                        if (exception.message != null && exception.message == "This is a test crash") TWXCrashKit.generateCrash() else {
                            TWXLogger.error(exception)
                            TWXAlerter.showError(exception.toString(), this)
                        }
                    }
                }
            }
        } catch (e : Exception){
            // Errors from outside the weblink block are only logged, except the test-crash
            // message.
            if (e.message == "This is a test crash") TWXCrashKit.generateCrash() else TWXLogger.error(e)
        }
    }

    /**
     * The item is refreshed, then the offline option runs. When its callback reports true, the
     * long press is handled like a normal tap.
     */
    override fun onContentItemLongClicked(contentItem: TWXContentItem?) {
        if(contentItem == null) TWXAlerter.showError("Content item is null", this)
        else {
            reloadContentItem(contentItem)
            super.toggleLongPressOfflineCollectionOption(contentItem,
                object : TWXCallbackWithResult<Boolean?> {
                    override fun callback(result: Boolean?) {
                        if (result != null && result)
                            onContentItemClicked(contentItem)
                    }
                })
        }
    }

    /**
     * Same flow as a long press, but starting from the item's download icon.
     */
    override fun onContentItemDownloadIconClicked(contentItem: TWXContentItem?) {
        if(contentItem == null) TWXAlerter.showError("Content item is null", this)
        else {
            reloadContentItem(contentItem)
            super.toggleDownloadIconClickedOfflineCollectionOption(contentItem,
                object : TWXCallbackWithResult<Boolean?> {
                    override fun callback(result: Boolean?) {
                        if (result != null && result)
                            onContentItemClicked(contentItem)
                    }
                })
        }
    }

    /**
     * Resize reports are routed by the component name: "browse" goes to the list and "menu" goes
     * to the hamburger menu.
     */
    override fun onNewSize(size: Int, isJSLoaded: Boolean, component: String?) {
        if (component == "browse") { collectionView!!.onSizeResize(size, isJSLoaded) }
        else if (component == "menu"){ twxMenuView!!.onSizeResize(size, isJSLoaded) }
    }

    override fun onDetailPageHideTOC() { }

    override fun onDetailPageToggleTOC() { }

    /**
     * Reloads are held back while the download fragment is displayed or the paywall is open.
     */
    override fun reloadRecyclerView() {
        if(!isDownloadFragmentDisplayed && !paywallActivityCalled){
            reloadData(launcher, ReloadRecyclerViewAction())
        }
    }

    /**
     * The exception's message is shown through the base class's error display.
     */
    override fun onDatabaseError(e: Exception?) {
        displayError(e!!.message)
    }

    /** Call when a new View Is displayed */
    override fun onShowCustomView(view: View?, callback: WebChromeClient.CustomViewCallback?, webview: WebView?) {
        // Only one custom view at a time: a second request is dismissed at once through its own
        // callback, before the state saved for the first one is touched.
        if (mCustomView != null) {
            callback!!.onCustomViewHidden()
            return
        }
        // Orientation is unlocked for the full-screen view, and the status bar is hidden through
        // the insets controller on API 30+ or with the fullscreen window flag before that.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.hide(WindowInsets.Type.statusBars())
        } else {
            @Suppress("DEPRECATION")
            window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
        }
        // Navigation tools are hidden only when the action bar was showing, and that fact is saved
        // for onHideCustomView.
        if (supportActionBar != null) {
            if (supportActionBar!!.isShowing) {
                actionBarShowing = true
                TWXActivityKit.hideNavigationTools(this)
            } else {
                actionBarShowing = false
            }
        } else {
            actionBarShowing = false
        }
        mCustomWebview = webview
        mCustomView = view
        // The source web view is hidden and the custom view fills the overlay container.
        webview!!.visibility = View.GONE
        val localLayoutParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.MATCH_PARENT
        )
        mCustomViewContainer!!.addView(view, localLayoutParams)
        mCustomViewCallback = callback
        fullScreenWebview = true
    }

    /** Call when previous view is hidden */
    override fun onHideCustomView(webView: WebView?) {
        // The status bar and navigation tools are restored even when no custom view is present.
        // Only the view cleanup below is skipped in that case.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.show(WindowInsets.Type.statusBars())
        } else {
            @Suppress("DEPRECATION")
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }
        if (actionBarShowing) {
            TWXActivityKit.showNavigationTools(this)
        }
        if (mCustomView == null) return
        mCustomWebview!!.visibility = View.VISIBLE
        mCustomView!!.visibility = View.GONE
        mCustomViewContainer!!.removeView(mCustomView)
        // The web content is notified only after the view is removed and the source web view is
        // visible again.
        mCustomViewCallback!!.onCustomViewHidden()
        mCustomView = null
        fullScreenWebview = false
    }

    /** Reload current View*/
    private fun reloadData() {
        // For example, with paidCollectionId "B" while collection "A" is shown, the reload
        // callback opens B, refreshes the current item and clears the id. A null or empty id does
        // nothing.
        reloadData(launcher) {
            if(paidCollectionId == null || paidCollectionId!!.isEmpty() ){}
            else {
                if (collection?.id != paidCollectionId) {
                    goToCollection(paidCollectionId!!)
                    reloadContentItem(contentItem)
                    paidCollectionId = null
                }
            }
        }
    }

    /** Go to a collection and finish this activity
     * @param collectionId  id of the collection to open */
    private fun goToCollection(collectionId: String) {
        // This activity finishes only through the base class's callback, once the target
        // collection has been opened.
        super.goToCollection(collectionId,this) {
            this@TWXBrowseCollectionActivity.finish()
        }
    }

    /** Full Reload with HUD data */
    fun forceFullReloadWithHUD() {
        // Overload without parameters that uses this activity's own launcher.
        forceFullReloadWithHUD(launcher)
    }

    /**
     * The reload runs as a database task for one collection, with this activity passed to the
     * callback.
     */
    private fun reloadContentItemsFromCollection(project: TWXProject, collection: TWXCollection) {
        TWXDatabaseHelper.executeTask(this,
            ReloadContentItemsCallback(project, collection, this@TWXBrowseCollectionActivity))
    }
}
