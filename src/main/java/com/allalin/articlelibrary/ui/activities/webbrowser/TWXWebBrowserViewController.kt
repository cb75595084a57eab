/*
 * An in-app browser activity that reads a URL plus a project, collection and content item from the
 * launching intent and shows the page in a TWXWebView filling a RelativeLayout. The web view
 * reports load state through onStartLoading, onFinishedLoading and onError. These set isLoading
 * and invalidate the menu, so onPrepareOptionsMenu can switch the four action-bar items.
 * shouldOverrideUrlLoading keeps http, https and file links inside the view and sends other links
 * to mail, call, an external intent or TWXUrlNavigator. HTML5 full-screen video is placed in a
 * second container above the web view; onShowCustomView and onHideCustomView form a pair that
 * share mCustomView, the saved callback and the action bar state.
 */
package com.allalin.articlelibrary.ui.activities.webbrowser

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Message
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.RelativeLayout

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts

import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.data.userSettings.TWXReaderSettings
import com.allalin.articlelibrary.kits.TWXActivityKit
import com.allalin.articlelibrary.kits.TWXColorKit
import com.allalin.articlelibrary.kits.TWXDrawableKit
import com.allalin.articlelibrary.kits.core.TWXLogger
import com.allalin.articlelibrary.ui.TWXAlerter
import com.allalin.articlelibrary.ui.TWXNavigator
import com.allalin.articlelibrary.ui.TWXUrlNavigator
import com.allalin.articlelibrary.ui.activities.base.TWXBaseActivity
import com.allalin.articlelibrary.util.analytics.TWXNewAnalyticsService
import com.allalin.pageslibrary.views.webview.TWXWebView

import java.util.Locale

/**
 * ViewController that allows opening web pages in an in app browser
 */
class TWXWebBrowserViewController : TWXBaseActivity(),
        TWXWebView.TWXCallbackWebView, TWXWebView.CustomViewListener {

    /**
     * Registered in the field initializer because registerForActivityResult must be called before
     * the activity reaches STARTED. The result callback is empty, so results of activities
     * launched through it are ignored. The launcher is passed to every navigator call below.
     */
    private var launcher: ActivityResultLauncher<Intent> = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { }

    // Constants to identify the menu items
    private val kPreviousMenuId = 0
    /**
     * These ids are matched in onOptionsItemSelected, so they must stay distinct from each other
     * and from android.R.id.home.
     */
    private val kNextMenuId = 1
    private val kReloadMenuId = 2
    private val kStopMenuId = 3

    // UI
    private var mWebView: TWXWebView? = null
    /**
     * Set to this in onCreate. The many mContext!! uses below rely on onCreate having already run.
     */
    private var mContext: Context? = null

    // Menu items
    private var mMenuBack: MenuItem? = null
    private var mMenuForward: MenuItem? = null
    private var mMenuReload: MenuItem? = null
    private var mMenuStop: MenuItem? = null

    /**
     * Set true by onStartLoading and false by onFinishedLoading and onError. onPrepareOptionsMenu
     * reads it to choose which items to show.
     */
    private var isLoading: Boolean = false
    /**
     * Taken from the "page_number" extra, defaulting to 0. Analytics reports it plus one, so 0 is
     * tracked as page 1.
     */
    private var currentPageNumber: Int = 0

    // Custom view
    private var mCustomView: View? = null
    /**
     * Added to the layout after the web view, so the RelativeLayout draws it on top; a full-screen
     * video view placed here covers the page.
     */
    private var mCustomViewContainer: RelativeLayout? = null
    private var mCustomViewCallback: WebChromeClient.CustomViewCallback? = null
    private var mCustomWebview: WebView? = null
    /**
     * Records whether the action bar was visible when full screen began, so onHideCustomView
     * restores the navigation tools only in that case.
     */
    private var actionBarShowing = false
    /**
     * True only between a successful onShowCustomView and the matching onHideCustomView;
     * onBackDispatched uses it to leave full screen first.
     */
    private var fullScreenWebview = false

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Setup
        this.mContext = this
        // A missing "url" extra gives null here and then fails at the loadUrl call with
        // requestedUrl!!.
        val requestedUrl: String? = intent.getStringExtra("url")
        // From API 33 the typed getParcelableExtra overload is used, and the untyped one before
        // that. An absent extra leaves the field null.
        project = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra("project", TWXProject::class.java)
        } else {
            intent.getParcelableExtra<TWXProject>("project")
        }
        collection = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra("collection", TWXCollection::class.java)
        } else {
            intent.getParcelableExtra<TWXCollection>("collection")
        }
        contentItem = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra("contentItem", TWXContentItem::class.java)
        } else {
            intent.getParcelableExtra<TWXContentItem>("contentItem")
        }

        currentPageNumber = intent.getIntExtra("page_number", 0)

        // Configure UI
        configureWithProject(project, true, getString(R.string.loading))

        // Set up view
        val layout = RelativeLayout(this)
        val fillParent: RelativeLayout.LayoutParams? = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT)
        layout.setBackgroundColor(Color.WHITE)
        // The activity registers itself for both the page callbacks and the custom view callbacks.
        // The load-state and full-screen methods below are therefore driven by this web view.
        mWebView = TWXWebView(this, twxWebviewListener, null,
                "AllalinContentRepository",
                "AllalinCustomFonts")
        mWebView?.setWebViewCallback(this)
        mWebView?.setCustomViewListener(this)
        val twixlWebViewParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
        layout.addView(mWebView!!, twixlWebViewParams)
        mWebView!!.loadUrl(requestedUrl!!)
        // The container is created after the web view is added, so it sits above it in z-order.
        mCustomViewContainer = RelativeLayout(this)
        layout.addView(mCustomViewContainer)
        setContentView(layout, fillParent)
    }

    // Menu management
    public override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Uses the reader-settings tint by default and replaces it with the project's nav bar tint
        // when a project was passed in.
        var tintColor = TWXReaderSettings.navBarTintColor()

        if (project != null) {
            tintColor = TWXColorKit.parseColor(project?.navBarTintColor)
        }

        // Previous
        val resIdBack = R.drawable.ic_arrow_back

        // Each item follows the same steps: add it with its id, set the icon, tint the drawable
        // only if one resolved, and always show it as an action.
        mMenuBack = menu.add(Menu.NONE, kPreviousMenuId, Menu.NONE, translate(R.string.back_button))
        mMenuBack!!.setIcon(resIdBack)
        var icon = mMenuBack!!.icon
        if (icon != null) {
            TWXDrawableKit.setTintColorSrcIn(icon, tintColor)
        }
        mMenuBack!!.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

        // Next
        val resIdForward = R.drawable.ic_arrow_forward

        mMenuForward = menu.add(Menu.NONE, kNextMenuId, Menu.NONE, translate(R.string.forward_button))
        mMenuForward!!.setIcon(resIdForward)
        icon = mMenuForward!!.icon
        if (icon != null) {
            TWXDrawableKit.setTintColorSrcIn(icon, tintColor)
        }
        mMenuForward!!.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

        // Reload
        val resIdReload = R.drawable.ic_refresh
        mMenuReload = menu.add(Menu.NONE, kReloadMenuId, Menu.NONE, translate(R.string.reload_button))
        mMenuReload!!.setIcon(resIdReload)
        icon = mMenuReload!!.icon
        if (icon != null) {
            TWXDrawableKit.setTintColorSrcIn(icon, tintColor)
        }
        mMenuReload!!.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

        // Stop
        val resIdStop = R.drawable.ic_close
        mMenuStop = menu.add(Menu.NONE, kStopMenuId, Menu.NONE, translate(R.string.close_button))
        mMenuStop!!.setIcon(resIdStop)
        icon = mMenuStop!!.icon
        if (icon != null) {
            TWXDrawableKit.setTintColorSrcIn(icon, tintColor)
        }
        mMenuStop!!.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

        // Call super
        super.onCreateOptionsMenu(menu)

        // Call super
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Assumes onCreateOptionsMenu already created all four items. For example, while loading only
     * stop is visible. After loading on the first page reload is shown, while back is hidden
     * because canGoBack() is false. Returning true keeps the menu displayed.
     */
    public override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        if (isLoading) {
            mMenuBack!!.isVisible = false
            mMenuForward!!.isVisible = false
            mMenuStop!!.isVisible = true
            mMenuReload!!.isVisible = false
        } else {
            mMenuBack!!.isVisible = mWebView!!.canGoBack()
            mMenuForward!!.isVisible = mWebView!!.canGoForward()
            mMenuStop!!.isVisible = false
            mMenuReload!!.isVisible = true
        }

        return true
    }

    public override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Each of the four ids is consumed with true. Home is forwarded to onBackDispatched, but
        // the method still falls through to return false.
        if (item.itemId == kPreviousMenuId) {
            mWebView!!.goBack()
            return true
        }

        if (item.itemId == kNextMenuId) {
            mWebView!!.goForward()
            return true
        }

        if (item.itemId == kReloadMenuId) {
            mWebView!!.reload()
            return true
        }

        if (item.itemId == kStopMenuId) {
            mWebView!!.stopLoading()
            return true
        }

        if (item.itemId == android.R.id.home) onBackDispatched()

        return false
    }

    /**
     * Each page title replaces the loading text set in onCreate. A null title throws at title!!.
     */
    public override fun onReceivedTitle(title: String?) {
        configureWithProject(project, true, title!!)
    }

    override fun onResume() {
        // The web view is resumed before super.onResume. resumeTimers and pauseTimers act on all
        // WebViews in the process, not only this one. Exceptions are logged and do not stop the
        // lifecycle call.
        if (mWebView != null) {
            try {
                mWebView!!.onResume()
                mWebView!!.resumeTimers()
            } catch (e: Exception) {
                TWXLogger.error(e)
            }
        }
        super.onResume()
    }

    override fun onPause() {
        if (mWebView != null) {
            try {
                mWebView!!.onPause()
                mWebView!!.pauseTimers()
            } catch (e: Exception) {
                TWXLogger.error(e)
            }
        }
        super.onPause()
    }

    override fun onStartLoading() {
        isLoading = true
        // invalidateOptionsMenu causes onPrepareOptionsMenu to run again, so the menu follows
        // isLoading.
        invalidateOptionsMenu()
    }

    override fun onFinishedLoading() {
        isLoading = false
        invalidateOptionsMenu()
    }

    // muffle
    override fun onError(error: String?) {
        // An error is handled like a finished load, so the user gets back/forward/reload instead
        // of a stuck stop button.
        isLoading = false
        invalidateOptionsMenu()
    }

    /**
     *
     *
     * Open links from inapp browser
     *

     * @param view  The WebView that is initiating the callback.
     * *
     * @param url   The string representation of the desired URL.
     * *
     * @param extern External open or not
     * *
     * @return return value
     */
    override fun shouldOverrideUrlLoading(view: WebView?, url: String?, extern: Boolean): Boolean {
        val uri = Uri.parse(url)

        if (uri.scheme != null && ((uri.scheme!!.equals("http", ignoreCase = true)) || (uri.scheme!!.equals("https", ignoreCase = true)) || uri.scheme!!.equals("file", ignoreCase = true)) && !uri.toString().contains("tp-open-in-device-browser=1")) {

            // Close the webview when the Facebook login dialog returns
            if (uri.host != null && uri.host!!.equals("www.facebook.com", ignoreCase = true) && uri.path != null && uri.path!!.lowercase(Locale.getDefault()).contains("dialog/return/close")) {
                // The page still loads (false is returned), but finish() closes this activity.
                onCloseWindow()
            }

            return false
        }

        if (uri.scheme != null && uri.scheme!!.equals("mailto", ignoreCase = true)) {
            TWXNavigator.navigateToEmailSheet(uri, mContext!!)
        } else if (url!!.startsWith("tel:") || url.startsWith("callto:")) {
            TWXNavigator.navigateToCall(mContext!!, url)
        } else if (url.startsWith("intent")) {
            val u = Uri.parse(url.replace("intent", "http"))
            startActivity(Intent(Intent.ACTION_VIEW, u))
        } else {
            val activity = this

            // TWXUrlNavigator gets the first chance to handle the link. If start returns false,
            // the link is opened externally with NEW_TASK and SINGLE_TOP, and a failure such as no
            // matching app is only logged. project!! throws when the intent carried no project.
            if (TWXUrlNavigator(url, // url
                            activity, // activity
                            launcher,
                    project!!,
                    collection,
                    null,
                    mWebView, // wv
                    ).start(object : TWXUrlNavigator.TpCollectionCallback {
                        // When the link points into the same collection, the content item is
                        // opened at the page, or the collection view if there is no item. The
                        // browser then finishes so it is not left on the back stack.
                        override fun onUrlLoadIsSameCollection(contentItem: TWXContentItem?, pageNumber: Int) {
                            if (contentItem != null) {
                                TWXNavigator.navigateToContentItem(contentItem, collection, project!!, pageNumber, activity, launcher)
                            } else {
                                TWXNavigator.navigateToViewControllerForCollection(collection, null, project!!, activity, true, false, pageNumber, launcher)
                            }
                            activity.finish()
                        }

                        override fun onUrlLoadIsSameContentItem(pageNumber: Int) {
                        }
                    }) == false) {
                try {
                    val u = Uri.parse(url)
                    val intentBrowser = Intent(Intent.ACTION_VIEW, u)
                    intentBrowser.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                    mContext!!.startActivity(intentBrowser)
                } catch (e: Exception) {
                    TWXLogger.error(e)
                }

            }
        }
        // Every non-web link was handled above, so true stops the web view from loading it.
        return true
    }

    /**
     * The popup WebView is handed back through the WebViewTransport in resultMsg, and sendToTarget
     * completes the window request. It is never added to the layout; it only catches the first URL
     * it starts loading and passes it to TWXUrlNavigator.
     */
    override fun onCreateWindow(view: WebView?, resultMsg: Message?): Boolean {
        // Setup the webviewclient to use the onPageStarted method (this will copy the logic from the mainwebview)
        val mWebViewPopUp = WebView(mContext!!)
        mWebViewPopUp.webViewClient = object : WebViewClient() {
            // The client doesn't have a anchor to determine when the original content link is available so we have to keep track whether we've already tried to open their url to avoid opening it more than once
            var hasLoaded = false

            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                // Only the first onPageStarted is acted on; later pages and redirects in the popup
                // are ignored.
                if (!hasLoaded) {
                    hasLoaded = true

                    TWXLogger.info("Loading popup view: " + url)

                    // Let the url navigator open the popup url
                    TWXUrlNavigator.onLoadUrlOnLoadUri(url, project!!, collection, contentItem, currentPageNumber, mContext as Activity, launcher, null)

                    super.onPageStarted(view, url, favicon)
                }
            }
        }

        // Config
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            mWebViewPopUp.settings.allowUniversalAccessFromFileURLs = false
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            mWebViewPopUp.settings.allowFileAccessFromFileURLs = false
        }
        mWebViewPopUp.settings.allowFileAccess = false
        mWebViewPopUp.settings.allowContentAccess = false

        val transport = resultMsg!!.obj as WebView.WebViewTransport
        transport.webView = mWebViewPopUp
        resultMsg.sendToTarget()

        return true
    }

    // Registers an analytic event if needed
    override fun registerWebLinkAnalyticEvent(uri: Uri) {
        if (uri.scheme == null) return

        if (uri.scheme != null && !uri.scheme!!.equals("http", ignoreCase = true) && !uri.scheme!!.equals(
                        "https",
                        ignoreCase = true
                    )) {
            if (!uri.toString().contains("tp-")) {
                return
            }
        }

        if (uri.path == null || uri.path!!.startsWith("#")) {
            // Paths starting with "#" are tracked only if they contain "tp-", which marks a specific external link and not a content item.

            if (!uri.toString().contains("tp-")) {
                return
            }
            if (contentItem == null) {
                return
            }
        }

        val trackingService = TWXNewAnalyticsService.getInstance(this)

        // The page is sent one-based, and project!! throws when no project was passed in.
        trackingService?.trackWebLink(project!!, collection, contentItem, currentPageNumber + 1, uri.toString())
    }

    // Configure the title bar
    override fun configureWithProject(project: TWXProject?, showBackButton: Boolean, title: String?) {
        // Delegates to TWXActivityKit with this activity's action bar and options menu.
        TWXActivityKit.configureWithProject(this, supportActionBar, optionsMenu, project, showBackButton, title)
    }

    // Close the window
    override fun onCloseWindow() {
        finish()
    }

    override fun onBackDispatched() {
        // Back during full-screen video first leaves full screen, and super.onBackDispatched still
        // runs afterwards.
        if (fullScreenWebview) onHideCustomView(mCustomWebview)

        super.onBackDispatched()
    }
    override fun onDatabaseError(e: Exception?) {
        // Throws if called with a null exception, because of e!!.
        TWXAlerter.showError(e!!.localizedMessage, this)
    }

    // Custom View - HTML5 Videos
    override fun onShowCustomView(view: View?, callback: WebChromeClient.CustomViewCallback?, webView: WebView?) {

        // if a view already exists then immediately terminate the new one
        if (mCustomView != null) {
            // Only one custom view is held at a time; a second request is ended at once through
            // its own callback, and the view already shown, with the state saved for it, stays.
            callback!!.onCustomViewHidden()
            return
        }

        // Allow any orientation
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED

        // Make Fullscreen
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // From API 30 the status bars are hidden through the insets controller, and older
            // versions use FLAG_FULLSCREEN. onHideCustomView reverses whichever path was taken.
            window?.insetsController?.hide(WindowInsets.Type.statusBars())
        } else {
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }

        // Throws if there is no support action bar.
        if (supportActionBar!!.isShowing) {
            actionBarShowing = true
            TWXActivityKit.hideNavigationTools(this)
        } else {
            actionBarShowing = false
        }

        // The page web view is hidden and the video view fills the container above it. The
        // callback is kept so onHideCustomView can tell the web view that the video has left full
        // screen.
        mCustomWebview = webView

        mCustomView = view
        webView!!.visibility = View.GONE
        val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
        mCustomViewContainer!!.addView(view, params)
        mCustomViewCallback = callback
        fullScreenWebview = true
    }

    /**
     * The title reset, the full-screen removal and the navigation restore run even when no custom
     * view is held; only the steps after the null check are skipped. A second call therefore shows
     * the bars again and then returns early.
     */
    override fun onHideCustomView(webView: WebView?) {

        // Reset the title bar
        configureWithProject(project, true, getString(R.string.loading))

        // Remove fullscreen
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window?.insetsController?.show(WindowInsets.Type.statusBars())
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }
        if (actionBarShowing) {
            TWXActivityKit.showNavigationTools(this)
        }

        if (mCustomView == null) return

        // The page is shown again and the video view is hidden and removed. The callback is then
        // notified, and clearing mCustomView lets the next onShowCustomView be accepted.
        mCustomWebview!!.visibility = View.VISIBLE
        mCustomView!!.visibility = View.GONE

        // Remove the custom view from its container.
        mCustomViewContainer!!.removeView(mCustomView)
        mCustomViewCallback!!.onCustomViewHidden()

        mCustomView = null
        fullScreenWebview = false
    }
}
