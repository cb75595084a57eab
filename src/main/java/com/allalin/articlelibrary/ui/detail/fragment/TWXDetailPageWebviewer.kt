/*
 * Shows one content item of a detail pager in a web view. The page creates its web view in
 * onCreateContentCompleteView, then startLoading works on the IO dispatcher: it reloads the item
 * from the database, renders index.html from a Mustache template when both the template and
 * index.json exist, and picks a web URL or local path. It then hands off to loadContentItem on the
 * main thread. onLoad puts that address into the web view, and onFinishedLoading swaps the loading
 * view for the web view. Links from the page go through shouldOverrideUrlLoading or onCreateWindow
 * into doLoadUrl, which handles custom tp- schemes, PDFs and browser flags before falling back to
 * onLoadURL.
 */
package com.allalin.articlelibrary.ui.detail.fragment

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.Message
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.RelativeLayout
import androidx.activity.result.contract.ActivityResultContracts
import com.github.mustachejava.DefaultMustacheFactory
import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.data.room.TWXDatabaseHelper
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXCollectionStyle
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.data.userSettings.TWXReaderSettings
import com.allalin.articlelibrary.kits.TWXDeviceKit
import com.allalin.articlelibrary.kits.TWXFileKit
import com.allalin.articlelibrary.kits.TWXJavaScriptKit
import com.allalin.articlelibrary.kits.TWXPixelKit
import com.allalin.articlelibrary.kits.core.TWXLogger
import com.allalin.articlelibrary.ui.TWXAlerter
import com.allalin.articlelibrary.ui.TWXNavigator
import com.allalin.articlelibrary.ui.TWXUrlNavigator
import com.allalin.articlelibrary.ui.detail.article.util.TWXPdfUtil
import com.allalin.articlelibrary.util.analytics.TWXNewAnalyticsService
import com.allalin.pageslibrary.views.viewpager.TWXViewPager
import com.allalin.pageslibrary.views.webview.TWXWebView
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.FileReader
import java.io.IOException
import java.io.OutputStreamWriter
import java.util.HashMap
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException

class TWXDetailPageWebviewer : TWXDetailPage(), TWXWebView.TWXCallbackWebView {

    /**
     * Stays null until onCreateContentCompleteView builds it; onCreateLoadView sets it back to
     * null so the next completed load builds a fresh one.
     */
    private var webView: TWXWebView? = null
    /**
     * Holds either an http(s) address or a local file path; it is written on the IO dispatcher in
     * startLoading and read in onLoad.
     */
    private var contentUrl: String? = null

    /**
     * Registered in a property initializer, so registration happens when the fragment is
     * constructed; the result callback is empty, and the launcher is only handed to the
     * navigators.
     */
    private val launcher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {}

    companion object {
        @JvmStatic
        fun newInstance(
            position: Int,
            project: TWXProject?,
            collection: TWXCollection?,
            style: TWXCollectionStyle?,
            contentItemId: String?,
            initialPageNumber: Int,
            preloadContentItemIds: List<String>?
        ): TWXDetailPageWebviewer {
            // The bundle keys written here are the argument names for this page. If any put fails,
            // the exception is swallowed and the fragment is returned with no arguments.
            val fragment = TWXDetailPageWebviewer()
            val bundle = Bundle()
            try {
                bundle.putParcelable("project", project)
                bundle.putParcelable("collection", collection)
                bundle.putParcelable("style", style)
                bundle.putString("contentItemId", contentItemId)
                bundle.putInt("position", position)
                bundle.putInt("page_number", initialPageNumber)
                bundle.putStringArrayList("preloadContentItemIds", preloadContentItemIds as ArrayList<String>?)
                fragment.arguments = bundle

            } catch (e: Exception) {
            }
            return fragment
        }
    }

    override fun onLoad() {
        super.onLoad()

        if (webView != null) {
            //ignore loading of url again, if already loaded
            if (webView?.url != null && webView!!.url!!.contains(contentItem!!.id)) {
                changeToCorrectNavigation()
                return
            }

            // load the url, when already a url (and not a file path), otherwise load it as file
            if (contentUrl?.startsWith("http") == true || contentUrl?.startsWith("https") == true) {
                webView!!.loadUrl(contentUrl!!)
            } else {
                webView!!.loadUrl("file://" + contentUrl)
            }
        }
        changeToCorrectNavigation()

    }

    /**
     * Writes index.html into the item folder by filling the item's contentTemplate file with
     * values from index.json. It returns without writing when there is no item or when either
     * source file is missing, and it logs read, JSON and IO errors instead of throwing them.
     */
    private fun createTemplate(context: Context?) {
        if (contentItem == null) {
            return
        }
        val localIndexJSONPath = contentItem!!.localFolderPath("index.json", context!!)
        val templateFolderPath = TWXFileKit.templatesPath(context)
        val templatePath = File("$templateFolderPath/${contentItem!!.contentTemplate}.html")

        if (!TWXFileKit.fileExists(localIndexJSONPath) || !TWXFileKit.fileExists(templatePath.toString())) {
            return
        }

        val indexPath = contentItem!!.localFolderPath("index.html", context)


        var writer: OutputStreamWriter? = null
        try {
            val jsonObjectFile = TWXFileKit.readJsonObjectFromFile(localIndexJSONPath)
            val jsonObjectFields = jsonObjectFile.keys()

            writer = OutputStreamWriter(FileOutputStream(File(indexPath)))
            val articleValues = HashMap<String, Any>()


            while (jsonObjectFields.hasNext()) {
                val field = jsonObjectFields.next()
                val value = jsonObjectFile.get(field)
                // Only string values reach the template under their own key; numbers, objects and
                // arrays are skipped, apart from the special image_urls case below.
                if (value is String) {
                    articleValues[field] = value

                }
                // The first image becomes the cover, so ["a.jpg","b.jpg"] gives cover_image_url
                // "a.jpg"; an empty array leaves the key unset.
                if (field.equals("image_urls", ignoreCase = true)) {
                    val arr = jsonObjectFile.getJSONArray("image_urls")
                    if (arr.length() > 0) {
                        articleValues["cover_image_url"] = arr.getString(0)
                    }
                }

            }
            articleValues["article_url"] = contentItem!!.articleUrl

            // The putAll calls run after the JSON fields, so on a duplicate key the image library
            // value replaces the JSON value, and the text library value replaces both.
            articleValues.putAll(contentItem!!.imageLibrary as Map<String, Any>)
            articleValues.putAll(contentItem!!.textLibrary as Map<String, Any>)

            val layoutFile = FileReader(templatePath)
            // The template is compiled under the item name, and `use` closes the reader even when
            // compiling fails.
            val m = layoutFile.use { DefaultMustacheFactory().compile(it, contentItem!!.name) }
            m.execute(writer, articleValues)
            writer.flush()
            writer.close()
        } catch (e: FileNotFoundException) {
            TWXLogger.error(e)

        } catch (e: JSONException) {
            TWXLogger.error(e)
        } catch (e: IOException) {
            TWXLogger.error(e)
        } finally {
            // Also closed when reading or rendering failed partway.
            runCatching { writer?.close() }
        }
    }


    override fun onPause() {
        super.onPause()
        // When audio is allowed to play in the background, the web view is left running so its
        // media keeps playing after the page pauses.
        if (TWXReaderSettings.audioPlaysInBackground()) {
            return
        }
        if (webView != null) {
            webView!!.onPause()
        }
    }

    override fun onResume() {
        super.onResume()
        if (webView != null) {
            webView!!.onResume()
        }
    }

    private fun changeToCorrectNavigation() {
        // The navigation tools are shown only while the pager reports this page as visible; a page
        // preloaded off screen does nothing here.
        if ((this.detailViewPager != null) && (detailViewPager!!.isFragmentVisible(this))) {
            this.onDetailPageShowNavigationTools()
        }


    }

    override fun onBackPressed(): Boolean {
        if (webView != null) {
            // Unloads the web content and returns false, so back handling is not consumed here and
            // continues as normal.
            webView!!.unloadWebview()
        }
        return false
    }

    override fun onCreateLoadView() {

        webView = null
        super.onCreateLoadView()

    }

    override fun onCreateContentCompleteView() {
        // Lets the web content switch pager swiping off and on. It is passed only when default
        // paging is enabled; otherwise null is passed.
        val pageChangeCallback = object : TWXViewPager.OnViewPager2Listener {
            override fun onViewPager2Disable(isViewPager2Disable: Boolean) {
                if (isViewPager2Disable)
                    detailViewPager!!.disable()
                else
                    detailViewPager!!.enable()

            }
        }
        // Builds the web view only once per load cycle and only while attached to an activity;
        // repeat calls skip straight to removing the loader.
        if (webView == null && activity!=null) {
            super.onCreateContentCompleteView()
            changeToCorrectNavigation()
            webView = TWXWebView(
                activity!!,
                twxWebViewListener,
                if (!detailViewPager!!.defaultPagingEnabled) null else pageChangeCallback,
                "AllalinContentRepository",
                "AllalinCustomFonts"
            )
            webView!!.setWebViewCallback(this)
            // The hosting activity must implement CustomViewListener, or this cast throws.
            webView!!.setCustomViewListener(activity as TWXWebView.CustomViewListener)
            startLoading()
        }
        //remove loading layout when loading is complete
        if (mainLayout != null && loadingLayout != null) {
            mainLayout!!.removeView(loadingLayout)
        }
    }

    private fun startLoading() {

        CoroutineScope(Dispatchers.IO).launch {
            // Reloads the item by id first, because createTemplate and the URL choice below read
            // the stored fields.
            contentItem = TWXDatabaseHelper.getDatabase(context)!!.itemDao()!!
                .getById(contentItem!!.id)
            createTemplate(context)
            val validationErrors = contentItem!!.validationErrors(activityContext!!)


            // A pdf item is not shown in the web view: it opens through the navigator, the hosting
            // activity is finished, and contentUrl and loadContentItem are never reached.
            val url = if (arrayOf("pdf").contains(contentItem!!.contentType)) {
                TWXNavigator.navigateToContentItem(
                    contentItem,
                    collection,
                    project!!,
                    0,
                    activityContext as Activity,
                    launcher
                )
                (activityContext!! as Activity).finish()

                return@launch
            } else if (!contentItem!!.contentUrlString.isNullOrEmpty()) {
                contentItem!!.contentUrlString
            } else {
                contentItem!!.contentData
            }
            contentUrl = url
            if (contentItem!!.isPackaged) {
                contentUrl = contentItem!!.localURL(activityContext)
            }
            // Switches back to the main thread before loadContentItem, since it works with views.
            withContext(Dispatchers.Main) {
                loadContentItem(validationErrors, this@TWXDetailPageWebviewer)
            }
        }

    }

    // When the page is loaded and fully rendered remove the loader
    override fun onFinishedLoading() {

        if (webView == null) {
            return
        }
        // Fills the layout with a top margin equal to the action bar height, so the web content
        // starts below the bar.
        val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
        val margin = TWXDeviceKit.getActionBarHeight(
            activityContext!!
        )
        TWXPixelKit.setScaledMargins(params, 0f, margin.toFloat(), 0f, 0f, activityContext!!)
        mainLayout!!.removeAllViews()

        // Remove webView from its current parent
        if (webView!!.parent != null) {
            try {
                val parentViewGroup = webView!!.parent as ViewGroup
                parentViewGroup.removeView(webView)
            } catch (e: Exception) {
            }
        }

        mainLayout!!.addView(webView, params)
    }

    override fun onStartLoading() {}
    override fun onError(error: String?) {
        TWXLogger.error(error)
    }

    override fun shouldOverrideUrlLoading(view: WebView?, url: String?, extern: Boolean): Boolean {
        // Trimming every character up to and including a space removes leading and trailing
        // whitespace and control characters before parsing.
        val uri = Uri.parse(url!!.trim { it <= ' ' })

        // internal links are handled by doLoadUrl, except file links which the webview loads itself
        if (uri.scheme != null && TWXUrlNavigator.isAnInternalLink(url)) {
            return if (!url.startsWith("file")) {
                doLoadUrl(view, url, extern)
            } else {
                false
            }
        }
        return doLoadUrl(view, url, extern)
    }

    // load the url of the requested new window through doLoadUrl
    override fun onCreateWindow(view: WebView?, resultMsg: Message?): Boolean {
        // requestFocusNodeHref puts the focused link into the message's "url" entry; when that is
        // null, the hit-test extra is used instead. The method always returns false, so no new
        // window is created and the address is loaded through doLoadUrl as external. On failure
        // the error text includes whatever URL was read so far.
        var url: String? = ""
        try {
            val hrefMessage = view!!.handler.obtainMessage()
            view.requestFocusNodeHref(hrefMessage)
            url = hrefMessage.data.getString("url")
            if (url != null) {
                doLoadUrl(webView, url, true)
            } else {
                val result = view.hitTestResult
                url = result.extra
                doLoadUrl(webView, url, true)
            }
        } catch (e: Exception) {
            val message = context!!.resources.getString(R.string.error_could_not_open, url)
            TWXLogger.error(message, e)
            TWXAlerter.showError(message, context!!)
        }
        return false
    }

    override fun onCloseWindow() {}
    override fun onReceivedTitle(title: String?) {}
    override fun registerWebLinkAnalyticEvent(uri: Uri) {
        // The page sent is pageNumber plus one, so page index 0 is reported as 1.
        TWXNewAnalyticsService.getInstance(activityContext!!)
            ?.trackWebLink(
                project!!,
                collection,
                contentItem,
                pageNumber + 1,
                uri.toString()
            )
    }

    /**
     * Returns true when the URL was handled here and false when the web view should load it. The
     * checks run in this order: the external handler, then token and device-info schemes, any
     * ".pdf" ending, the scroll schemes, http(s) flags, and finally onLoadURL.
     */
    private fun doLoadUrl(view: WebView?, url: String?, extern: Boolean): Boolean {
        val uri = Uri.parse(url)

        if (extern && activity != null) {
            if (TWXUrlNavigator.onLoadUrlOnLoadUri(
                    url,
                    project!!,
                    collection!!,
                    contentItem!!,
                    pageNumber,
                    activity as Activity,
                    launcher,
                    null
                )
            ) {
                return true
            }

        }

        if (uri.scheme != null && uri.scheme.equals(
                "tp-entitlements-get-token",
                ignoreCase = true
            )
        ) {
            // Runs script in the page that hands back the project's entitlement token for the
            // requesting URI.
            TWXJavaScriptKit.runGetEntitlementToken(uri, view!!, project!!.entitlementToken)
            return true
        }
        if (uri.scheme != null && uri.scheme.equals("tp-device-info", ignoreCase = true)) {
            val deviceId = TWXDeviceKit.getUUID(activityContext!!)
            val appVersion = TWXReaderSettings.appVersion(
                activityContext!!
            )
            val appId = TWXReaderSettings.appIdentifier(
                activityContext!!
            )
            TWXJavaScriptKit.runGetDeviceInfo(
                uri,
                webView!!,
                deviceId!!,
                appVersion,
                appId,
                project!!.entitlementToken
            )
            return true
        }
        // The lowercase comparison matches ".PDF" as well, whatever the scheme.
        if (url!!.lowercase(Locale.getDefault()).endsWith(".pdf")) {
            TWXPdfUtil.handlePdf(activity as Activity, this, launcher, url, 0)
            return true
        }

        if (uri.scheme != null && uri.scheme.equals("tp-article-top", ignoreCase = true)) {
            view!!.scrollTo(0, 0)
            return true
        }
        // Scrolls to the end of the page; for example, a contentHeight of 2000 at density 2.0
        // scrolls to y = 4000.
        if (uri.scheme != null && uri.scheme.equals("tp-article-bottom", ignoreCase = true)) {
            // contentHeight is in CSS pixels; the scroll position is in screen pixels.
            view!!.scrollTo(0, (view.contentHeight * resources.displayMetrics.density).toInt())
            return true
        }
        if (uri.scheme != null && (uri.scheme.equals("http", ignoreCase = true) || uri.scheme
                .equals("https", ignoreCase = true))
        ) {
            if (uri.toString().endsWith(".pdf")) {
                TWXNavigator.navigateToExternalPdfController(
                    project,
                    uri.toString().replace(" ", "%20"),
                    collection,
                    contentItem,
                    activityContext!!
                )
            } else if (uri.toString().contains("tp-open-in-device-browser=1")) {
                // The flag is removed whether it is the first query parameter or a later one, so a
                // URL ending in "?tp-open-in-device-browser=1" loses that whole suffix before the
                // device browser opens it.
                val newString = uri.toString()
                    .replace("?tp-open-in-device-browser=1", "")
                    .replace("&tp-open-in-device-browser=1", "")
                TWXNavigator.navigateToBrowser(newString, activityContext!!)
            } else if (uri.toString().contains("tp-open-in-web-browser=1")) {
                TWXUrlNavigator.onLoadUrlOnLoadUri(
                    url,
                    project!!,
                    collection!!,
                    contentItem!!,
                    pageNumber,
                    activity as Activity,
                    launcher,
                    null
                )
            } else {
                // A plain http(s) link with no flag returns false, so the web view loads it in
                // place.
                return false
            }
            return true
        }
        // Any other scheme is left to onLoadURL in the base page.
        return onLoadURL(url, extern)
    }
}
