/*
 * Runs a search screen for one project: a search field above a result list, with an optional side
 * drawer menu. onCreate reads the project from the intent and builds the views. It then loads the
 * search collection style and the cell style from the Room database. Only when both exist does it
 * colour the screen and run the first search; otherwise the activity finishes with an error. Each
 * text change goes through search(), which hands non-blank queries to the debouncing
 * shouldExecuteQuery() on a main-thread handler. The canSearch flag, set by search(), decides in
 * onNewSize whether result counts are shown or forced to zero.
 */
package com.allalin.articlelibrary.ui.activities.collection.search

import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.RelativeLayout
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.drawerlayout.widget.DrawerLayout
import com.allalin.articlelibrary.data.callbacks.TWXCallback
import com.allalin.articlelibrary.data.download.TWXDownloadManager
import com.allalin.articlelibrary.data.room.RoomCallback
import com.allalin.articlelibrary.data.room.TWXDatabase
import com.allalin.articlelibrary.data.room.TWXDatabaseHelper
import com.allalin.articlelibrary.data.room.interfaces.TWXIStyle
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.data.userSettings.TWXPreferences
import com.allalin.articlelibrary.databinding.ActivityBrowseBinding
import com.allalin.articlelibrary.kits.TWXActivityKit
import com.allalin.articlelibrary.kits.TWXColorKit
import com.allalin.articlelibrary.kits.TWXDeviceKit
import com.allalin.articlelibrary.kits.TWXHttpKit
import com.allalin.articlelibrary.ui.TWXAlerter
import com.allalin.articlelibrary.ui.TWXNavigator
import com.allalin.articlelibrary.ui.activities.base.TWXBaseCollectionActivity
import com.allalin.articlelibrary.ui.base.TWXSearchView
import com.allalin.articlelibrary.ui.collection.TWXCollectionView
import com.allalin.articlelibrary.ui.collection.base.adapter.TWXBaseCollectionAdapter
import com.allalin.articlelibrary.ui.menu.TWXMenuView
import com.allalin.articlelibrary.util.analytics.TWXNewAnalyticsService
import com.allalin.pageslibrary.views.webview.TWXWebView
import com.allalin.pdflibrary.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Acts as the listener for both the result list (clicks and size changes tagged "search") and the
 * drawer menu (size changes tagged "menu"), and as the custom-view listener for web content.
 */
class TWXSearchActivity:
    TWXBaseCollectionActivity(),
    TWXBaseCollectionAdapter.CollectionAdapterListener,
    TWXWebView.CustomViewListener {

    /**
     * Public and lateinit, so it must not be touched before onCreate has inflated it.
     */
    lateinit var activityBrowseBinding: ActivityBrowseBinding
    /**
     * Bound to the main looper, so the 500 ms debounce checks, the delayed error-view clear and
     * the database-download callback all run on the UI thread, in posting order.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Item style for result cells, loaded once in onCreate; together with style it must be
     * non-null before the first search runs.
     */
    private var cellStyle: TWXIStyle? = null
    private lateinit var searchView: TWXSearchView
    private var twxMenuView: TWXMenuView? = null
    /**
     * Latest non-blank query accepted by search(); shouldExecuteQuery reads it on every check, so
     * later keystrokes overwrite it while a check is pending.
     */
    private var searchQuery: String? = null
    /**
     * Query seen at the previous debounce check; reset to null after a search runs, so the next
     * query always waits at least one 500 ms cycle.
     */
    private var previousSearch: String? = null
    private var isLoopCall: Boolean = false
    /**
     * Cleared when the query becomes blank, so late size reports from an earlier search show an
     * empty list rather than stale results.
     */
    private var canSearch: Boolean = true
    lateinit var collectionView: TWXCollectionView
    /**
     * Registered in a property initializer, so registration happens during construction, before
     * the activity is started, as the result API requires; any result it returns is ignored.
     */
    override var launcher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // From API 33 (TIRAMISU) on, the typed overload is used; older devices fall back to the
        // untyped, deprecated getParcelableExtra.
        project = if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra("project", TWXProject::class.java)
        } else {
            intent.getParcelableExtra("project")
        }

        activityBrowseBinding = ActivityBrowseBinding.inflate(layoutInflater)
        setContentView(activityBrowseBinding.root)

        activityBrowseBinding.swipeRefreshLayout.setOnRefreshListener {
            reloadData(launcher) {}
        }

        // Must run after setContentView, since it configures the inflated layout using the project
        // read above.
        configureWithProject(project, true, getString(R.string.action_search))

        val layout = RelativeLayout(this)
        searchView = TWXSearchView(this)
        searchView.setOnTextChangedListener(object : TWXSearchView.OnTextChangedListener {
            override fun onTextChanged(searchView: TWXSearchView?, s: CharSequence?) {
                search(s.toString())
            }
        })
        searchView.setBackgroundColor(Color.GRAY)
        searchView.setForegroundColor(Color.WHITE)
        val searchViewLayoutParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        )
        // The id has to be set before the rule below is added, because the results list is placed
        // with RelativeLayout.BELOW using this same id.
        searchView.id = com.allalin.articlelibrary.R.id.my_search_view
        layout.addView(searchView, searchViewLayoutParams)

        // The tag "search" given here is the tag matched in onNewSize; the reload button's
        // callback re-runs the search with an empty query.
        collectionView = TWXCollectionView("search", this, launcher,
            com.allalin.articlelibrary.R.string.empty, com.allalin.articlelibrary.R.string.empty,
            com.allalin.articlelibrary.R.string.reload_button, object : TWXCallback {
                override fun callback() {
                    search("")
                }
            })
        val contentCollectionViewLayoutParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.MATCH_PARENT
        )
        contentCollectionViewLayoutParams.addRule(RelativeLayout.BELOW, com.allalin.articlelibrary.R.id.my_search_view)
        layout.addView(collectionView, contentCollectionViewLayoutParams)

        val frameLayoutParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.MATCH_PARENT
        )
        activityBrowseBinding.contentFrame.addView(layout, frameLayoutParams)

        activityBrowseBinding.menuDrawerLayout.addDrawerListener(this)

        reloadData(launcher) {}

        // Both styles are read on the database task and only used in onResult, so the first search
        // waits for them; until then, text changes can still reach search() with style and
        // cellStyle unset.
        TWXDatabaseHelper.executeTask(this, object : RoomCallback<Any?> {
            override fun executeQuery(database: TWXDatabase): Any? {
                style = database.collectionStyleDao()
                    .getFromCollectionStyleId(project?.id, project?.searchCollectionStyleId)
                cellStyle = database.itemStyleDao()
                    .getById(project?.id, project?.searchCellStyleId)
                return null
            }

            override fun onResult(result: Any?) {
                if (style != null && cellStyle != null) {
                    val backgroundColor: Int =
                        TWXColorKit.parseColor(style!!.backgroundColor)
                    activityBrowseBinding.contentFrame.setBackgroundColor(backgroundColor)
                    collectionView.setUpEmptyView(project, style)
                    collectionView.configureWithError(
                        com.allalin.articlelibrary.R.string.empty,
                        com.allalin.articlelibrary.R.string.empty,
                        com.allalin.articlelibrary.R.string.empty
                    )
                    // Both branches set a black foreground; only the field background differs,
                    // light grey on light screens and white on dark ones.
                    if (TWXColorKit.colorIsLight(backgroundColor)) {
                        searchView.setForegroundColor(Color.BLACK)
                        searchView.setBackgroundColor(Color.LTGRAY)
                    } else {
                        searchView.setForegroundColor(Color.BLACK)
                        searchView.setBackgroundColor(Color.WHITE)
                    }
                    // An optional "searchQuery" extra seeds the field; with no extra, or an empty
                    // one, the keyboard is shown instead and search("") leaves the list at zero
                    // items.
                    var startQuery: String? = intent.getStringExtra("searchQuery")
                    if (startQuery == null) {
                        startQuery = ""
                    }
                    if (startQuery == "") {
                        TWXActivityKit.showKeyboard(this@TWXSearchActivity)
                    } else {
                        searchView.setEditText(startQuery)
                    }
                    search(startQuery)
                } else {
                    TWXActivityKit.finishWithError("No search style defined!", this@TWXSearchActivity)
                }
            }
        })

        // This listener replaces the one set near the top of onCreate, so a pull triggers
        // fullReload and stops the spinner in its callback.
        activityBrowseBinding.swipeRefreshLayout.setOnRefreshListener {
            fullReload(false, object : TWXCallback {
                override fun callback() {
                    activityBrowseBinding.swipeRefreshLayout.setRefreshing(false)
                }
            })
        }
    }

    /**
     * Always runs on the UI thread, so callers from database or download threads are safe to call
     * it. Offline, when the project also has no local search database, it shows the no-network
     * error with zero items and stops.
     */
    private fun search(searchQuery: String) {
        runOnUiThread {
            if (!TWXHttpKit.isReachable(this) && !TWXDatabaseHelper.canSearch(this, project!!)) {
                collectionView.configureWithError(com.allalin.articlelibrary.R.string.error_no_network_connection,
                    com.allalin.articlelibrary.R.string.empty, com.allalin.articlelibrary.R.string.empty)
                collectionView.onSizeResize(0, true)
                return@runOnUiThread
            }
            // clear the error view shortly when the query is too short
            if (TextUtils.isEmpty(searchQuery) || searchQuery.trim { it <= ' ' }.length < 2) {
                handler.postDelayed({
                    collectionView.configureWithError(
                        com.allalin.articlelibrary.R.string.empty,
                        com.allalin.articlelibrary.R.string.empty,
                        com.allalin.articlelibrary.R.string.empty
                    )
                }, 500)
            }
            if (searchQuery.trim { it <= ' ' }.isNotEmpty()) {
                canSearch = true
                this.searchQuery = searchQuery
                // While a debounce check is pending, only searchQuery is updated; the pending
                // check picks up the new value when it fires.
                if (!isLoopCall) {
                    shouldExecuteQuery()
                }
            } else {
                canSearch = false
                collectionView.onSizeResize(0, true)
            }
        }
    }

    /**
     * Debounces typing: the first call stores the query in previousSearch and re-checks 500 ms
     * later; the search only runs when the query is still unchanged at that check. isLoopCall
     * stays true while a check is pending, so search() does not start a second polling chain for
     * each keystroke. A search database not yet on the device is fetched first; isLoopCall stays
     * true during the fetch, and the check runs again once it is stored.
     */
    private fun shouldExecuteQuery() {
        isLoopCall = true
        // A download is only started once the query is stable. If the job reports stored, the
        // check re-runs at once; any other result ends the loop, and the next keystroke starts a
        // new chain.
        if (previousSearch == searchQuery && !TWXDatabaseHelper.canSearch(this, project!!)) {
            TWXDownloadManager.getJobManager(this)!!.addSearchDatabaseJob(project!!.id) { stored ->
                handler.post { if (stored == true) shouldExecuteQuery() else isLoopCall = false }
            }
            return
        }
        // Example: typing "ab" at 0 ms stores "ab" and checks again at 500 ms. If "abc" arrives at
        // 300 ms, the 500 ms check sees a change, stores "abc", and the search runs at the
        // unchanged check at 1000 ms.
        if (previousSearch == searchQuery) {
            // Only queries longer than three trimmed characters are tracked: "abcd" is reported,
            // "abc" is searched but not reported.
            if (searchQuery!!.trim { it <= ' ' }.length > 3) {
                TWXNewAnalyticsService.getInstance(this)!!.trackSearch(project!!, searchQuery!!)
            }
            collectionView.search(
                this@TWXSearchActivity,
                style,
                project,
                cellStyle,
                searchQuery,
                this@TWXSearchActivity,
                twxWebviewListener,
                object : TWXCallback {
                    override fun callback() {
                        // The search completion may arrive off the main thread, so the refresh
                        // indicator is stopped from a Main-dispatcher coroutine.
                        CoroutineScope(Dispatchers.Main).launch {
                            activityBrowseBinding.swipeRefreshLayout.setRefreshing(false)
                        }
                    }
                }
            )
            // Resetting both fields right after starting the search lets the next keystroke begin
            // a fresh debounce chain; the search itself may still be running.
            isLoopCall = false
            previousSearch = null
        } else {
            previousSearch = searchQuery
            handler.postDelayed({ shouldExecuteQuery() }, 500)
        }
    }

    override fun onStyleLoaded() {}

    /**
     * Rebuilds the drawer menu and the refresh state each time the screen comes back, not only on
     * first creation.
     */
    public override fun onResume() {
        super.onResume()
        reloadData(launcher) {}
    }

    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        // The home case starts back handling and then still falls through to the superclass,
        // unlike the menu case, which consumes the event.
        if (menuItem.itemId == android.R.id.home) {
            onBackDispatched()
        } else if (menuItem.itemId == TWXActivityKit.kHamburgerMenuId) {
            toggleMenu()
            return true
        }
        return super.onOptionsItemSelected(menuItem)
    }

    /**
     * The drawer is closed first so navigation does not start behind an open menu. The item's
     * collection is looked up on the database task; a missing collectionId gives a null
     * collection, while a null item leads to no navigation.
     */
    override fun onContentItemClicked(item: TWXContentItem?) {
        if (isDrawerOpen) {
            activityBrowseBinding.menuDrawerLayout.closeDrawers()
        }
        TWXDatabaseHelper.executeTask(this, object : RoomCallback<Any?> {
            override fun executeQuery(database: TWXDatabase): Any? {
                return item?.collectionId?.let { database.collectionsDao()!!.getById(it) }
            }

            override fun onResult(result: Any?) {
                if (item != null) TWXNavigator.navigateToContentItem(item, result as? TWXCollection, project!!, 0, this@TWXSearchActivity, launcher)
            }
        })
    }

    override fun onContentItemLongClicked(item: TWXContentItem?) {}

    override fun onContentItemDownloadIconClicked(item: TWXContentItem?) {}

    override fun onDetailPageToggleTOC() {}

    override fun onDetailPageHideTOC() {}

    /**
     * Size reports from the results list and from the drawer menu are told apart by tag; any other
     * tag is ignored.
     */
    override fun onNewSize(count: Int, listLoaded: Boolean, tag: String?) {
        if (tag == "search") {
            if (canSearch) {
                collectionView.onSizeResize(count, listLoaded)
            } else {
                collectionView.onSizeResize(0, listLoaded)
            }
        } else if (tag == "menu") {
            twxMenuView!!.onSizeResize(count, listLoaded)
        }
    }

    override fun reloadRecyclerView() {
        reloadData(launcher) {}
    }

    override fun onDatabaseError(e: Exception?) {
        TWXAlerter.showError(e!!.localizedMessage, this)
    }

    /**
     * Without a hamburger menu, the drawer is locked closed so it cannot be swiped open. A loading
     * button takes priority over the reload or menu button while background loading runs.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)

        if (project != null && project!!.useHamburgerMenu) {
            if (this.isLoadingBackground) {
                installLoadingButton(menu)
            } else {
                installMenuButton(menu, project)
            }
        } else {
            activityBrowseBinding.menuDrawerLayout
                .setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)

            if (this.isLoadingBackground) {
                installLoadingButton(menu)
            } else if (!TWXPreferences.isTwixlPreviewPublication(this)) {
                installReloadButton(menu, project)
            }
        }
        return true
    }

    /**
     * The superclass reload runs first; the drawer menu is then rebuilt from scratch on every
     * call, replacing any earlier menu view.
     */
    override fun reloadData(launcher: ActivityResultLauncher<Intent>, onClickListener: () -> Unit) {
        super.reloadData(launcher, onClickListener)

        val shouldUseMenu = project != null && project!!.useHamburgerMenu

        if (shouldUseMenu) {
            activityBrowseBinding.hamburgerContainer.removeAllViews()
            twxMenuView = TWXMenuView(
                this,
                launcher,
                "browse",
                project!!,
                twxWebviewListener
            )
            // Drawer width is the project's width in density-independent units scaled to pixels,
            // e.g. 300 at density 2.0 gives 600 px; the container width is set to the same value.
            val menuWidth = (project!!.hamburgerMenuWidth * TWXDeviceKit.getDensity(this)).toInt()
            val menuLayoutParams = RelativeLayout.LayoutParams(
                menuWidth,
                RelativeLayout.LayoutParams.MATCH_PARENT
            )
            activityBrowseBinding.hamburgerContainer.addView(twxMenuView, menuLayoutParams)
            val containerLayoutParams = activityBrowseBinding.hamburgerContainer.getLayoutParams() as DrawerLayout.LayoutParams
            containerLayoutParams.width = (project!!.hamburgerMenuWidth * TWXDeviceKit.getDensity(
                this
            )).toInt()
            twxMenuView!!.configureMenuView(this, project!!, this)
        }

        if (style != null && style!!.scrollDirection != null) {
            // disable the pull to refresh for horizontal scroll
            activityBrowseBinding.swipeRefreshLayout.isEnabled =
                !style!!.scrollDirection.equals("horizontal", ignoreCase = true)
        }

        // The refresh spinner is always stopped at the end, whether or not a menu was built.
        activityBrowseBinding.swipeRefreshLayout.setRefreshing(false)
    }

    /**
     * The menu is closed before the superclass runs the action, so the drawer is not left open
     * over what the action shows.
     */
    fun launchAction(type: String) {
        closeMenu()
        super.actionLauncher(type)
    }

    /**
     * Does nothing until reloadData has built a menu view. The menu is re-attached and sized, and
     * the drawer opens from the end edge on a posted runnable, after the container has taken the
     * new child.
     */
    private fun openMenu() {
        if (twxMenuView != null) {
            activityBrowseBinding.hamburgerContainer.removeAllViews()
            val menuLayoutParams = activityBrowseBinding.hamburgerContainer.getLayoutParams() as DrawerLayout.LayoutParams
            menuLayoutParams.width = (project!!.hamburgerMenuWidth * TWXDeviceKit.getDensity(
                this
            )).toInt()
            activityBrowseBinding.hamburgerContainer.addView(twxMenuView)
            activityBrowseBinding.hamburgerContainer.post(Runnable {
                activityBrowseBinding.menuDrawerLayout.openDrawer(Gravity.END)
            })
        }
    }

    private fun closeMenu() {
        activityBrowseBinding.menuDrawerLayout.closeDrawers()
    }

    /**
     * Closes the drawer only when it is visible and already holds the menu view. If it is visible
     * with other content, the menu is swapped in and onPreDrawerOpen is called; if it is hidden,
     * the menu simply opens.
     */
    private fun toggleMenu() {
        if (activityBrowseBinding.menuDrawerLayout.isDrawerVisible(activityBrowseBinding.hamburgerContainer)) {
            if (activityBrowseBinding.hamburgerContainer.getChildAt(0) === twxMenuView) {
                closeMenu()
            } else {
                openMenu()
                onPreDrawerOpen()
            }
        } else {
            openMenu()
        }
    }

    /**
     * Both custom-view callbacks are empty, so full-screen views requested by web content are
     * neither shown nor hidden here.
     */
    override fun onShowCustomView(
        view: View?,
        callback: WebChromeClient.CustomViewCallback?,
        webView: WebView?
    ) {
    }

    override fun onHideCustomView(webView: WebView?) {
    }
}
