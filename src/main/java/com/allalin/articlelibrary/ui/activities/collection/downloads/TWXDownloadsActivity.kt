/*
 * Shows a project's downloaded collections in a TWXCollectionView, with an optional hamburger
 * drawer menu. onCreate reads the project from the intent, builds the layout and collection view,
 * then calls reloadData and displayDownloadedCollections. displayDownloadedCollections loads the
 * collection and cell styles through a database task and configures the view with them. reloadData
 * runs again on every resume and recycler reload, and each run rebuilds the hamburger menu. The
 * style and cellStyle fields filled by that query are reused whenever a long-press or
 * download-icon action asks for the list to be redrawn.
 */
package com.allalin.articlelibrary.ui.activities.collection.downloads

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.RelativeLayout
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import com.allalin.articlelibrary.data.callbacks.TWXCallbackWithResult
import com.allalin.articlelibrary.data.room.RoomCallback
import com.allalin.articlelibrary.data.room.TWXDatabase
import com.allalin.articlelibrary.data.room.TWXDatabaseHelper
import com.allalin.articlelibrary.data.room.interfaces.TWXIStyle
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.data.userSettings.TWXPreferences
import com.allalin.articlelibrary.databinding.ActivityBrowseBinding
import com.allalin.articlelibrary.kits.TWXActivityKit
import com.allalin.articlelibrary.kits.TWXColorKit
import com.allalin.articlelibrary.kits.TWXDeviceKit
import com.allalin.articlelibrary.ui.TWXAlerter
import com.allalin.articlelibrary.ui.activities.base.TWXBaseCollectionActivity
import com.allalin.articlelibrary.ui.collection.TWXCollectionView
import com.allalin.articlelibrary.ui.collection.base.adapter.TWXBaseCollectionAdapter
import com.allalin.articlelibrary.ui.menu.TWXMenuView
import com.allalin.pageslibrary.views.webview.TWXWebView
import com.allalin.pdflibrary.R

class TWXDownloadsActivity : TWXBaseCollectionActivity(), TWXBaseCollectionAdapter.CollectionAdapterListener, TWXWebView.CustomViewListener {
    lateinit var activityBrowseBinding: ActivityBrowseBinding
    private var twxMenuView: TWXMenuView? = null
    private var collectionView: TWXCollectionView? = null
    private var cellStyle: TWXIStyle? = null
    /**
     * The result callback is empty, so results from activities started through this launcher are
     * dropped; the same launcher goes to the collection view, the menu view and reloadData.
     */
    override val launcher: ActivityResultLauncher<Intent> = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The typed getParcelableExtra exists from API 33 (TIRAMISU), and older devices use the
        // untyped form; project stays null if the extra is absent.
        project = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra("project", TWXProject::class.java)
        } else {
            intent.getParcelableExtra<TWXProject>("project")
        }
        activityBrowseBinding = ActivityBrowseBinding.inflate(layoutInflater)
        setContentView(activityBrowseBinding.root)
        // Pull-to-refresh runs a full reload; reloadData and displayDownloadedCollections both
        // clear the spinner again.
        activityBrowseBinding.swipeRefreshLayout.setOnRefreshListener {
            fullReload(false, OnCreateReloadCallback(this))
        }
        val params = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.MATCH_PARENT)
        configureWithProject(project, true, getString(R.string.action_downloads))
        collectionView = TWXCollectionView("downloads", this, launcher, com.allalin.articlelibrary.R.string.empty, com.allalin.articlelibrary.R.string.empty, com.allalin.articlelibrary.R.string.reload_button, null)
        activityBrowseBinding.contentFrame.addView(collectionView, params)
        activityBrowseBinding.menuDrawerLayout.addDrawerListener(this)
        // The loading indicator shown next stays up until displayDownloadedCollections configures
        // the view in its database result.
        reloadData(launcher, OnCreateReloadAction)
        collectionView!!.showLoading()
        displayDownloadedCollections(activityBrowseBinding.contentFrame)
    }

    override fun onResume() {
        super.onResume()
        // onResume also follows onCreate, so on first launch reloadData runs twice and the
        // hamburger menu is built twice.
        reloadData(launcher, OnResumeReloadAction)
    }

    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        when {
            // This branch does not return true, so after onBackDispatched the item still reaches
            // super.onOptionsItemSelected.
            menuItem.itemId == android.R.id.home -> {
                onBackDispatched()
            }
            menuItem.itemId == TWXActivityKit.kHamburgerMenuId -> {
                toggleMenu()
                return true
            }
        }
        return super.onOptionsItemSelected(menuItem)
    }

    override fun onContentItemClicked(item: TWXContentItem?) {
        // Any open drawer is closed before the clicked item is recorded and handled by the
        // database task.
        if (isDrawerOpen()) activityBrowseBinding.menuDrawerLayout.closeDrawers()
        setClickedContentItem(item)
        TWXDatabaseHelper.executeTask(this, ContentItemClickedCallback(item, this))
    }

    override fun onContentItemLongClicked(item: TWXContentItem?) {
        if (item == null) {
            TWXAlerter.showError("Content item is null", this)
        } else {
            setClickedContentItem(item)
            super.toggleLongPressOfflineCollectionOption(item, object : TWXCallbackWithResult<Boolean?> {
                override fun callback(result: Boolean?) {
                    // The list is rebuilt only when the result is exactly false; true or null
                    // leave the current list as it is.
                    if (result != null && !result) collectionView!!.configureWithDownloadedCollections(this@TWXDownloadsActivity, project!!, style, cellStyle, this@TWXDownloadsActivity, twxWebviewListener)
                }
            })
        }
    }

    override fun onContentItemDownloadIconClicked(item: TWXContentItem?) {
        if (item == null) {
            TWXAlerter.showError("Content item is null", this)
        } else {
            setClickedContentItem(item)
            super.toggleDownloadIconClickedOfflineCollectionOption(item, object : TWXCallbackWithResult<Boolean?> {
                override fun callback(result: Boolean?) {
                    // As with long-press, only a false result redraws the downloaded collections
                    // with the stored styles.
                    if (result != null && !result) collectionView!!.configureWithDownloadedCollections(this@TWXDownloadsActivity, project!!, style, cellStyle, this@TWXDownloadsActivity, twxWebviewListener)
                }
            })
        }
    }

    override fun onNewSize(count: Int, listLoaded: Boolean, tag: String?) {
        // Only size changes tagged "menu" are handled and forwarded to the hamburger menu; other
        // tags are ignored.
        if (tag == "menu") {
            twxMenuView!!.onSizeResize(count, listLoaded)
        }
    }

    override fun reloadRecyclerView() {
        reloadData(launcher, ReloadRecyclerViewAction)
    }

    override fun onDatabaseError(e: Exception?) {
        TWXAlerter.showError(e!!.localizedMessage, this)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        when {
            // Hamburger projects show a loading button while a background load runs, and the menu
            // button otherwise.
            project?.useHamburgerMenu == true -> {
                if (isLoadingBackground()) installLoadingButton(menu)
                else installMenuButton(menu, project)
            }
            else -> {
                // Without a hamburger menu the drawer is locked closed so it cannot be swiped
                // open. The reload button is left out for preview publications, and the settings
                // button appears only on a root collection.
                activityBrowseBinding.menuDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
                if (isLoadingBackground()) installLoadingButton(menu)
                else if (!TWXPreferences.isTwixlPreviewPublication(this)) installReloadButton(menu, project)
                if (collection?.isRoot == true) installSettingsButton(menu, project)
            }
        }
        return true
    }

    override fun reloadData(launcher: ActivityResultLauncher<Intent>, onClickListener: () -> Unit) {
        super.reloadData(launcher, onClickListener)
        // The menu is rebuilt from scratch each time: old children are removed before a new
        // TWXMenuView is added.
        if (project?.useHamburgerMenu == true) {
            activityBrowseBinding.hamburgerContainer.removeAllViews()
            twxMenuView = TWXMenuView(this, launcher, "browse", project!!, twxWebviewListener)
            // The width is in dp scaled by density, for example 280 × 3.0 = 840 px; the fraction
            // is truncated by toInt.
            val px = (project!!.hamburgerMenuWidth * TWXDeviceKit.getDensity(this)).toInt()
            val params = RelativeLayout.LayoutParams(px, RelativeLayout.LayoutParams.MATCH_PARENT)
            activityBrowseBinding.hamburgerContainer.addView(twxMenuView, params)
            val layoutParams = activityBrowseBinding.hamburgerContainer.layoutParams as DrawerLayout.LayoutParams
            // The container's own DrawerLayout params get the same width, so the drawer matches
            // the menu view inside it.
            layoutParams.width = (project!!.hamburgerMenuWidth * TWXDeviceKit.getDensity(this)).toInt()
            twxMenuView!!.configureMenuView(this, project!!, this)
        }
        style?.let { style ->
            style.scrollDirection?.let {
                // Swipe-to-refresh is disabled for horizontally scrolling styles, matched
                // case-insensitively, so "Horizontal" also disables it. It stays unchanged when
                // the style or its direction is null.
                activityBrowseBinding.swipeRefreshLayout.isEnabled = !(style.scrollDirection.equals("horizontal", true))
            }
        }
        // Any refresh spinner is stopped once the reload has been set up.
        activityBrowseBinding.swipeRefreshLayout.isRefreshing = false
    }

    override fun onStyleLoaded() {
        // Don't do anything...
    }

    /**
     * Launches a preconfigured (by the menu) action.
     */
    fun launchAction(type: String?) {
        closeMenu()
        super.actionLauncher(type)
    }

    /**
     * Will open the hamburger menu.
     */
    private fun openMenu() {
        // Does nothing when no menu view exists, which is the case for projects without a
        // hamburger menu.
        twxMenuView?.let {
            activityBrowseBinding.hamburgerContainer.removeAllViews()
            (activityBrowseBinding.hamburgerContainer.layoutParams as DrawerLayout.LayoutParams).width = (project!!.hamburgerMenuWidth * TWXDeviceKit.getDensity(this)).toInt()
            activityBrowseBinding.hamburgerContainer.addView(twxMenuView)
            // Opening is posted so the drawer opens after the container has been laid out with the
            // newly added menu view.
            activityBrowseBinding.hamburgerContainer.post {
                activityBrowseBinding.menuDrawerLayout.openDrawer(GravityCompat.END)
            }
        }
    }

    /**
     * Will close the hamburger menu.
     */
    private fun closeMenu() {
        activityBrowseBinding.menuDrawerLayout.closeDrawers()
    }

    /**
     * Toggles the hamburger menu.
     */
    private fun toggleMenu() {
        // When the drawer is visible and already holds the menu view, it closes. When it is
        // visible with a different child, the menu view is swapped in and reopened. When it is
        // hidden, it opens.
        if (activityBrowseBinding.menuDrawerLayout.isDrawerVisible(activityBrowseBinding.hamburgerContainer)) {
            if (activityBrowseBinding.hamburgerContainer.getChildAt(0) == twxMenuView) closeMenu() else {
                openMenu()
                onPreDrawerOpen()
            }
        } else openMenu()
    }

    override fun onDetailPageToggleTOC() {
        // Nothing happens here, just satisfying the interface...
    }

    override fun onDetailPageHideTOC() {
        // Nothing happens here, just satisfying the interface...
    }

    override fun onShowCustomView(view: View, callback: WebChromeClient.CustomViewCallback, webView: WebView) {}
    override fun onHideCustomView(webView: WebView) {}

    /**
     * Displays this item class's downloaded collections
     *
     * @param frameLayout the container to draw in
     */
    fun displayDownloadedCollections(frameLayout: FrameLayout) {
        // executeQuery performs the lookups and onResult consumes them; the styles travel through
        // the activity fields, not through the returned value.
        TWXDatabaseHelper.executeTask(this, object : RoomCallback<Any?> {
            override fun executeQuery(database: TWXDatabase): Any? {
                // Both lookups are keyed by the project id together with the project's
                // downloads-specific style ids.
                style = database.collectionStyleDao()!!.getFromCollectionStyleId(project?.id, project?.downloadsCollectionStyleId)
                cellStyle = database.itemStyleDao()!!.getById(project?.id, project?.downloadsCellStyleId)
                return null
            }

            override fun onResult(result: Any?) {
                // If either style is missing, the activity finishes with an error instead of
                // showing the collection.
                if (style == null || cellStyle == null) {
                    TWXActivityKit.finishWithError("No download style defined!", this@TWXDownloadsActivity)
                    return
                }
                frameLayout.setBackgroundColor(TWXColorKit.parseColor(style!!.backgroundColor))
                collectionView!!.setUpEmptyView(project, style)
                // This replaces the loading state shown in onCreate with the downloaded
                // collections, drawn with the loaded styles.
                collectionView!!.configureWithDownloadedCollections(this@TWXDownloadsActivity, project!!, style, cellStyle, this@TWXDownloadsActivity, twxWebviewListener)
                // Ends a pull-to-refresh started before the styles finished loading.
                activityBrowseBinding.swipeRefreshLayout.isRefreshing = false
            }
        })
    }
}
