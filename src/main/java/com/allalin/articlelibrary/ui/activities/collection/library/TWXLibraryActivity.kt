/*
 * Shows a project's library as a list of free collections inside a pull-to-refresh frame, with an
 * optional hamburger drawer menu at the end edge. onCreate reads the project from the intent, adds
 * a collection view in its loading state, then starts a reload and a database lookup of the
 * collection and cell styles, and that lookup's result configures the collection view. reloadData
 * runs on create, on every resume and on explicit reload requests, and each run rebuilds the
 * drawer menu and re-applies the pull-to-refresh setting. Item clicks go through base-class
 * helpers, and a false result from the long-press and download-icon helpers redraws the
 * free-collection list.
 */
package com.allalin.articlelibrary.ui.activities.collection.library

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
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

import kotlin.Unit

class TWXLibraryActivity : TWXBaseCollectionActivity(), TWXBaseCollectionAdapter.CollectionAdapterListener, TWXWebView.CustomViewListener {
    //properties
    lateinit var activityBrowseBinding: ActivityBrowseBinding
    /**
     * Created in onCreate and dereferenced with !! everywhere after, so any callback arriving
     * before onCreate reaches its creation would throw.
     */
    private var collectionView: TWXCollectionView? = null
    /**
     * Stays null unless reloadData runs for a project with useHamburgerMenu set, and a new
     * instance replaces it on every such run; the previous instance is removed from the container
     * at that point.
     */
    private var twxMenuView: TWXMenuView? = null
    /**
     * Item style filled in by the query in displayFreeCollections, so it is null until that
     * query's result arrives.
     */
    private var cellStyle: TWXIStyle? = null

    //launcher callback
    override var launcher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {}

    //overrides
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // API 33 and later use the typed getParcelableExtra overload, and older versions use the
        // untyped one; a missing extra leaves project null, and later project!! calls would then
        // throw.
        project = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra("project", TWXProject::class.java)
        } else {
            intent.getParcelableExtra("project")
        }

        activityBrowseBinding = ActivityBrowseBinding.inflate(layoutInflater)
        setContentView(activityBrowseBinding.root)

        activityBrowseBinding.swipeRefreshLayout.setOnRefreshListener {
            fullReload(false, OnCreateRefreshCallback(this))
        }

        // These match-parent params are only used to add the collection view to the content frame
        // below.
        val params = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        configureWithProject(project, true, getString(R.string.action_library))
        collectionView = TWXCollectionView(
            "library",
            this,
            launcher,
            com.allalin.articlelibrary.R.string.empty,
            com.allalin.articlelibrary.R.string.empty,
            com.allalin.articlelibrary.R.string.reload_button,
            null
        )
        activityBrowseBinding.contentFrame.addView(collectionView, params)

        activityBrowseBinding.menuDrawerLayout
            .addDrawerListener(this)
        // After this reload the view shows its loading state, which lasts until the style query in
        // displayFreeCollections finishes and configures the list.
        reloadData(launcher, OnCreateReloadAction())
        collectionView!!.showLoading()
        displayFreeCollections(activityBrowseBinding.contentFrame)
    }

    override fun onResume() {
        super.onResume()
        // Because onResume also follows onCreate, a fresh start runs reloadData twice and builds
        // the drawer menu twice.
        reloadData(launcher, OnResumeReloadAction())
    }

    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        // The home button calls onBackDispatched and then falls through to super, returning its
        // value; only the hamburger id returns true directly.
        if (menuItem.itemId == android.R.id.home) onBackDispatched() else if (menuItem.itemId == TWXActivityKit.kHamburgerMenuId) {
            toggleMenu()
            return true
        }
        return super.onOptionsItemSelected(menuItem)
    }

    override fun onContentItemClicked(item: TWXContentItem?) {
        if (isDrawerOpen) activityBrowseBinding.menuDrawerLayout.closeDrawers()
        super.setClickedContentItem(item)
        // Unlike the long-press and download handlers, a null item is not rejected here and is
        // passed on to the database callback.
        TWXDatabaseHelper.executeTask(this, OnContentItemClickedCallback(item, this))
    }

    override fun onContentItemLongClicked(item: TWXContentItem?) {
        if (item == null) {
            TWXAlerter.showError("Content item is null", this)
        } else {
            super.setClickedContentItem(item)
            super.toggleLongPressOfflineCollectionOption(item, object : TWXCallbackWithResult<Boolean?> {
                override fun callback(result: Boolean?) {
                    // Only an explicit false rebuilds the list; null or true leaves it as is, and
                    // the rebuild needs project to be non-null.
                    if (result != null && !result) {
                        collectionView!!.configureWithFreeCollections(
                            this@TWXLibraryActivity,
                            project!!,
                            style,
                            cellStyle,
                            this@TWXLibraryActivity,
                            twxWebviewListener
                        )
                    }
                }
            })
        }
    }

    override fun onContentItemDownloadIconClicked(item: TWXContentItem?) {
        if (item == null) {
            TWXAlerter.showError("Content item is null", this)
        } else {
            super.setClickedContentItem(item)
            super.toggleDownloadIconClickedOfflineCollectionOption(item, object : TWXCallbackWithResult<Boolean?> {
                override fun callback(result: Boolean?) {
                    // Same rule as the long-press handler: only a false result rebuilds the
                    // free-collection list.
                    if (result != null && !result) {
                        collectionView!!.configureWithFreeCollections(
                            this@TWXLibraryActivity,
                            project!!,
                            style,
                            cellStyle,
                            this@TWXLibraryActivity,
                            twxWebviewListener
                        )
                    }
                }
            })
        }
    }

    override fun onNewSize(count: Int, listLoaded: Boolean, tag: String?) {
        // Only size reports tagged "menu" are forwarded, and they need the drawer menu to exist;
        // reports from the library list itself are ignored.
        if (tag == "menu") {
            twxMenuView!!.onSizeResize(count, listLoaded)
        }
    }

    /**
     * These detail-page, style and custom-view callbacks have no effect in this screen.
     */
    override fun onDetailPageHideTOC() {}
    override fun onDetailPageToggleTOC() {}
    override fun onStyleLoaded() {}

    override fun onShowCustomView(view: View?, callback: WebChromeClient.CustomViewCallback?, webView: WebView?) {}

    override fun onHideCustomView(webView: WebView?) {}
    override fun reloadRecyclerView() {
        reloadData(launcher, ReloadRecyclerViewAction())
    }

    override fun onDatabaseError(e: Exception?) {
        // A null exception makes e!! throw instead of showing an alert.
        TWXAlerter.showError(e!!.localizedMessage, this)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        // With a hamburger menu, the bar shows either the loading button or the menu button;
        // otherwise the drawer is locked closed so it cannot be swiped open.
        if (project != null && project!!.useHamburgerMenu) {
            if (isLoadingBackground) {
                installLoadingButton(menu)
            } else {
                installMenuButton(menu, project)
            }
        } else {
            activityBrowseBinding.menuDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
            if (isLoadingBackground) {
                installLoadingButton(menu)
            } else if (!TWXPreferences.isTwixlPreviewPublication(this)) {
                installReloadButton(menu, project)
            }
            if (collection != null) {
                if (collection!!.isRoot) {
                    installSettingsButton(menu, project)
                }
            }
        }
        // Returning true always displays the options menu, whichever buttons were installed.
        return true
    }

    override fun reloadData(launcher: ActivityResultLauncher<Intent>, onClickListener: () -> Unit) {
        // Super runs first; the menu rebuild and refresh settings below are layered on top of it.
        super.reloadData(launcher, onClickListener)
        if (project != null && project!!.useHamburgerMenu) {
            // Clearing the container first keeps repeated reloads from stacking several menu
            // views.
            activityBrowseBinding.hamburgerContainer.removeAllViews()
            twxMenuView = TWXMenuView(
                this,
                launcher,
                "browse",
                project!!,
                twxWebviewListener
            )
            // hamburgerMenuWidth is scaled by the screen density and truncated, for example 300 ×
            // 2.75 = 825 pixels.
            val rLParams = RelativeLayout.LayoutParams(
                (project!!.hamburgerMenuWidth * TWXDeviceKit.getDensity(this)).toInt(),
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            activityBrowseBinding.hamburgerContainer.addView(twxMenuView, rLParams)
            // The container's own drawer params get the same width so the drawer matches the menu;
            // the cast requires the container to be a direct child of the DrawerLayout.
            val params = activityBrowseBinding.hamburgerContainer.layoutParams as DrawerLayout.LayoutParams
            params.width = (project!!.hamburgerMenuWidth * TWXDeviceKit.getDensity(this)).toInt()
            twxMenuView!!.configureMenuView(this, project!!, this)
        }
        if (style != null) {
            // Pull-to-refresh is disabled when scrollDirection equals "horizontal" in any letter
            // case and enabled for any other value; a null direction or null style leaves the
            // current setting.
            if (style!!.scrollDirection != null) {
                activityBrowseBinding.swipeRefreshLayout.isEnabled = !style!!.scrollDirection.equals("horizontal", ignoreCase = true)
            }
        }

        // Ends any spinner started by a pull gesture once the reload has been issued.
        activityBrowseBinding.swipeRefreshLayout.isRefreshing = false
    }

    //local methods
    fun launchAction(type: String?) {
        // The drawer is closed before the base class handles the action type.
        closeMenu()
        super.actionLauncher(type)
    }

    private fun openMenu() {
        val view: View? = twxMenuView
        // Does nothing until reloadData has built the menu.
        if (view != null) {
            // The menu view is already attached to this container from reloadData, so removing all
            // views first prevents addView from failing on a child that still has a parent.
            activityBrowseBinding.hamburgerContainer.removeAllViews()
            val params = activityBrowseBinding.hamburgerContainer.layoutParams as DrawerLayout.LayoutParams
            params.width = (project!!.hamburgerMenuWidth * TWXDeviceKit.getDensity(this)).toInt()
            activityBrowseBinding.hamburgerContainer.addView(view)
            // Posting defers opening until the container has processed the view swap.
            activityBrowseBinding.hamburgerContainer.post {
                activityBrowseBinding.menuDrawerLayout
                    .openDrawer(GravityCompat.END)
            }
        }
    }

    private fun closeMenu() {
        activityBrowseBinding.menuDrawerLayout
            .closeDrawers()
    }

    private fun toggleMenu() {
        val dl = activityBrowseBinding.menuDrawerLayout
        // A visible drawer already showing the menu is closed, a visible drawer showing other
        // content gets the menu swapped in and onPreDrawerOpen called, and a hidden drawer is
        // opened with the menu.
        if (dl.isDrawerVisible(activityBrowseBinding.hamburgerContainer)) {
            if (activityBrowseBinding.hamburgerContainer
                    .getChildAt(0) === twxMenuView
            ) {
                closeMenu()
            } else {
                openMenu()
                onPreDrawerOpen()
            }
        } else {
            openMenu()
        }
    }

    fun displayFreeCollections(frameLayout: FrameLayout) {
        TWXDatabaseHelper.executeTask(this, object : RoomCallback<Any?> {
            // The query stores both styles in fields and returns nothing; onResult reads the
            // fields rather than its argument.
            override fun executeQuery(database: TWXDatabase): Any? {
                style = database.collectionStyleDao()!!
                    .getFromCollectionStyleId(
                        project?.id,
                        project?.libraryCollectionStyleId
                    )
                cellStyle = database.itemStyleDao()!!
                    .getById(project?.id, project?.libraryCellStyleId)
                return null
            }

            override fun onResult(result: Any?) {
                // If either style is missing, the screen finishes with an error before anything
                // below runs.
                if (style == null || cellStyle == null) {
                    TWXActivityKit.finishWithError("No style defined!", this@TWXLibraryActivity)
                    return
                }
                val backgroundColor = style!!.backgroundColor
                // The frame background takes the collection style's colour, and the empty view is
                // set up before the list is configured.
                frameLayout.setBackgroundColor(TWXColorKit.parseColor(backgroundColor))
                collectionView!!.setUpEmptyView(project, style)
                collectionView!!.configureWithFreeCollections(
                    this@TWXLibraryActivity,
                    project!!,
                    style,
                    cellStyle,
                    this@TWXLibraryActivity,
                    twxWebviewListener
                )
                // Stops the refresh spinner once the list has been configured.
                activityBrowseBinding.swipeRefreshLayout.isRefreshing = false
            }
        })
    }
}
