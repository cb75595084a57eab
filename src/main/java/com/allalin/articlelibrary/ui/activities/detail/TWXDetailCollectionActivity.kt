/*
 * Shows the items of one collection in a horizontally paged detail view, with a right-hand drawer
 * that holds either the table of contents or the hamburger menu. onCreate builds the pager and the
 * TOC list. onStyleLoaded applies the style and starts reloadData, which queries the collection's
 * items through TWXDatabaseHelper and hands their id and type maps to the pager. Page changes come
 * back through onNewPage, which updates contentItem, the toolbar title, analytics and the options
 * menu. Links from pages arrive in onLoadURL, which handles the tp- schemes itself and passes the
 * rest to TWXUrlNavigator, whose callbacks move within the pager or open another screen.
 */
package com.allalin.articlelibrary.ui.activities.detail

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.util.ArrayMap
import android.view.Gravity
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
import androidx.appcompat.app.AppCompatDelegate
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.data.callbacks.TWXCallback
import com.allalin.articlelibrary.data.download.TWXDownloadManager
import com.allalin.articlelibrary.data.room.RoomCallback
import com.allalin.articlelibrary.data.room.TWXDatabase
import com.allalin.articlelibrary.data.room.TWXDatabaseHelper
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.userSettings.TWXPreferences
import com.allalin.articlelibrary.data.userSettings.TWXReaderSettings
import com.allalin.articlelibrary.databinding.ActivityDetailBinding
import com.allalin.articlelibrary.kits.TWXActivityKit
import com.allalin.articlelibrary.kits.TWXColorKit
import com.allalin.articlelibrary.kits.TWXDeviceKit
import com.allalin.articlelibrary.kits.TWXPixelKit
import com.allalin.articlelibrary.kits.TWXTimerKit
import com.allalin.articlelibrary.kits.core.TWXLogger
import com.allalin.articlelibrary.ui.TWXNavigator
import com.allalin.articlelibrary.ui.TWXUrlNavigator
import com.allalin.articlelibrary.ui.activities.base.TWXBaseCollectionActivity
import com.allalin.articlelibrary.ui.collection.base.adapter.TWXBaseCollectionAdapter
import com.allalin.articlelibrary.ui.detail.TWXDetailPageDelegate
import com.allalin.articlelibrary.ui.detail.TWXDetailViewPager
import com.allalin.articlelibrary.ui.detail.fragment.TWXDetailPageArticle
import com.allalin.articlelibrary.ui.detail.toc.TWXTOCMenuAdapter
import com.allalin.articlelibrary.ui.error.TWXErrorWithButtonView
import com.allalin.articlelibrary.ui.menu.TWXMenuView
import com.allalin.articlelibrary.util.analytics.TWXAnalyticsService
import com.allalin.articlelibrary.util.analytics.TWXNewAnalyticsService
import com.allalin.pageslibrary.views.viewpager.TWXViewPager
import com.allalin.pageslibrary.views.webview.TWXWebView

/**
 * Activity that displays content in detail pages
 */
class TWXDetailCollectionActivity : TWXBaseCollectionActivity(), TWXTOCMenuAdapter.MenuItemSelectedListener, TWXDetailPageDelegate, TWXDetailPageArticle.PageListener, TWXBaseCollectionAdapter.CollectionAdapterListener, TWXUrlNavigator.TpCollectionCallback, TWXViewPager.OnNewPageListener {

    // VIEWS -------------------------------------------------------
    private lateinit var activityDetailBinding: ActivityDetailBinding
    /**
     * Built in onCreate and read with !! everywhere afterwards, so every method that uses it
     * relies on onCreate having got past its null checks.
     */
    private var itemsPager: TWXDetailViewPager? = null
    /**
     * Web view of the most recent fullscreen custom view, set in onShowCustomView and passed on to
     * TWXUrlNavigator; it stays null until a custom view has been shown.
     */
    private var mCustomWebview: WebView? = null
    /**
     * Callback of the custom view currently in the overlay; onHideCustomView tells it the view is
     * gone.
     */
    private var mCustomCallback: WebChromeClient.CustomViewCallback? = null

    // MENU
    private var menuTocListview: RecyclerView? = null
    /**
     * Built in reloadData only when the project uses a hamburger menu, so openMenu does nothing
     * while this is null.
     */
    private var twxMenuView: TWXMenuView? = null
    private var tocMenuAdapter: TWXTOCMenuAdapter? = null

    // OTHER VARS --------------------------------------------------
    private var emptyView: TWXErrorWithButtonView? = null
    /**
     * Id of the toolbar button that matches what the drawer shows: openMenu sets the hamburger id
     * and onDetailPageShowTOC sets the TOC id. onPreDrawerOpen leaves only this button enabled.
     */
    private var menuDrawerId = TWXActivityKit.kHamburgerMenuId
    /**
     * The item this activity was started with, kept unchanged while contentItem follows the
     * visible page; onContentItemClicked compares target collection ids against it.
     */
    private var contentItemReceived: TWXContentItem? = null

    /**
     * Item id the pager should open on. It comes from saved state or the launch item, and
     * toggleDebugOption refreshes it before a reload.
     */
    private var startContentItemId: String? = null
    /**
     * Page inside the start item; it is also the fallback of getCurrentPageNumber when the visible
     * page is not an article.
     */
    private var startupPageNumber = 0
    /**
     * Set in onPause and cleared in onResume.
     */
    private var isInBackground = false
    /**
     * Toolbar visibility captured when a custom view goes fullscreen, so onHideCustomView can
     * restore the same state.
     */
    private var wasToolbarShownBeforeCustomView = false
    /**
     * Callbacks queued by refresh and drained at the end of the next reloadData.
     */
    private val refreshCallBack = ArrayList<TWXCallback?>()
    /**
     * Collection to open once the no-argument reloadData finishes; goToCollection clears it again.
     */
    var paidCollectionId: String? = null

    // ********************************************************************************************
    // ACTIVITY LIFECYCLE
    // ********************************************************************************************
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The id falls back to startContentItemId when the pager has no current item, so a
        // restored activity reopens on the same item even if the pager was never filled.
        if (getCurrentPageContentItemId() != null) {
            outState.putString(TWX_SAVE_STATE_CONTENT_ITEM_ID, getCurrentPageContentItemId())
        }
        // The page number is saved only when an item sits at the pager's current index; otherwise
        // onCreate falls back to the intent's page_number extra.
        if (currentContentItem != null) {
            outState.putInt(TWX_SAVE_STATE_PAGE_NUMBER, getCurrentPageNumber())
        }
    }

    private fun getCurrentPageContentItemId(): String? {
        // Reads the pager's own current item, not the currentContentItem property, which looks the
        // item up by ViewPager2 index.
        val currentContentItem = itemsPager!!.currentContentItem
        return if (currentContentItem != null) currentContentItem.id else startContentItemId
    }

    /**
     * Only article pages know a page number; for any other page type the startup page is returned,
     * so a reload that happens before an article is shown keeps the requested page.
     */
    private fun getCurrentPageNumber(): Int {
        val currentDetailPage = itemsPager!!.currentDetailPage
        if (currentDetailPage is TWXDetailPageArticle) {
            return currentDetailPage.getCurrentPageNumber()
        }
        return startupPageNumber
    }

    /**
     * Returns 0 when the visible page is not an article, for example before the pager has loaded.
     */
    private fun getPageNumberCount(): Int {
        val currentDetailPage = itemsPager!!.currentDetailPage
        return if (currentDetailPage is TWXDetailPageArticle) {
            currentDetailPage.getPageNumberCount()
        } else 0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // context is assigned before super.onCreate, so base class code that runs during creation
        // can already use it.
        context = this
        // Window features must be requested before content is set, so this call comes before
        // setContentView below; the overlay feature lets the action bar sit over the pager instead
        // of pushing it down.
        supportRequestWindowFeature(AppCompatDelegate.FEATURE_SUPPORT_ACTION_BAR_OVERLAY)

        super.onCreate(savedInstanceState)
        // If collection or project is null, the activity backs out before inflating any layout,
        // and nothing below runs.
        if (collection == null || project == null) {
            onBackDispatched()
            TWXLogger.error("COLLECTION  OR PROJECT WAS NULL")
            return
        }
        // Starts the timing that printElapsed reports once the TOC list is set up.
        TWXTimerKit.startTimer()
        activityDetailBinding = ActivityDetailBinding.inflate(layoutInflater)
        setContentView(activityDetailBinding.root)

        // Copy of the launch item, kept for comparisons after contentItem starts following the
        // visible page.
        contentItemReceived = contentItem

        // STATE MANAGEMENT //////////////////
        if (savedInstanceState != null) {
            // Saved values win over launch values, and each getter falls back to the intent.
            // Example: with no saved page number and a page_number extra of 4 the start page is 4;
            // with no extra at all it is 0.
            startContentItemId = savedInstanceState.getString(TWX_SAVE_STATE_CONTENT_ITEM_ID, contentItem?.id)
            startupPageNumber = savedInstanceState.getInt(TWX_SAVE_STATE_PAGE_NUMBER, intent.getIntExtra("page_number", 0))
        } else {
            startContentItemId = contentItem?.id
            startupPageNumber = intent.getIntExtra("page_number", 0)
        }

        // VIEWS //////////////////////////////
        activityDetailBinding.menuDrawerLayout.addDrawerListener(this)

        // Items viewpager-------//
        itemsPager = TWXDetailViewPager(context)
        // The activity receives onNewPage for every page change of the pager.
        itemsPager!!.newPageListener = this

        // The ViewPager2 gets a fixed resource id before it is attached to contentFrame.
        itemsPager!!.pageViewer2!!.id = R.id.my_viewpager
        itemsPager!!.pageViewer2!!.isVerticalScrollBarEnabled = false

        val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
        itemsPager!!.pageViewer2!!.layoutParams = params

        // Applies the style's no-swipe rule at once if a style is already present; onStyleLoaded
        // applies the rule again either way.
        if (style != null && style!!.allowSwipingInDetailView.not()) {
            itemsPager!!.pageViewer2!!.isUserInputEnabled = false
        }

        // Other views --------//
        activityDetailBinding.contentFrame.addView(itemsPager!!.pageViewer2)

        // TOC menu-------//
        menuTocListview = RecyclerView(this)
        menuTocListview?.layoutManager = LinearLayoutManager(this)
        menuTocListview?.itemAnimator = DefaultItemAnimator()

        // The TOC adapter reports selections back through menuItemSelected.
        tocMenuAdapter = TWXTOCMenuAdapter(this, this, project)
        tocMenuAdapter?.updateCollection(this, project!!, collection!!)
        menuTocListview?.adapter = tocMenuAdapter

        menuTocListview?.setBackgroundColor(Color.WHITE)

        TWXTimerKit.printElapsed("Detail collection view startup")

        // When the collection is offline and its project is still downloading,
        // checkDownloadingState runs once on the refresh handler after 6000 ms; otherwise nothing
        // is scheduled here.
        val refreshRunnable = Runnable { checkDownloadingState() }
        if (collection?.isOffline == true && this.context != null) {
            val jobManager = TWXDownloadManager.getJobManager(this)
            if (jobManager!!.isDownloadingProject(project!!.id)) {
                refresh.postDelayed(refreshRunnable, 6000)
            }
        }

        // The launch item gets the same purchase check that onNewPage runs for later pages.
        contentItem?.let { checkIfItemIsPurchase(it) }
    }

    /**
     * The style decides the background colour, whether swiping is allowed and whether scrollbars
     * show. With no style those settings stay as they are, but the data still loads.
     */
    override fun onStyleLoaded() {
        if (style != null) {
            itemsPager!!.pageViewer2!!.setBackgroundColor(TWXColorKit.parseColor(style!!.backgroundColor))
            if (style!!.allowSwipingInDetailView) {
                itemsPager!!.enable()
            } else {
                itemsPager!!.disable()
            }

            itemsPager!!.setDefaultPagingEnabled(style!!.allowSwipingInDetailView)
            itemsPager!!.pageViewer2!!.isHorizontalScrollBarEnabled = style!!.showScrollbars
        }
        // The first data load starts here, after the style is known, so the pager is built with
        // the style at hand.
        reloadData(launcher) {}
    }


    // ********************************************************************************************
    // MENU
    // ********************************************************************************************
    private fun openMenu() {
        // Does nothing until reloadData has built the menu view.
        if (twxMenuView != null) {
            onDetailPageShowNavigationTools()
            menuDrawerId = TWXActivityKit.kHamburgerMenuId
            activityDetailBinding.hamburgerContainer.removeAllViews()
            val params = activityDetailBinding.hamburgerContainer.layoutParams as DrawerLayout.LayoutParams
            // Drawer width is the project's menu width times screen density; for example, 280 at
            // density 2.0 gives 560 px.
            params.width = (project!!.hamburgerMenuWidth * TWXDeviceKit.getDensity(this)).toInt()
            // The container is emptied first because it holds either the menu or the TOC list,
            // never both.
            activityDetailBinding.hamburgerContainer.addView(twxMenuView)

            // Opening is posted so it runs after the container has taken its new child and width.
            activityDetailBinding.hamburgerContainer.post {
                activityDetailBinding.menuDrawerLayout.openDrawer(Gravity.END)
            }
        }
    }

    private fun closeMenu() {
        activityDetailBinding.menuDrawerLayout.closeDrawers()
    }

    /**
     * Three cases. If the drawer shows the menu, it closes. If it shows the TOC, its content is
     * swapped for the menu, and onPreDrawerOpen is called so the highlight moves to the hamburger
     * button, since the drawer is already open. If it is closed, it opens with the menu.
     */
    private fun toggleMenu() {
        if (activityDetailBinding.menuDrawerLayout.isDrawerVisible(activityDetailBinding.hamburgerContainer)) {
            if (activityDetailBinding.hamburgerContainer.getChildAt(0) == twxMenuView) {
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
     * Works like openMenu but for the TOC list. The drawer is unlocked here because
     * onCreateOptionsMenu locks it closed when the project has no hamburger menu.
     */
    override fun onDetailPageShowTOC() {
        onDetailPageShowNavigationTools()
        menuDrawerId = TWXActivityKit.kTocMenuId
        activityDetailBinding.menuDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)

        // 380 scaled pixels wide on tablets; phones use the full width instead.
        val width = TWXPixelKit.scaledPixel(380f, context!!)
        val params = RelativeLayout.LayoutParams(width, RelativeLayout.LayoutParams.MATCH_PARENT)

        if (TWXDeviceKit.isPhone(context!!)) { // ON PHONE ==============
            params.width = RelativeLayout.LayoutParams.MATCH_PARENT
        }

        val drawerParams = activityDetailBinding.hamburgerContainer.layoutParams as DrawerLayout.LayoutParams
        drawerParams.width = params.width

        // A top margin of the action bar height keeps the list below the overlaid toolbar.
        val actionBarHeight = TWXDeviceKit.getActionBarHeight(context!!)
        TWXPixelKit.setScaledMargins(params, 0f, actionBarHeight.toFloat(), 0f, 0f, context!!)

        activityDetailBinding.hamburgerContainer.removeAllViews()
        activityDetailBinding.hamburgerContainer.addView(menuTocListview, params)

        activityDetailBinding.hamburgerContainer.post {
            activityDetailBinding.menuDrawerLayout.openDrawer(Gravity.END)
        }
    }

    /**
     * Same three-way logic as toggleMenu, keyed on the TOC list instead of the menu view.
     */
    override fun onDetailPageToggleTOC() {
        if (activityDetailBinding.menuDrawerLayout.isDrawerVisible(activityDetailBinding.hamburgerContainer)) {
            if (activityDetailBinding.hamburgerContainer.getChildAt(0) == menuTocListview) {
                onDetailPageHideTOC()
            } else {
                onDetailPageShowTOC()
                onPreDrawerOpen()
            }
        } else {
            onDetailPageShowTOC()
        }
    }

    override fun onDetailPageHideTOC() {
        activityDetailBinding.menuDrawerLayout.closeDrawers()
    }

    /**
     * Undoes the single-button highlight that onPreDrawerOpen set.
     */
    override fun onPreDrawerClosed() {
        menuItemEnableAllViewsAgain()
    }

    /**
     * Shows the toolbar and leaves only the button for the current drawer content enabled.
     */
    override fun onPreDrawerOpen() {
        showNavigationTools()
        menuItemEnableOnlyOne(menuDrawerId)
    }

    override fun onPause() {
        isInBackground = true
        super.onPause()
    }

    override fun onResume() {
        isInBackground = false
        super.onResume()

        // Each resume counts as a view of this collection in both analytics services, under the
        // "detail" label.
        TWXAnalyticsService.getInstance(this)!!.trackCollectionIdView(collection, project, "detail")
        TWXNewAnalyticsService.getInstance(this)!!.trackCollectionIdView(collection, project, "detail", super.getFirebaseAnalytics())

        // While audio may keep playing in the background, the project is not updated on resume;
        // isReloadNeeded is set instead, for the base class to act on.
        if (TWXReaderSettings.audioPlaysInBackground().not()) {
            super.updateProject()
        } else {
            isReloadNeeded = true
        }

        // Rebuilds the toolbar buttons through onCreateOptionsMenu.
        invalidateOptionsMenu()
    }

    // ********************************************************************************************
    // HELPER METHODS
    // ********************************************************************************************
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Builds the toolbar from the current state. Share needs a visible item with a non-empty
        // articleUrl and sharing allowed, and TOC needs a collection and a project. After that
        // comes either the hamburger button, or the reload or loading button plus, for a root
        // collection opened as detail, the settings button.
        super.onCreateOptionsMenu(menu)
        if (currentContentItem != null) {
            if (currentContentItem!!.articleUrl.isNullOrEmpty().not() && project != null && project!!.allowSocialSharing) {
                installShareButton(menu, project!!)
            }
        }
        if (collection != null && project != null) {
            installTocButton(menu, collection!!, project!!)
        }

        if (project?.useHamburgerMenu == true) {
            installMenuButton(menu, project)
        } else {
            // Without a hamburger menu the drawer is locked closed so it can't be swiped open;
            // onDetailPageShowTOC unlocks it again.
            activityDetailBinding.menuDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)

            // A background load shows the loading indicator in place of reload; preview
            // publications get neither button.
            if (isLoadingBackground()) {
                installLoadingButton(menu)
            } else if (TWXPreferences.isTwixlPreviewPublication(context!!).not()) {
                installReloadButton(menu, project)
            }
            if (collection?.isRoot == true) {
                if (collection?.openCollectionAs.equals("detail", ignoreCase = true)) {
                    installSettingsButton(menu, project)
                }
            }
        }
        return true
    }

    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        // Only the hamburger and share ids are handled here; every other id goes to the base
        // class.
        if (menuItem.itemId == TWXActivityKit.kHamburgerMenuId) {
            toggleMenu()
            return true
        } else if (menuItem.itemId == TWXActivityKit.kShareMenuId) {
            // Share leaves only its own button enabled, opens the share screen for the visible
            // item, then closes the drawer.
            menuItemEnableOnlyOne(TWXActivityKit.kShareMenuId)
            TWXNavigator.navigateToShare(project!!, collection!!, currentContentItem!!, this)
            onDetailPageHideTOC()
            return true
        }
        return super.onOptionsItemSelected(menuItem)
    }

    /**
     * Reloads all data.
     */
    override fun reloadData(launcher: ActivityResultLauncher<Intent>, onClickListener: () -> Unit) {
        // The base reload runs first and receives onClickListener; the item query below does not
        // use it.
        super.reloadData(launcher, onClickListener)
        TWXLogger.info("Reloading details page: " + collection?.id)

        // A fresh menu view is built on every reload and replaces whatever the drawer container
        // holds, the TOC list included.
        if (project?.useHamburgerMenu == true) {
            twxMenuView = TWXMenuView(this, launcher, "detail", project!!, super.twxWebviewListener)
            twxMenuView!!.configureMenuView(this, project!!, this)
            val width = (project!!.hamburgerMenuWidth * TWXDeviceKit.getDensity(this)).toInt()
            val params = RelativeLayout.LayoutParams(width, RelativeLayout.LayoutParams.MATCH_PARENT)
            val drawerParams = activityDetailBinding.hamburgerContainer.layoutParams as DrawerLayout.LayoutParams
            drawerParams.width = (project!!.hamburgerMenuWidth * TWXDeviceKit.getDensity(this)).toInt()
            activityDetailBinding.hamburgerContainer.layoutParams = drawerParams
            activityDetailBinding.hamburgerContainer.removeAllViews()
            activityDetailBinding.hamburgerContainer.addView(twxMenuView, params)
        }

        invalidateOptionsMenu()
        // No item query runs while the base class reports an offline toggle or an open entitlement
        // popup; the TOC update and the refresh callbacks below are still handled.
        if (!super.isToggleOfflineCollection() && !super.isEntitlementPopupLaunched()) {
            // The lifecycle is captured here, when the query is started, and handed to the pager
            // when the result arrives.
            val activityLifecycle = lifecycle

            // executeQuery runs the Room query, and onResult receives what it returned.
            TWXDatabaseHelper.executeTask(context, object : RoomCallback<List<Map<String, String?>>> {
                override fun executeQuery(database: TWXDatabase): List<Map<String, String?>> {
                    val result = ArrayList<Map<String, String?>>()
                    try {
                        val itemDao = database.itemDao()!!
                        val allItemsFromCollection = itemDao.getAllFromCollectionId(collection?.projectId, collection?.id)
                        // Items are ordered by sortOrder; items or sort orders that are null come
                        // first.
                        val list = (allItemsFromCollection as ArrayList<TWXContentItem?>).sortedBy { it?.sortOrder }

                        for (item in list) {
                            // The first sorted item decides PDF handling: if it is a PDF, PDFs
                            // stay, otherwise PDFs are dropped. Weblinks and placeholders are
                            // always skipped. Example: types [pdf, article, weblink] keep pdf and
                            // article, while [article, pdf, placeholder] keep only article.
                            if (list[0]?.contentType == "pdf" || item?.contentType != "pdf") {
                                if (item?.contentType == "weblink" || item?.contentType == "placeholder") {
                                    continue
                                }
                                // Each kept item becomes a small map with just its id and
                                // contentType, which is all the pager receives.
                                val childResult: MutableMap<String, String?> = ArrayMap()
                                childResult["id"] = item?.id
                                childResult["contentType"] = item?.contentType
                                result.add(childResult)
                            }
                        }
                    } catch (e: Exception) {
                        // A failed query leaves the list empty
                    }
                    return result
                }

                override fun onResult(result: Any?) {
                    // The cast only checks List, not its element type; the filter below keeps
                    // elements that are null or maps, and if any element was dropped validResult
                    // becomes null and the empty view is shown instead of handing mixed data to
                    // the pager.
                    result as List<*>?
                    val checkedResult = (result?.filter { it == null || it is Map<*, *> })
                    val validResult = if (checkedResult?.size == result?.size) checkedResult else null

                    // A null, empty or rejected result shows the empty view; it is added once and
                    // reused until data arrives.
                    if (validResult.isNullOrEmpty()) {
                        if (emptyView == null) {
                            emptyView = TWXErrorWithButtonView(context, translate(R.string.error_view_nothing_here), "",
                                translate(R.string.reload_button), object : TWXCallback {
                                    override fun callback() {
                                        // The reload button starts a full reload with a progress
                                        // HUD.
                                        forceFullReloadWithHUD()
                                    }
                                })
                            onDetailPageShowNavigationTools()
                            emptyView!!.configureWithCollection(project, style)
                            activityDetailBinding.contentFrame.addView(emptyView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
                        }
                    } else {
                        if (emptyView != null) {
                            activityDetailBinding.contentFrame.removeView(emptyView)
                            emptyView = null
                        }
                        if (project != null && collection != null && style != null) {
                            // The adapter is cleared before reloadData so the pager builds a new
                            // one for the new item list.
                            itemsPager!!.adapter = null
                            // The pager opens on startContentItemId, at the page
                            // getCurrentPageNumber reports, which falls back to startupPageNumber
                            // until an article is visible.
                            itemsPager!!.reloadData(supportFragmentManager, activityLifecycle, project!!, collection!!, style!!, validResult as List<Map<String, String>>,
                                startContentItemId, getCurrentPageNumber())
                        }
                        // After the rebuild the pager is moved to contentItem, which tracks the
                        // last visible page.
                        if (contentItem != null) {
                            itemsPager!!.goToItem(contentItem!!.id, getCurrentPageNumber(), false)
                        }
                    }
                }
            })
        }

        if (tocMenuAdapter != null && collection != null) {
            tocMenuAdapter!!.updateCollection(this, project!!, collection!!)
        }

        // The list is walked from the end so removeAt never shifts an index still to be visited.
        // Example: with three callbacks, indexes 2, 1 and 0 are called and removed in that order,
        // newest first, and the list ends empty.
        for (i in refreshCallBack.size - 1 downTo 0) {
            refreshCallBack[i]!!.callback()
            refreshCallBack.removeAt(i)
        }
    }

    /**
     * Copies the current item and page into the start fields before reloading, so the rebuilt
     * pager reopens at the same place.
     */
    override fun toggleDebugOption() {
        super.toggleDebugOption()
        if (twxMenuView?.adapter != null) {
            twxMenuView!!.refresh()
        }
        startupPageNumber = getCurrentPageNumber()
        startContentItemId = getCurrentPageContentItemId()
        reloadData(launcher) {}
    }

    /**
     * Reload whose completion opens paidCollectionId when one is set; the activity-result launcher
     * uses it after returning from another screen.
     */
    fun reloadData() {
        reloadData(launcher) {
            if (paidCollectionId.isNullOrEmpty().not()) {
                goToCollection(paidCollectionId!!)
            }
        }
    }

    fun forceFullReloadWithHUD() {
        forceFullReloadWithHUD(launcher)
    }

    /**
     * After the base class switches collection, paidCollectionId is cleared and the content item
     * reloaded. The activity then finishes with MESSAGE_JUST_BACK for collections opened as detail
     * and MESSAGE_FINISH for all others.
     */
    private fun goToCollection(collectionId: String) {
        super.goToCollection(collectionId, this) {
            paidCollectionId = null
            reloadContentItem(contentItem)
            if (collection!!.openCollectionAs.equals("detail", ignoreCase = true)) {
                TWXActivityKit.finishWithMessage(TWXActivityKit.MESSAGE_JUST_BACK, this)
            } else {
                TWXActivityKit.finishWithMessage(TWXActivityKit.MESSAGE_FINISH, this)
            }
        }
    }

    /**
     * Looked up on every read from the ViewPager2's current index; it is null when getContentItem
     * finds no item there.
     */
    private val currentContentItem: TWXContentItem?
        get() = itemsPager!!.getContentItem(itemsPager!!.pageViewer2!!.currentItem)

    /**
     * The menu is rebuilt first, even when no item is found, because share availability depends on
     * the visible item.
     */
    override fun onNewPage(newPage: Int, lastPage: Int, isScrolledPage: Boolean) {
        invalidateOptionsMenu()
        val newItem = itemsPager!!.getContentItem(newPage)
        if (newItem == null) return

        // contentItem follows the visible page, so later reloads and purchase checks use it.
        contentItem = newItem
        configureWithProject(project, showBackButton, newItem.title)

        // Analytics fire only on a real change; a call with equal newPage and lastPage only
        // updates the title and menu.
        if (lastPage != newPage) {
            TWXAnalyticsService.getInstance(context!!)!!.trackContentItemIdView(project!!, collection, newItem, 1)
            TWXNewAnalyticsService.getInstance(context!!)!!.trackContentItemIdView(project!!, collection, newItem, 1, "", super.getFirebaseAnalytics())
        }
        // History is saved only for swipes that left a real page; a lastPage of -1 means there was
        // no previous page.
        if (isScrolledPage && lastPage != -1) {
            TWXUrlNavigator.onSaveHistoryBack(null, itemsPager!!.getContentItem(lastPage), 0)
        }

        contentItem?.let { checkIfItemIsPurchase(it) }
    }

    /**
     * Only items with a targetContentItemId are checked. If the target item exists in the database
     * the toolbar is rebuilt; if it does not, nothing happens.
     */
    private fun checkIfItemIsPurchase(contentItem: TWXContentItem) {
        if (contentItem.targetContentItemId.isNullOrEmpty().not()) {
            TWXDatabaseHelper.executeTask(context, object : RoomCallback<TWXContentItem?> {
                override fun executeQuery(database: TWXDatabase): TWXContentItem? {
                    return database.itemDao()!!.getById(contentItem.targetContentItemId)
                }

                override fun onResult(result: Any?) {
                    if (result is TWXContentItem) {
                        invalidateOptionsMenu()
                    }
                }
            })
        }
    }

    /**
     * Move to the page of the given content item
     */
    private fun moveToContentItem(contentItem: TWXContentItem?, page: Int, shouldNavigate: Boolean) {
        // Inside this collection the pager first tries to show the item, and a new screen opens
        // only if goToItem returns false and shouldNavigate is set. Items from other collections
        // open a new screen when shouldNavigate is set and are otherwise ignored. A null item
        // throws at the !! and is logged.
        try {
            if (collection?.id == contentItem!!.collectionId) {
                if (itemsPager!!.goToItem(contentItem.id, page, false).not() && shouldNavigate) {
                    TWXNavigator.navigateToContentItem(contentItem, collection, project!!, page, this, launcher)
                }
            } else {
                if (shouldNavigate) {
                    TWXNavigator.navigateToContentItem(contentItem, collection, project!!, page, this, launcher)
                }
            }
        } catch (e: Exception) {
            TWXLogger.error(e)
        }
    }

    // FULLSCREEN CALLBACKS
    override fun onDetailPageShowNavigationTools() {
        showNavigationTools()
    }

    override fun onDetailPageHideNavigationTools() {
        // menuTocListview is set in onCreate, so from then on the drawer is closed before the
        // toolbar hides.
        if (menuTocListview != null) {
            onDetailPageHideTOC()
        }
        hideNavigationTools()
    }

    override fun onDetailPageToggleNavigationTools() {
        // Does nothing when there is no action bar; otherwise it flips the toolbar based on
        // whether it is showing.
        val actionBar = supportActionBar
        if (actionBar != null) {
            if (actionBar.isShowing) {
                onDetailPageHideNavigationTools()
            } else {
                onDetailPageShowNavigationTools()
            }
        }
    }

    override fun onDetailPageShowShare(item: TWXContentItem?) {
        onDetailPageHideTOC()
        TWXNavigator.navigateToShare(project!!, collection!!, item!!, this)
    }

    /**
     * Swiping comes back only through onResetSwiping or a new style load.
     */
    override fun onDisableSwiping() {
        itemsPager!!.disable()
    }

    /**
     * Restores the style's swipe rule; without a style the pager keeps its current state.
     */
    override fun onResetSwiping() {
        if (style != null) {
            if (style!!.allowSwipingInDetailView) {
                itemsPager!!.enable()
            } else {
                itemsPager!!.disable()
            }
        }
    }

    override fun onLoadURL(url: String?, item: TWXContentItem?, extern: Boolean): Boolean {
        // The trim drops leading and trailing characters up to the space character, that is
        // whitespace and control characters, before parsing; a null url throws here.
        val uri = Uri.parse(url!!.trim { it <= ' ' })

        // Schemes and hosts are compared ignoring case, and each tp- scheme handled in this chain
        // returns true.
        if (uri.scheme.equals("tp-restore-purchases", ignoreCase = true)) {
            TWXUrlNavigator.onLoadUrlTpRestorePurchase(uri, this, project, null, object : TWXUrlNavigator.FullReloadCallback {
                override fun onFullReload() {
                    forceFullReloadWithHUD()
                }
            })

            return true
        }

        // Page
        else if (uri.scheme.equals("tp-toolbar", ignoreCase = true) && uri.host.equals("toggle", ignoreCase = true)) {
            onDetailPageToggleNavigationTools()
            return true
        } else if (uri.scheme.equals("tp-toolbar", ignoreCase = true) && uri.host.equals("show", ignoreCase = true)) {
            onDetailPageShowNavigationTools()
            return true
        } else if (uri.scheme.equals("tp-toolbar", ignoreCase = true) && uri.host.equals("hide", ignoreCase = true)) {
            onDetailPageHideNavigationTools()
            return true
        } else if (uri.scheme.equals("tp-toc", ignoreCase = true)) {
            onDetailPageShowTOC()
            return true
        } else if (uri.scheme.equals("tp-share", ignoreCase = true)) {
            onDetailPageShowShare(item)
            return true
        } else if (uri.scheme.equals("tp-previous-article", ignoreCase = true)) {
            // Each article jump first records the current item and page in the history.
            TWXUrlNavigator.onSaveHistoryBack(uri, itemsPager!!.currentContentItem, getCurrentPageNumber())
            // Moves one position back from the ViewPager2's current index, for example from 3 to
            // 2.
            itemsPager!!.setCurrentItem(itemsPager!!.pageViewer2!!.currentItem - 1, false)
            return true
        } else if (uri.scheme.equals("tp-next-article", ignoreCase = true)) {
            TWXUrlNavigator.onSaveHistoryBack(uri, itemsPager!!.currentContentItem, getCurrentPageNumber())
            itemsPager!!.setCurrentItem(itemsPager!!.pageViewer2!!.currentItem + 1, false)
            return true
        } else if (uri.scheme.equals("tp-first-article", ignoreCase = true)) {
            TWXUrlNavigator.onSaveHistoryBack(uri, itemsPager!!.currentContentItem, getCurrentPageNumber())
            itemsPager!!.pageViewer2!!.currentItem = 0
            return true
        } else if (uri.scheme.equals("tp-last-article", ignoreCase = true)) {
            TWXUrlNavigator.onSaveHistoryBack(uri, itemsPager!!.currentContentItem, getCurrentPageNumber())
            val viewPager2 = itemsPager!!.pageViewer2!!
            if (viewPager2.adapter != null) {
                // The last index is itemCount - 1, so 12 items go to index 11; with no adapter yet
                // the pager goes to 0.
                itemsPager!!.pageViewer2!!.currentItem = viewPager2.adapter!!.itemCount - 1
            } else {
                itemsPager!!.pageViewer2!!.currentItem = 0
            }
            return true
        }

        // Share
        if (item != null && TWXUrlNavigator.onLoadUrlShare(uri, item.id, this, project, null)) {
            // A share link that TWXUrlNavigator handles closes the TOC and returns false, unlike
            // the tp- schemes above.
            onDetailPageHideTOC()
            return false
        }

        // Collection
        if (uri.scheme.equals("tp-collection", ignoreCase = true) && uri.host.equals("hamburger-menu", ignoreCase = true)) {
            toggleMenu()
            return true
        } else {
            // Any other URL goes to a new TWXUrlNavigator built with the visible item, its page
            // and page count, and the last custom-view web view. With no visible item the URL is
            // not handled and false is returned.
            val currentContentItem = itemsPager!!.currentContentItem
            return if (currentContentItem != null) {
                TWXUrlNavigator(url, this, launcher, project!!, collection, currentContentItem, mCustomWebview as TWXWebView?, getCurrentPageNumber(), getPageNumberCount(), extern).start(this)
            } else {
                false
            }
        }
    }

    /**
     * Re-reads project, collection and content item from the database, then runs a full reload;
     * the item is re-read only when there is one.
     */
    fun logoutDone() {
        TWXDatabaseHelper.executeTask(context, object : RoomCallback<Any?> {
            override fun executeQuery(database: TWXDatabase): Any? {
                project = database.projectsDao()!!.getProjectById(project?.id)
                collection = database.collectionsDao()!!.getById(collection?.id)

                if (contentItem != null) {
                    contentItem = database.itemDao()!!.getById(contentItem?.id)
                }
                return null
            }

            override fun onResult(result: Any?) {
                forceFullReloadWithHUD(launcher)
            }
        })
    }

    fun launchAction(type: String) {
        // The drawer is closed before the base class runs the action.
        closeMenu()
        super.actionLauncher(type)
    }

    private fun goBack() {
        // Leaving is counted as a "browse" view, in the new analytics service only.
        TWXNewAnalyticsService.getInstance(this)!!.trackCollectionIdView(collection, project, "browse", super.getFirebaseAnalytics())
        super.onBackDispatched()
    }

    /**
     * Items that are not highlightable are ignored. Weblinks go through onLoadURL with their
     * contentData as the URL. An item whose targetCollectionId matches the launch item's, ignoring
     * case, moves to page 0 of the pager's first item without opening a screen; all other items
     * open a new screen at page 0.
     */
    override fun onContentItemClicked(item: TWXContentItem?) {
        try {
            if (item!!.isHighlightable) {
                if (isDrawerOpen()) {
                    activityDetailBinding.menuDrawerLayout.closeDrawers()
                }
                if (item.contentType == "weblink") {
                    onLoadURL(item.contentData, item, false)
                } else {
                    if (item.targetCollectionId != null && contentItemReceived?.targetCollectionId.equals(item.targetCollectionId, ignoreCase = true)) {
                        moveToContentItem(itemsPager!!.getContentItem(0), 0, false)
                    } else {
                        TWXNavigator.navigateToContentItem(item, collection, project!!, 0, this, launcher)
                    }
                }
            }
        } catch (e: Exception) {
            TWXLogger.error(e)
        }
    }

    /**
     * Long clicks are ignored.
     */
    override fun onContentItemLongClicked(item: TWXContentItem?) {}

    override fun onNewSize(count: Int, listLoaded: Boolean, tag: String?) {
        // Only size changes tagged "menu" are passed on, to the menu view.
        if (tag == "menu") {
            twxMenuView!!.onSizeResize(count, listLoaded)
        }
    }

    override fun reloadRecyclerView() {
        reloadData(launcher) {}
    }

    override fun onContentItemDownloadIconClicked(item: TWXContentItem?) {}

    /**
     * A TOC selection may open a new screen when the item is not in this pager; the TOC drawer
     * closes afterwards.
     */
    override fun menuItemSelected(contentItem: TWXContentItem?) {
        moveToContentItem(contentItem, 0, true)
        onDetailPageHideTOC()
    }

    override fun onDatabaseError(e: Exception?) {
        displayError(e!!.message)
    }

    /**
     * Queues the caller's callback, which the loop at the end of reloadData calls and removes,
     * then starts a full reload.
     */
    override fun refresh(endRefreshing: TWXCallback) {
        refreshCallBack.add(endRefreshing)
        fullReload(true, null)
    }

    /**
     * PDFs always open a new screen, and other items move within the pager without navigating. A
     * null item opens the collection's own view at pageNumber.
     */
    override fun onUrlLoadIsSameCollection(contentItem: TWXContentItem?, pageNumber: Int) {
        if (contentItem != null) {
            if (contentItem.contentType != "pdf") {
                moveToContentItem(contentItem, pageNumber, false)
            } else {
                TWXNavigator.navigateToContentItem(contentItem, collection, project!!, pageNumber, this, launcher)
            }
        } else {
            TWXNavigator.navigateToViewControllerForCollection(collection, null, project!!, this, true, false, pageNumber, launcher)
        }
    }

    override fun onUrlLoadIsSameContentItem(pageNumber: Int) {
        // Stays on the visible item and only changes its page.
        moveToContentItem(itemsPager!!.currentContentItem, pageNumber, false)
    }

    // WEB VIEWS ----------------------------------------------------
    override fun onShowCustomView(view: View?, callback: WebChromeClient.CustomViewCallback?, webView: WebView?) {
        // Only one fullscreen custom view is shown at a time; a second request is declined by
        // telling its callback it is hidden right away, before the first one's state is touched.
        if (activityDetailBinding.webviewOverlay.childCount >= 1) {
            callback!!.onCustomViewHidden()
            return
        }
        // Callback and web view are kept for onHideCustomView and for later link handling.
        mCustomCallback = callback
        mCustomWebview = webView
        val actionBar = supportActionBar
        if (actionBar != null) {
            wasToolbarShownBeforeCustomView = actionBar.isShowing
        }
        if (actionBar != null && actionBar.isShowing) {
            TWXActivityKit.hideNavigationTools(this)
        }
        val params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // The custom view fills the overlay container, which becomes visible only at this point.
        activityDetailBinding.webviewOverlay.addView(view, params)
        activityDetailBinding.webviewOverlay.visibility = View.VISIBLE
    }

    /**
     * Restores the toolbar to its state before fullscreen, empties and hides the overlay, and only
     * then tells the stored callback that the view is hidden.
     */
    override fun onHideCustomView(webView: WebView?) {
        if (wasToolbarShownBeforeCustomView) {
            showNavigationTools()
        } else {
            hideNavigationTools()
        }
        activityDetailBinding.webviewOverlay.removeAllViews()
        activityDetailBinding.webviewOverlay.visibility = View.GONE
        mCustomCallback!!.onCustomViewHidden()
    }

    companion object {
        /**
         * Bundle keys written in onSaveInstanceState and read back in onCreate.
         */
        private const val TWX_SAVE_STATE_CONTENT_ITEM_ID = "contentItemId"
        private const val TWX_SAVE_STATE_PAGE_NUMBER = "pageNumber"
    }

    /**
     * Assigned in the init block below.
     */
    override var launcher: ActivityResultLauncher<Intent>

    /**
     * The launcher is registered in the initializer because registerForActivityResult must be
     * called before the activity reaches STARTED; moving this into a later callback would throw. A
     * go-to-scanner result finishes this activity with that message, and any other result re-reads the
     * project and collection from the database before reloading, so entitlement or login changes
     * made on the launched screen show up here.
     */
    init {
        launcher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val resultIntent = result.data
            // requestCode is read from the result's extras; it is null when there is no result
            // intent or extras, and 0 when the extras lack the key.
            val requestCode = result.data?.extras?.getInt("REQUEST_CODE")
            val resultMessage = getResultMessage(resultIntent)
            val isGoToScannerResult = resultMessage == TWXActivityKit.MESSAGE_GO_TO_SCANNER

            if (isGoToScannerResult) {
                TWXActivityKit.finishWithMessage(TWXActivityKit.MESSAGE_GO_TO_SCANNER, this)
            } else {
                // Returning from the entitlement or paywall screen clears paywallActivityCalled.
                if (requestCode == TWXActivityKit.kEntitlementsRequestCode || requestCode == TWXActivityKit.kPaywallRequestCode) {
                    paywallActivityCalled = false
                }
                TWXDatabaseHelper.executeTask(context, object : RoomCallback<Any?> {
                    override fun executeQuery(database: TWXDatabase): Any? {
                        project = database.projectsDao()!!.getProjectById(project?.id)
                        collection = database.collectionsDao()!!.getById(collection?.id)
                        return null
                    }

                    override fun onResult(result: Any?) {
                        // The no-argument reloadData runs after the re-read, so a pending
                        // paidCollectionId is opened once loading finishes.
                        reloadData()
                    }
                })
            }
        }
    }
}
