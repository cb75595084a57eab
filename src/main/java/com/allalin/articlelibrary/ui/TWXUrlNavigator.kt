/*
 * Routes a link tapped in reader content to the matching in-app action, or reports it as
 * unsupported. A navigator is built for one URL and its reader context, and start tries the
 * companion's handlers in a fixed order, stopping at the first that claims the URL. Handlers
 * either act at once through TWXNavigator and the activity, or hand the work to TWXDatabaseHelper
 * tasks. They report through UrlCallback, TpCollectionCallback and FullReloadCallback. After each
 * handled link, start pushes an entry that undoes it onto a process-wide stack in the companion,
 * and tp-history-back pops that entry and replays it through a new navigator.
 */
package com.allalin.articlelibrary.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.text.TextUtils

import androidx.activity.result.ActivityResultLauncher
import androidx.core.app.NotificationManagerCompat

import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.data.callbacks.TWXCallback
import com.allalin.articlelibrary.data.purchase.TWXRestorePurchaseRepo
import com.allalin.articlelibrary.data.retrofit.calls.RegisterCalls
import com.allalin.articlelibrary.data.room.TWXDatabase
import com.allalin.articlelibrary.data.room.TWXDatabaseHelper
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.data.userSettings.TWXCustomVars
import com.allalin.articlelibrary.data.userSettings.TWXReaderSettings
import com.allalin.articlelibrary.kits.TWXActivityKit
import com.allalin.articlelibrary.kits.TWXCacheKit
import com.allalin.articlelibrary.kits.TWXCrashKit
import com.allalin.articlelibrary.kits.TWXDeviceKit
import com.allalin.articlelibrary.kits.TWXJavaScriptKit
import com.allalin.articlelibrary.kits.TWXTranslationKit
import com.allalin.articlelibrary.kits.core.TWXLogger
import com.allalin.articlelibrary.ui.activities.collection.browse.TWXBrowseCollectionActivity
import com.allalin.articlelibrary.ui.activities.detail.TWXDetailCollectionActivity
import com.allalin.articlelibrary.util.analytics.TWXAnalyticsService
import com.allalin.articlelibrary.util.analytics.TWXNewAnalyticsService
import com.allalin.articlelibrary.util.apprater.TWXAppRater
import com.allalin.articlelibrary.util.categories.TWXString
import com.allalin.pageslibrary.models.interfaces.IPageViewHolder
import com.allalin.pageslibrary.views.webview.TWXWebView

import java.lang.ref.WeakReference
import java.util.Locale

import kotlin.jvm.internal.Ref

/**
 * Holds one URL and the reader context it came from, and is built for a single start call.
 * contentItem, the page numbers and webView matter only to handlers that act inside an article, so
 * they default to empty values. extern is passed unchanged to the collection-navigation database
 * task.
 */
class TWXUrlNavigator(
    url: String,
    activity: Activity?,
    private val launcher: ActivityResultLauncher<Intent>?,
    private val project: TWXProject,
    private val collection: TWXCollection?,
    private val contentItem: TWXContentItem? = null,
    private val webView: TWXWebView? = null,
    private val currentPageNumber: Int = 0,
    private val lastPageNumber: Int = 0,
    private var extern: Boolean = false,
) {

    private val uri: Uri = Uri.parse(if (url.startsWith("www.")) "https://$url" else url)
    /**
     * The activity is held weakly, so a pending navigator does not keep a closed screen alive.
     * Every handler receives activity.get(), read at the moment of the call, and that value is
     * null once the activity has been collected.
     */
    private val activity = WeakReference(activity)
    private var itemId: String? = null

    init {
        // The id is kept only if it holds something besides spaces and control characters (trim
        // with it <= ' '). A blank id therefore reaches the share, page-link and collection
        // handlers as null.
        itemId = if (contentItem != null && contentItem.id.trim { it <= ' ' } != "") {
            contentItem.id
        } else {
            null
        }
    }

    /**
     * Asks the host to rebuild the whole screen. It is passed to the restore-purchase callback and
     * on to the navigator that tp-history-back replays.
     */
    fun interface FullReloadCallback {
        fun onFullReload()
    }

    /**
     * isUrl is reached through finish when a handler has consumed the link. isNotUrl receives the
     * parsed URI when no branch of start matched. The device-info, crash and WhatsApp handlers
     * never call finish, and handlers that start a database task pass the callback on instead of
     * calling it here.
     */
    interface UrlCallback {
        fun isUrl()
        fun isNotUrl(uri: Uri)
    }

    /**
     * Lets the hosting reader switch content without opening a new screen. Page numbers are
     * zero-based: onLoadPageArticle passes indexes from 0 to lastPageNumber, and tp-history-back
     * passes the stored page_number host.
     */
    interface TpCollectionCallback {
        fun onUrlLoadIsSameCollection(contentItem: TWXContentItem?, pageNumber: Int) // new contentItem
        fun onUrlLoadIsSameContentItem(pageNumber: Int) // change page
    }

    /**
     * Convenience entry point with a UrlCallback that ignores handled links. For unmatched links
     * it shows the unsupported-URL error dialog, but only while the activity still exists. Returns
     * the same value as the full start.
     */
    fun start(
        tpCollectionCallback: TpCollectionCallback? = null,
        forceFullReloadCallback: FullReloadCallback? = null
    ): Boolean {
        val urlCallback = object : UrlCallback {
            override fun isUrl() {}

            override fun isNotUrl(uri: Uri) {
                if (this@TWXUrlNavigator.activity.get() != null) {
                    showUnsupportedLinkView(this@TWXUrlNavigator.activity.get(), uri.toString())
                }
            }
        }
        return start(urlCallback, tpCollectionCallback, forceFullReloadCallback)
    }

    /**
     * Runs the handlers in order and stops at the first that returns true, because ||
     * short-circuits. The order decides which handler wins when two could claim a URL, so
     * inserting a handler changes precedence. Returns true when the link was consumed, and false
     * after reporting it through isNotUrl.
     */
    fun start(
        urlCallback: UrlCallback?,
        tpCollectionCallback: TpCollectionCallback?,
        forceFullReloadCallback: FullReloadCallback? = null
    ): Boolean {

        // The first group runs only while the activity is alive, and it needs launcher to be
        // non-null because launcher is asserted here. Example: "tel:0123" fails every check up to
        // onLoadUrlTelephoneLink, which dials and calls finish, so no later handler is evaluated.
        if (
            activity.get() != null && (
                onLoadUrlSignIn(
                    uri,
                    project,
                    collection,
                    activity.get(),
                    urlCallback,
                    launcher!!
                )
                || onLoadUrlSetCustomVars(uri, activity.get(), launcher, project, urlCallback)
                || onLoadUrlLogout(uri, activity.get(), project, collection, urlCallback)
                || onLoadUrlSearchLink(uri, activity.get(), project, urlCallback, launcher)
                || onLoadUrlRateApp(uri, activity.get(), urlCallback)
                || onLoadUrlMailLink(uri, activity.get(), urlCallback)
                || onLoadUrlPaywall(uri, activity.get(), project, collection, urlCallback, launcher)
                || onLoadUrlTelephoneLink(uri, activity.get(), urlCallback)
                || onLoadUrlShare(uri, itemId, activity.get(), project, urlCallback)
                || onLoadUrlNavigateUp(uri, activity.get(), urlCallback)
                || onLoadUrlNavigateTpCollection(
                    uri, activity.get(),
                    project, collection, itemId, urlCallback,
                    tpCollectionCallback, extern, launcher
                )
                || onLoadUrlOnLoadUri(
                    uri, project, collection,
                    contentItem, currentPageNumber, activity.get(), launcher, urlCallback
                )
                || onLoadUrlTpPageLink(
                    uri, activity.get(),
                    project, collection, itemId, currentPageNumber, urlCallback,
                    tpCollectionCallback, launcher
                )
                || onLoadUrlTpRestorePurchase(
                    uri,
                    activity.get(),
                    project,
                    urlCallback,
                    forceFullReloadCallback
                )
                || onLoadUrlTpDownloadsUri(uri, activity.get(), launcher, project, urlCallback)
                || onLoadUrlTpLibraryUri(uri, activity.get(), launcher, project, urlCallback)
                || onLoadPageArticle(uri, currentPageNumber, lastPageNumber, tpCollectionCallback)
                || onLoadHistoryBack(
                    uri,
                    project,
                    collection,
                    contentItem,
                    activity.get(),
                    currentPageNumber,
                    lastPageNumber,
                    urlCallback,
                    tpCollectionCallback,
                    forceFullReloadCallback,
                    launcher
                )
                || onLoadDeviceInfo(uri, project, activity.get(), webView)
            )
        ) {
            // nothing
        } else if (activity.get()?.let { onLoadRegisterTestDevice(uri, project, it) } == true) {
            // nothing
        } else if (
            activity.get()?.let { onLoadWhatsappSend(uri, it) } == true || onLoadCrash(uri) ||
            uri.scheme != null && uri.scheme.equals(TWX_SCHEME_GET_CUSTOM_VARS, true) ||
            uri.toString().contains(WHATSAPP_SHARE)
        ) {
            // nothing
        } else {
            urlCallback?.isNotUrl(uri)
            // Returning here also skips the history bookkeeping below, so unmatched links leave
            // historyBackList, saveHistory and isTpHistoryBack as they were.
            return false
        }

        // History is recorded after the handler ran. It is skipped while a tp-history-back replay
        // is in progress (isTpHistoryBack is set) or when a page step ran past either end
        // (saveHistory was cleared). When the replay went through a nested navigator, that inner
        // start has already reset the flag. This call then passes the tp-history-back URI, which
        // onSaveHistoryBack ignores, so a replay never pushes a new entry.
        if (!isTpHistoryBack && saveHistory) onSaveHistoryBack(uri, contentItem, currentPageNumber)
        // Both flags are one-shot. They are restored here so the next handled URL records history
        // again.
        saveHistory = true
        isTpHistoryBack = false
        return true
    }

    /**
     * Companion state is shared by every navigator in the process. The history stack and its flags
     * therefore persist across screens and instances.
     */
    companion object {

        /**
         * URL schemes recognised by the handlers. Scheme checks use case-insensitive equals,
         * except the tp-store check and the comparisons in getCollectionInWeblink.
         */
        const val TWX_SCHEME_NAV_TO = "navto"
        const val TWX_SCHEME_NEXT_PAGE = "tp-next-page"
        const val TWX_SCHEME_PREVIOUS_PAGE = "tp-previous-page"
        const val TWX_SCHEME_CLOSE = "tp-close"
        const val TWX_SCHEME_SHARE = "tp-share"
        const val TWX_SCHEME_TOOLBAR = "tp-toolbar"
        const val TWX_SCHEME_TOC = "tp-toc"
        private const val TWX_SCHEME_LIBRARY = "tp-library"
        private const val TWX_SCHEME_DOWNLOADS = "tp-downloads"
        private const val TWX_SCHEME_GO_TO_FIRST_PAGE = "tp-first-page"
        private const val TWX_SCHEME_GO_TO_LAST_PAGE = "tp-last-page"
        private const val TWX_SCHEME_RATE_MY_APP = "tp-appstore-rating"
        /**
         * These three prefixes are matched against the start of the lower-cased whole URL, not
         * against the scheme, which is why the telephone prefixes keep their colon.
         */
        private const val TWX_STARTS_WITH_MAIL_TO = "mailto"
        private const val TWX_STARTS_WITH_TELEPHONE_1 = "tel:"
        private const val TWX_STARTS_WITH_TELEPHONE_2 = "callto:"
        private const val TWX_SCHEME_SEARCH = "tp-search"
        private const val TWX_SCHEME_TP_PAYWALL = "tp-paywall"
        private const val TWX_SCHEME_SUBSCRIPTIONS = "tp-subscriptions"
        private const val TWX_SCHEME_SET_CUSTOM_VARS = "tp-set-custom-vars"
        const val TWX_SCHEME_TP_PAGELINK = "tp-pagelink"
        const val WEBLINK = "weblink"
        /**
         * Matched as a substring anywhere in the URL rather than as a scheme.
         */
        const val WHATSAPP_SHARE = "whatsapp://send"
        const val COLLECTION_LINK = "collection-link"
        const val TWX_SCHEME_NEXT_ARTICLE = "tp-next-article"
        const val TWX_SCHEME_PREVIOUS_ARTICLE = "tp-previous-article"
        const val TWX_SCHEME_FIRST_ARTICLE = "tp-first-article"
        const val TWX_SCHEME_LAST_ARTICLE = "tp-last-article"
        const val TWX_SCHEME_ARTICLE_TOP = "tp-article-top"
        const val TWX_SCHEME_ARTICLE_BOTTOM = "tp-article-bottom"

        const val TWX_SCHEME_TP_COLLECTION = "tp-collection"
        const val TWX_SCHEME_NAVIGATE_UP = "tp-navigate-up"
        const val TWX_HOST_SHOW = "show"
        const val TWX_HOST_HIDE = "hide"
        const val TWX_HOST_TOGGLE = "toggle"
        const val TWX_HOST_HAMBURGER_MENU = "hamburger-menu"
        private const val TWX_SCHEME_STORE = "tp-store"
        private const val TWX_HOST_PARENT = "parent"
        /**
         * Appended to a saved entry when a tp-collection link left the current item. When such an
         * entry is popped, the current activity is finished instead of the entry being replayed.
         */
        private const val TWX_NEW_PARENT = "NEW_PARENT"
        private const val TWX_HOST_ROOT = "root"
        /**
         * Set by onLoadHistoryBack while a popped entry is replayed, so the replay is not written
         * back onto the stack. Reset at the end of start and in onSaveHistoryBack.
         */
        private var isTpHistoryBack = false
        /**
         * Stack of URIs that undo earlier actions, newest last. onSaveHistoryBack pushes,
         * onLoadHistoryBack pops, and the downloads and library handlers peek at the top entry.
         */
        internal var historyBackList = mutableListOf<String>()
        /**
         * Cleared for one call when a next or previous page step falls outside the article, so
         * that start does not record it.
         */
        private var saveHistory = true
        /**
         * Set to false by onLoadHistoryBack. Its internal visibility lets other code in the module
         * read or reset it.
         */
        internal var trackAnalytics = true
        const val TWX_SCHEME_GET_CUSTOM_VARS = "tp-get-custom-vars"
        private const val TWX_PAGE_NUMBER = "page_number"
        /**
         * Long spellings accepted alongside the tp- page schemes. onLoadArticlePageOrLocation also
         * accepts them when they make up the entire URL string.
         */
        private const val TWX_FULL_NEXT_PAGE = "goto_next_page"
        private const val TWX_FULL_PREVIOUS_PAGE = "goto_previous_page"
        private const val TWX_FULL_GO_TO_FIRST_PAGE = "goto_first_page"
        private const val TWX_FULL_GO_TO_LAST_PAGE = "goto_last_page"
        private const val TWX_SCHEME_HISTORY_BACK = "tp-history-back"
        private const val TWX_SCHEME_CRASH = "tp-crash"
        const val TWX_FULL_RESTORE_PURCHASES = "tp-restore-purchases"
        const val TWX_SCHEME_DEVICE_INFO = "tp-device-info"
        private const val TWX_REGISTER_TEST_DEVICE = "tp-register-test-device"
        /**
         * Query markers, not schemes. A link containing the device-browser marker opens outside
         * the app once the marker is removed. Either marker makes isAnInternalLink return false.
         */
        const val TWX_SCHEME_OPEN_IN_DEVICE_BROWSER = "tp-open-in-device-browser=1"
        const val TWX_SCHEME_OPEN_IN_WEB_BROWSER = "tp-open-in-web-browser=1"
        const val TWX_SCHEME_ENTITLEMENTS_REGISTER = "tp-entitlements-register"
        const val TWX_SCHEME_ENTITLEMENTS_SIGN_IN = "tp-entitlements-signin"
        const val TWX_SCHEME_ENTITLEMENTS_GET_TOKEN = "tp-entitlements-get-token"
        const val TWX_SCHEME_ENTITLEMENTS_SET_TOKEN = "tp-entitlements-set-token"
        const val TWX_SCHEME_ENTITLEMENTS_CLEAR_TOKEN = "tp-entitlements-clear-token"
        const val TWX_SCHEME_ENTITLEMENT_SET_TOKEN = "tp-entitlement-set-token"
        const val TWX_SCHEME_ENTITLEMENT_GET_TOKEN = "tp-entitlement-get-token"

        /**
         * Both schemes open the paywall through TWXNavigator, differing only in the first argument
         * (0 or 13), and then report the link as handled. The activity must be non-null because it
         * is asserted.
         */
        private fun onLoadUrlPaywall(
            uri: Uri,
            activity: Activity?,
            project: TWXProject,
            collection: TWXCollection?,
            urlCallback: UrlCallback?,
            launcher: ActivityResultLauncher<Intent>
        ): Boolean {
            if (uri.scheme != null && uri.scheme.equals(TWX_SCHEME_TP_PAYWALL, true)) {
                TWXNavigator.navigateToPayWall(0, project, collection, null, true, activity!!, launcher)
                finish(urlCallback)
                return true
            } else if (uri.scheme != null && uri.scheme.equals(TWX_SCHEME_SUBSCRIPTIONS, true)) {
                TWXNavigator.navigateToPayWall(
                    13,
                    project,
                    collection,
                    null,
                    true,
                    activity!!,
                    launcher
                )
                finish(urlCallback)
                return true
            }

            return false
        }

        /**
         * Claims tp-share at once and leaves the work to a database task. OnLoadUrlShareCallback
         * receives an empty Ref holder, the possibly null item id and urlCallback. finish is not
         * called here.
         */
        fun onLoadUrlShare(uri: Uri, itemId: String?, activity: Activity?, project: TWXProject?, urlCallback: UrlCallback?): Boolean {
            if (uri.scheme != null && uri.scheme.equals(TWX_SCHEME_SHARE,true)) {
                val contentItemRef = Ref.ObjectRef<TWXContentItem?>()
                TWXDatabaseHelper.executeTask(
                    activity,
                    OnLoadUrlShareCallback(itemId, contentItemRef, project, activity, urlCallback)
                )
                return true
            }
            return false
        }

        /**
         * Public form used by code outside this class. Shows the translated unsupported-URL error
         * followed by the raw URL, and passes completionCallback to TWXAlerter.showError. The
         * activity is asserted non-null.
         */
        fun showUnsupportedLinkView(activity: Activity?, url: String, completionCallback: TWXCallback?) {
            TWXAlerter.showError(
                TWXTranslationKit.translate(
                    activity!!,
                    R.string.error_unsupported_url
                ) + ": " + url, activity, completionCallback
            )
        }


        /**
         * Same message without a completion callback. Used by the default UrlCallback in start.
         */
        private fun showUnsupportedLinkView(activity: Activity?, url: String) {
            TWXAlerter.showError(
                TWXTranslationKit.translate(
                    activity!!,
                    R.string.error_unsupported_url
                ) + ": " + url, activity
            )
        }


        /**
         * Steps through the current article by index and reports the target through
         * onUrlLoadIsSameContentItem. The article schemes behave exactly like the page schemes
         * here. Returns true for every matched scheme, even when the step is refused or the
         * callback is null, so the chain stops.
         */
        private fun onLoadPageArticle(uri: Uri, pageNumber: Int, lastPageNumber: Int, tpCollectionCallback: TpCollectionCallback?): Boolean {
            if (
                uri.scheme != null && uri.scheme.equals(TWX_SCHEME_NEXT_PAGE, true) ||
                uri.scheme != null && uri.scheme.equals(TWX_FULL_NEXT_PAGE,true) ||
                uri.scheme != null && uri.scheme.equals(TWX_SCHEME_NEXT_ARTICLE, true)
            ) {
                // Example: on page 4 of 0..4, 4 + 1 = 5 exceeds lastPageNumber, so nothing moves
                // and saveHistory is cleared. On page 2 the callback receives 3.
                val newPageNumber = pageNumber + 1
                if (newPageNumber <= lastPageNumber) tpCollectionCallback?.onUrlLoadIsSameContentItem(
                    newPageNumber
                ) else saveHistory = false
                return true
            } else if (
                uri.scheme != null && uri.scheme.equals(TWX_SCHEME_PREVIOUS_PAGE, true) ||
                uri.scheme != null && uri.scheme.equals(TWX_FULL_PREVIOUS_PAGE, true) ||
                uri.scheme != null && uri.scheme.equals(TWX_SCHEME_PREVIOUS_ARTICLE, true)
            ) {
                // Example: on page 0 the target is -1, so nothing moves and the step is not
                // recorded.
                val newPageNumber = pageNumber - 1
                if (newPageNumber >= 0) tpCollectionCallback?.onUrlLoadIsSameContentItem(
                    newPageNumber
                ) else saveHistory = false
                return true
            } else if (
                uri.scheme != null && uri.scheme.equals(TWX_SCHEME_GO_TO_FIRST_PAGE, true) ||
                uri.scheme != null && uri.scheme.equals(TWX_FULL_GO_TO_FIRST_PAGE,true)
            ) {
                // The first-page and last-page jumps are always sent, even when the reader is
                // already there. start records them as page_number entries holding the page that
                // was left.
                tpCollectionCallback?.onUrlLoadIsSameContentItem(0)
                return true
            } else if (
                uri.scheme != null && uri.scheme.equals(TWX_SCHEME_GO_TO_LAST_PAGE, true) ||
                uri.scheme != null && uri.scheme.equals(TWX_FULL_GO_TO_LAST_PAGE,true)
            ) {
                tpCollectionCallback?.onUrlLoadIsSameContentItem(lastPageNumber)
                return true
            }

            return false
        }

        /**
         * tp-pagelink and navto are handled identically. The target is resolved in a database task
         * that receives the current page, the item id and urlCallback. The method claims the link
         * before that task runs.
         */
        private fun onLoadUrlTpPageLink(
            uri: Uri, activity: Activity?, project: TWXProject,
            collection: TWXCollection?, itemId: String?, currentPageNumber: Int, urlCallback: UrlCallback?,
            tpCollectionCallback: TpCollectionCallback?, launcher: ActivityResultLauncher<Intent>
        ): Boolean {

            if (uri.scheme != null && uri.scheme.equals(TWX_SCHEME_TP_PAGELINK, true) ||
                uri.scheme != null && uri.scheme.equals(TWX_SCHEME_NAV_TO, true)) {
                TWXDatabaseHelper.executeTask(
                    activity,
                    OnLoadUrlTpPageLinkCallback(
                        itemId, project, collection, uri, currentPageNumber, activity,
                        tpCollectionCallback, launcher, urlCallback
                    )
                )
                return true
            }

            return false
        }

        /**
         * String overload for callers that hold a raw URL. Parses it and delegates to the Uri
         * version with the same arguments.
         */
        fun onLoadUrlOnLoadUri(
            uri: String?,
            project: TWXProject,
            collection: TWXCollection?,
            contentItem: TWXContentItem?,
            contentItemPage: Int,
            activity: Activity,
            launcher: ActivityResultLauncher<Intent>,
            urlCallback: UrlCallback?
        ): Boolean {
            val uri = Uri.parse(uri)
            return onLoadUrlOnLoadUri(
                uri,
                project,
                collection,
                contentItem,
                contentItemPage,
                activity,
                launcher,
                urlCallback
            )
        }

        fun isAnInternalLink(url: String): Boolean {
            return url.contains(TWX_SCHEME_OPEN_IN_DEVICE_BROWSER).not()
                    && url.contains(TWX_SCHEME_OPEN_IN_WEB_BROWSER).not()
                    && (
                        (url.startsWith("http") || url.startsWith("www") || url.startsWith("file") )
                        && !url.endsWith(".pdf")
                   )
        }

        /**
         * Handles http, https and file links only when a collection is known. Without a collection
         * these links fall through to the later handlers. Web-link analytics are sent only when
         * there is a current item, with the page made one-based (index 2 is tracked as page 3).
         */
        private fun onLoadUrlOnLoadUri(uri: Uri, project: TWXProject, collection: TWXCollection?, contentItem: TWXContentItem?, contentItemPage: Int, activity: Activity?, launcher: ActivityResultLauncher<Intent>, urlCallback: UrlCallback?): Boolean {
            if (
                collection != null && uri.scheme != null && (
                        uri.scheme.equals("http", true) ||
                        uri.scheme.equals("https", true) ||
                        uri.scheme.equals("file", true)
                )
            ) {

                // Track Web link
                if (contentItem != null) {
                    TWXNewAnalyticsService.getInstance(activity!!)
                        ?.trackWebLink(
                            project,
                            collection,
                            contentItem,
                            contentItemPage + 1,
                            uri.toString()
                        )
                }

                // PDF detection looks only at the end of the whole string, so "a.pdf?x=1" is not
                // treated as a PDF. Local files open in the in-app PDF controller from their path.
                // Remote PDFs go to the external PDF controller with spaces encoded as %20.
                if (uri.toString().endsWith(".pdf")) {

                    if (uri.scheme.equals("file", true)) {
                        TWXNavigator.navigateToPDFController(
                            uri.path,
                            project,
                            collection,
                            activity!!, launcher,
                            contentItem, project.title, 0
                        )
                    } else {
                        TWXNavigator.navigateToExternalPdfController(
                            project,
                            uri.toString().replace(" ", "%20"),
                            collection,
                            contentItem,
                            activity!!
                        )
                    }
                }
                 else if (uri.toString().contains(TWX_SCHEME_OPEN_IN_DEVICE_BROWSER)) {
                    TWXNavigator.navigateToBrowser(
                      uri.toString()
                          .replace("?$TWX_SCHEME_OPEN_IN_DEVICE_BROWSER&", "?")
                          .replace("?$TWX_SCHEME_OPEN_IN_DEVICE_BROWSER", "")
                          .replace("&$TWX_SCHEME_OPEN_IN_DEVICE_BROWSER", ""), activity!!
                    )
                } else {
                    // Every other web or file link opens in the in-app browser at the current
                    // page, including links that carry the web-browser marker.
                    TWXNavigator.navigateToInternalBrowser(
                        uri.toString(),
                        project,
                        collection,
                        contentItem,
                        contentItemPage, activity!!
                    )
                }
                finish(urlCallback)
                return true
            }
            return false
        }

        /**
         * Handles tp-collection and tp-store. For tp-collection the host picks the action:
         * "parent" closes the screen, and "root" with no path goes to the root collection. Any
         * other host is an item name, with an optional collection name in the first path segment.
         * Returns false when the host or path is missing, so later handlers can try the link.
         */
        private fun onLoadUrlNavigateTpCollection(
            uri: Uri, activity: Activity?, project: TWXProject,
            collection: TWXCollection?, contentItemId: String?, urlCallback: UrlCallback?,
            tpCollectionCallback: TpCollectionCallback?, extern: Boolean, launcher: ActivityResultLauncher<Intent>
        ): Boolean {
            if (uri.scheme != null && uri.scheme.equals(TWX_SCHEME_TP_COLLECTION, true)) {
                val host = uri.host
                var path: String? = null
                var collectionName: String? = null
                if (uri.path != null && uri.path!!.isNotEmpty()) {
                    // The path is lower-cased and loses its first slash, and only its first
                    // segment is the collection name. Example: "/News/3" gives path "news/3" and
                    // collectionName "news".
                    path = uri.path!!.lowercase(Locale.getDefault()).replaceFirst("/", "")
                    collectionName = if (path.contains("/")) path.split("/")[0] else path
                }
                if (host != null) {
                    if (host.equals(TWX_HOST_PARENT, true)) {
                        TWXActivityKit.finishWithMessage(
                            TWXActivityKit.MESSAGE_JUST_BACK,
                            activity!!
                        )
                        finish(urlCallback)
                    } else if (host.equals(TWX_HOST_ROOT, true) && collectionName == null) {
                        // Root is handled only when the path names no collection. With no current
                        // collection, the root is looked up in a database task. On a non-root
                        // collection, the screen closes with MESSAGE_GO_TO_ROOT. On a root
                        // collection nothing happens, yet the method still returns true.
                        if (collection == null) {
                            TWXDatabaseHelper.executeTask(
                                activity,
                                OnLoadUrlNavigateTpRootCallback(project, activity, launcher, urlCallback)
                            )
                        } else if (!collection.isRoot) {
                            TWXActivityKit.finishWithMessage(
                                TWXActivityKit.MESSAGE_GO_TO_ROOT,
                                activity!!
                            )
                            finish(urlCallback)
                        }
                    } else if (uri.path != null && uri.host != null) {
                        // The host is the item name, lower-cased before lookup.
                        val itemName = uri.host!!.lowercase(Locale.getDefault())
                        var indexPage: Int
                        // indexPage is zero-based, and a fragment wins: "#4" gives 3. Otherwise
                        // the second segment of the trimmed path is used, so a trimmed path of
                        // "news/3" gives 2. A single segment, a non-numeric value or any other
                        // exception yields 0.
                        indexPage = try {
                            if (uri.fragment != null && !TextUtils.isEmpty(uri.fragment)) {
                                Integer.valueOf(uri.fragment!!) - 1
                            } else if (uri.path == null) {
                                0
                            } else if (!uri.path!!.contains("/")) {
                                // no page number in the path
                                0
                            } else {
                                // page number is the second path segment
                                Integer.valueOf(TWXString.trimStringByString(uri.path!!, "/").split("/")[1]) - 1
                            }
                        } catch (e: Exception) {
                            0
                        }

                        // The lookup and the move run in a database task. It receives the target,
                        // the current collection, the item id, the extern flag and both callbacks.
                        // This method claims the link before that task runs.
                        TWXDatabaseHelper.executeTask(
                            activity, OnLoadUrlNavigateTpPageCallback(
                                itemName, project, collectionName, urlCallback, uri,
                                tpCollectionCallback, contentItemId, indexPage,
                                collection, extern, activity, launcher,
                            )
                        )
                    } else {
                        return false
                    }
                } else {
                    return false
                }
            } else if (uri.scheme == TWX_SCHEME_STORE) {
                // tp-store is compared case-sensitively with ==, and a null host makes the method
                // return false. Only the "show" host is handled, and it behaves like root. With no
                // collection it starts a database task, on a non-root collection it closes the
                // screen with MESSAGE_GO_TO_ROOT, and on a root collection it does nothing.
                val host = uri.host ?: return false
                when (host) {
                    TWX_HOST_SHOW -> {
                        if (collection == null) {
                            TWXDatabaseHelper.executeTask(
                                activity,
                                OnLoadUrlNavigateTpStoreCallback(project, activity, launcher, urlCallback)
                            )
                        } else if (!collection.isRoot) {
                            TWXActivityKit.finishWithMessage(
                                TWXActivityKit.MESSAGE_GO_TO_ROOT,
                                activity!!
                            )
                            finish(urlCallback)
                        }
                    }
                    else -> {
                        return false
                    }
                }
            } else {
                return false
            }
            return true
        }


        private fun onLoadUrlNavigateUp(uri: Uri, activity: Activity?, urlCallback: UrlCallback?): Boolean {
            if (uri.scheme != null && uri.scheme.equals(TWX_SCHEME_NAVIGATE_UP, true) && uri.host != null) {
                try {
                    val levels = uri.host!!.toInt()
                    if (levels > 0) {
                        TWXActivityKit.finishWithNavigateUp(activity!!, levels)
                    }
                    finish(urlCallback)
                    return true
                } catch (e: Exception) {
                }
            }
            return false
        }

        /**
         * Checks the lower-cased whole URL, so "TEL:123" and "callto:123" both dial. The original
         * string, not the lower-cased one, is passed to the dialer.
         */
        fun onLoadUrlTelephoneLink(uri: Uri, activity: Activity?, urlCallback: UrlCallback?): Boolean {
            if (uri.scheme != null && (uri.toString().lowercase(Locale.getDefault()).startsWith(TWX_STARTS_WITH_TELEPHONE_1) || uri.toString().lowercase(Locale.getDefault()).startsWith(TWX_STARTS_WITH_TELEPHONE_2))) {
                TWXNavigator.navigateToCall(activity!!, uri.toString())
                finish(urlCallback)
                return true
            }
            return false
        }

        /**
         * Any URL whose lower-cased text begins with "mailto" opens the email sheet with the
         * parsed URI.
         */
        fun onLoadUrlMailLink(uri: Uri, activity: Activity?, urlCallback: UrlCallback?): Boolean {
            if (uri.scheme != null && uri.toString().lowercase(Locale.getDefault()).startsWith(TWX_STARTS_WITH_MAIL_TO)) {
                TWXNavigator.navigateToEmailSheet(uri, activity!!)
                finish(urlCallback)
                return true
            }
            return false
        }

        /**
         * Shows the rating dialog and reports the link as handled. The activity is asserted
         * non-null.
         */
        private fun onLoadUrlRateApp(uri: Uri, activity: Activity?, urlCallback: UrlCallback?): Boolean {
            if (uri.scheme != null && uri.scheme.equals(TWX_SCHEME_RATE_MY_APP, true)) {
                TWXAppRater.showRateDialog(activity!!)
                finish(urlCallback)
                return true
            }
            return false
        }


        private fun onLoadUrlSearchLink(uri: Uri, activity: Activity?, project: TWXProject, urlCallback: UrlCallback?, launcher: ActivityResultLauncher<Intent>): Boolean {

            if (uri.scheme != null && uri.scheme.equals(TWX_SCHEME_SEARCH, true)) {
                TWXNavigator.navigateToSearch(uri.host, project, activity!!, launcher)
                finish(urlCallback)
                return true
            }
            return false
        }

        private fun onLoadUrlTpDownloadsUri(uri: Uri, activity: Activity?, launcher: ActivityResultLauncher<Intent>, project: TWXProject, urlCallback: UrlCallback?): Boolean {
            val blockedClose = historyBackList.size > 0 && Uri.parse(historyBackList[historyBackList.size - 1]).scheme.equals(TWX_SCHEME_DOWNLOADS, true)
            if (uri.scheme != null && uri.scheme.equals(TWX_SCHEME_DOWNLOADS, true)) {
                if (!blockedClose) {
                    TWXNavigator.navigateToDownloads(uri.host, project, activity!!, launcher)
                }
                finish(urlCallback)
                return true
            }
            return false
        }


        /**
         * Same rule as for downloads: a library link directly after a library entry in the history
         * is claimed without opening another screen.
         */
        private fun onLoadUrlTpLibraryUri(uri: Uri, activity: Activity?, launcher: ActivityResultLauncher<Intent>, project: TWXProject, urlCallback: UrlCallback?): Boolean {
            val blockedClose = historyBackList.size > 0 && Uri.parse(
                historyBackList[historyBackList.size - 1]
            ).scheme.equals(TWX_SCHEME_LIBRARY, true)
            if (uri.scheme != null && uri.scheme.equals(TWX_SCHEME_LIBRARY, true)) {
                if (!blockedClose) TWXNavigator.navigateToLibrary(
                    uri.host,
                    project,
                    activity!!,
                    launcher
                )
                finish(urlCallback)
                return true
            }
            return false
        }

        /**
         * Stores the variables from the URI for this project. A full reload with a progress
         * display is then forced, but only on the two collection activity types. On any other
         * activity the values are stored without a reload.
         */
        private fun onLoadUrlSetCustomVars(uri: Uri, context: Activity?, launcher: ActivityResultLauncher<Intent>, project: TWXProject, urlCallback: UrlCallback?): Boolean {
            if (uri.scheme != null && uri.scheme.equals(TWX_SCHEME_SET_CUSTOM_VARS, true)) {
                TWXCustomVars.getInstance().process(context!!, uri, project.id)

                if (context is TWXBrowseCollectionActivity) {
                    context.forceFullReloadWithHUD(launcher)
                } else if (context is TWXDetailCollectionActivity) {
                    context.forceFullReloadWithHUD(launcher)
                }

                finish(urlCallback)

                return true
            }
            return false
        }

        /**
         * Starts a TWXRestorePurchaseRepo with a callback holding the activity, project and reload
         * callback. finish is called right after start() returns. The project and activity are
         * asserted non-null.
         */
        fun onLoadUrlTpRestorePurchase(uri: Uri, context: Activity?, project: TWXProject?, urlCallback: UrlCallback?, fullReloadCallback: FullReloadCallback?): Boolean {
            if (uri.scheme != null && uri.scheme.equals(TWX_FULL_RESTORE_PURCHASES,true)) {
                TWXRestorePurchaseRepo(
                    OnLoadUrlTpRestorePurchaseCallback(context, project, fullReloadCallback),
                    project!!,
                    context!!
                ).start()
                finish(urlCallback)
                return true
            }
            return false
        }

        /**
         * Before the database task, the session-ending steps run in this order: sign out in
         * analytics, clear the web cache, log, track the logout, and stop the project session.
         * Both analytics instances are asserted non-null. finish is not called here; urlCallback
         * goes to OnLoadUrlLogoutCallback.
         */
        private fun onLoadUrlLogout(uri: Uri, context: Activity?, project: TWXProject, collection: TWXCollection?, urlCallback: UrlCallback?): Boolean {
            if (uri.scheme != null && uri.scheme.equals(TWX_SCHEME_ENTITLEMENTS_CLEAR_TOKEN,true)) {

                // Stop session
                TWXAnalyticsService.getInstance(context!!)!!.signoutFromProject(project)
                TWXCacheKit.clearWebCache()
                TWXLogger.info("Entitlement LOGOUT succeed")
                TWXNewAnalyticsService.getInstance(context)!!.trackEntitlementLogout(project)
                TWXNewAnalyticsService.getInstance(context)!!.stopSessionForProject(project)

                TWXDatabaseHelper.executeTask(
                    context,
                    OnLoadUrlLogoutCallback(project, collection, context, urlCallback)
                )

                return true
            }
            return false
        }

        /**
         * Shared way for handlers to report a consumed link. A null callback is ignored.
         */
        internal fun finish(urlCallback: UrlCallback?) {
            urlCallback?.isUrl()
        }

        /**
         * Opens the entitlements sign-in only if the project supports entitlements. The link is
         * claimed and finish is called either way, so on other projects it does nothing visible.
         */
        private fun onLoadUrlSignIn(
            uri: Uri,
            project: TWXProject,
            collection: TWXCollection?,
            context: Activity?,
            urlCallback: UrlCallback?,
            launcher: ActivityResultLauncher<Intent>
        ): Boolean {
            if (uri.scheme != null && uri.scheme.equals(
                    TWX_SCHEME_ENTITLEMENTS_SIGN_IN,
                    true
                )
            ) {
                if (project.supportsEntitlements()) TWXNavigator.navigateToEntitlementsForProject(
                    project,
                    collection,
                    null,
                    true,
                    context!!,
                    launcher
                )
                finish(urlCallback)
                return true
            }
            return false
        }

        /**
         * Reads the device UUID, app version and app identifier, and passes them with the
         * project's entitlement token to JavaScript in the web view. Without a web view the values
         * are read and dropped, yet the link still counts as handled. finish is not called, and
         * the UUID is asserted non-null.
         */
        private fun onLoadDeviceInfo(
            uri: Uri,
            project: TWXProject,
            context: Activity?,
            webView: TWXWebView?
        ): Boolean {
            if (uri.scheme != null && uri.scheme.equals(
                    TWX_SCHEME_DEVICE_INFO,
                    true
                )
            ) {
                val deviceUuid = TWXDeviceKit.getUUID(context!!)
                val version = TWXReaderSettings.appVersion(context)
                val appIdentifier = TWXReaderSettings.appIdentifier(context)
                webView?.let {
                    TWXJavaScriptKit.runGetDeviceInfo(
                        uri,
                        it,
                        deviceUuid!!,
                        version,
                        appIdentifier,
                        project.entitlementToken
                    )
                }
                return true
            }
            return false
        }

        /**
         * Registers the device only when reviewer mode is off and notifications are enabled.
         * Otherwise it shows a message built from the conditions that failed, with the
         * notification text added after a space. start runs it in its own branch, needing only a
         * live activity, and finish is not called.
         */
        private fun onLoadRegisterTestDevice(
            uri: Uri,
            project: TWXProject,
            context: Activity?
        ): Boolean {
            if (uri.scheme != null && uri.scheme.equals(
                    TWX_REGISTER_TEST_DEVICE, true
                )
            ) {
                val isPushNotificationEnabled =
                    NotificationManagerCompat.from(context!!).areNotificationsEnabled()
                if (!TWXReaderSettings.isReviewerMode && isPushNotificationEnabled) {
                    RegisterCalls.registerTestDevice(
                        context,
                        project,
                        OnLoadRegisterTestDeviceCallback(context)
                    )
                } else {
                    val msgError: String = if (TWXReaderSettings.isReviewerMode) {
                        TWXTranslationKit.translate(
                            context,
                            R.string.settings_unable_to_register_test_device
                        )
                    } else {
                        ""
                    }
                    val msgPushNotificationError: String =
                        if (!isPushNotificationEnabled) {
                            "$msgError ${
                                TWXTranslationKit.translate(
                                    context,
                                    R.string.settings_push_notification_not_enabled
                                )
                            }"
                        } else {
                            msgError
                        }

                    TWXAlerter.showMessage(
                        TWXTranslationKit.translate(
                            context,
                            R.string.settings_register_test_device_title
                        )
                    ,
                        msgPushNotificationError,
                        TWXTranslationKit.translate(context,R.string.ok), context, null
                    )
                }
                return true
            }
            return false
        }

        /**
         * Sends the "text" query parameter as plain text to the WhatsApp package with ACTION_SEND.
         * Any exception, such as no activity being found for the intent, is swallowed and false is
         * returned. start still treats the URL as handled because it checks for the substring
         * separately.
         */
        private fun onLoadWhatsappSend(uri: Uri, context: Activity): Boolean {
            if(uri.toString().contains(WHATSAPP_SHARE)) {
                try {
                    val sendIntent = Intent()
                    sendIntent.action = Intent.ACTION_SEND
                    sendIntent.putExtra(Intent.EXTRA_TEXT, uri.getQueryParameter("text"))
                    sendIntent.type = "text/plain"
                    sendIntent.setPackage("com.whatsapp")
                    context.startActivity(sendIntent)
                    return true
                } catch (e: java.lang.Exception){ }
            }
            return false
        }

        /**
         * Calls TWXCrashKit.generateCrash and claims the link. start checks it in its last branch,
         * which does not need the activity.
         */
        private fun onLoadCrash(uri: Uri): Boolean {
            if (uri.scheme != null && uri.scheme.equals(TWX_SCHEME_CRASH, true)) {
                TWXCrashKit.generateCrash()
                return true
            }
            return false
        }

        /**
         * Pushes an entry that undoes the given action. A page step stores the opposite step, and
         * a jump to the first or last page stores the page that was left. An article step stores a
         * one-based page link back to the current item, and any other URI stores itself. Called
         * from start and from onLoadArticlePageOrLocation. It does nothing while isTpHistoryBack
         * is set, and it always clears that flag.
         */
        fun onSaveHistoryBack(uri: Uri?, contentItem: TWXContentItem?, currentPageNumber: Int) {
            if (!isTpHistoryBack) {
                var saveThis: String? = null
                try {
                    if (uri != null && !TextUtils.isEmpty(
                            uri.scheme
                        ) && !uri.scheme.equals(TWX_SCHEME_HISTORY_BACK, true)
                    ) {

                        if (uri.scheme.equals(TWX_SCHEME_NEXT_PAGE, true) || uri.scheme.equals(
                                TWX_FULL_NEXT_PAGE,
                                true
                            )
                        ) {
                            saveThis = "tp-previous-page://"
                        } else if (uri.scheme.equals(TWX_SCHEME_PREVIOUS_PAGE, true) || uri.scheme.equals(
                                TWX_FULL_PREVIOUS_PAGE,
                                true
                            )
                        ) {
                            saveThis = "tp-next-page://"
                        } else if (uri.scheme.equals(TWX_SCHEME_GO_TO_LAST_PAGE, true) || uri.scheme.equals(
                                TWX_FULL_GO_TO_LAST_PAGE,
                                true
                            ) || uri.scheme.equals(TWX_SCHEME_GO_TO_FIRST_PAGE, true) || uri.scheme.equals(
                                TWX_FULL_GO_TO_FIRST_PAGE,
                                true
                            )
                        ) {
                            // currentPageNumber is the index before the jump, so going back
                            // returns to it.
                            saveThis = "$TWX_PAGE_NUMBER://$currentPageNumber"
                        } else if ((uri.scheme.equals(TWX_SCHEME_NEXT_ARTICLE,true) || uri.scheme.equals(TWX_SCHEME_PREVIOUS_ARTICLE,true)) && contentItem != null) {
                            saveThis = "${TWX_SCHEME_TP_PAGELINK}://${contentItem.name}/" + (currentPageNumber + 1)
                        } else if (uri.scheme.equals(TWX_SCHEME_TP_PAGELINK,true) ||uri.scheme.equals(TWX_SCHEME_TP_COLLECTION,true)) {
                            if (contentItem != null) {
                                // If the link targets the current item, by name or id and ignoring
                                // case, only the page is saved. Otherwise a page link back to the
                                // current item is saved. For tp-collection the NEW_PARENT marker
                                // is appended, so going back finishes the screen that link opened.
                                // Without a current item, nothing is saved for these schemes.
                                if (uri.host!!.split("/".toRegex()).toTypedArray()[0].equals(contentItem.name,true) ||
                                        uri.host!!.split("/".toRegex()).toTypedArray()[0].equals(contentItem.id,true)) {
                                    saveThis = "$TWX_PAGE_NUMBER://$currentPageNumber"
                                } else {
                                    saveThis =
                                        "${TWX_SCHEME_TP_PAGELINK}://${contentItem.name}/" + (currentPageNumber + 1)
                                }
                                if (uri.scheme.equals(TWX_SCHEME_TP_COLLECTION, true)) {
                                    saveThis += TWX_NEW_PARENT
                                }
                            }
                        } else {
                            saveThis = uri.toString()
                        }
                    } else if (uri == null && contentItem != null) {
                        // With no URI, the item's current position is saved as a one-based page
                        // link.
                        saveThis = "${TWX_SCHEME_TP_PAGELINK}://${contentItem.name}/" + (currentPageNumber + 1)
                    }
                } catch (e: NullPointerException) {
                    // A null host, or another null failure above, discards the entry instead of
                    // letting the exception escape.
                    saveThis = null
                }
                // When saveThis is null, nothing is pushed.
                saveThis?.let { historyBackList.add(it) }
            }
            isTpHistoryBack = false
        }

        private fun onLoadHistoryBack(
            uri: Uri, project: TWXProject, collection: TWXCollection?,
            contentItem: TWXContentItem?, context: Activity?, currentPageNumber: Int, lastPageNumber: Int,
            urlCallback: UrlCallback?, tpCollectionCallback: TpCollectionCallback?, fullReloadCallback:
            FullReloadCallback?, launcher: ActivityResultLauncher<Intent>
        ): Boolean {
            if (uri.scheme != null && uri.scheme.equals(TWX_SCHEME_HISTORY_BACK,true)) {
                isTpHistoryBack = true
                trackAnalytics = false

                var historyBackUri: Uri
                if(historyBackList.size > 0) {
                    historyBackUri = Uri.parse(historyBackList[historyBackList.size - 1])
                    historyBackList.removeAt(historyBackList.size - 1)
                } else {
                    historyBackUri = Uri.parse("$TWX_SCHEME_TP_COLLECTION://$TWX_HOST_PARENT")
                }

                // A NEW_PARENT entry finishes the activity directly. The activity is asserted
                // non-null.
                if(historyBackUri.toString().contains(TWX_NEW_PARENT)) {
                    context!!.finish()
                } else {
                    // page_number entries go straight to the collection callback as a zero-based
                    // index. Without a callback they are replayed by a new navigator, whose chain
                    // has no handler for page_number, so they end in isNotUrl.
                    if (historyBackUri.scheme.equals(TWX_PAGE_NUMBER,true) && tpCollectionCallback != null) {
                        tpCollectionCallback.onUrlLoadIsSameContentItem(Integer.parseInt(historyBackUri.host!!))
                    } else {
                        // Every other entry runs through a fresh navigator with the same context
                        // but no web view. It therefore passes through the same handler chain as a
                        // tapped link.
                        TWXUrlNavigator(
                            historyBackUri.toString(),
                            context,
                            launcher,
                            project,
                            collection,
                            contentItem, null,
                            currentPageNumber,
                                lastPageNumber
                        ).start(urlCallback, tpCollectionCallback, forceFullReloadCallback = fullReloadCallback)
                    }
                }
                return true
            }
            return false
        }

        /**
         * Replaces the shared stack with a new empty list and always returns true.
         */
        fun cleanHistoryBack(): Boolean {
            historyBackList = mutableListOf()
            return true
        }

        fun onLoadArticlePageOrLocation(uri: Uri, pagesView: IPageViewHolder?): IPageViewHolder? {
            if (pagesView == null) return null
            if ((uri.scheme != null && uri.scheme.equals(
                    TWX_SCHEME_NEXT_PAGE, true
                ) || uri.toString().equals(TWX_FULL_NEXT_PAGE, true))
                && pagesView.currentPage + 1 <= pagesView.pagesCount - 1
            ) {
                pagesView.showNextPage(false)
            } else if ((uri.scheme != null && uri.scheme.equals(
                    TWX_SCHEME_PREVIOUS_PAGE, true
                ) || uri.toString().equals(TWX_FULL_PREVIOUS_PAGE, true))
                && pagesView.currentPage - 1 >= 0
            ) {
                pagesView.showPreviousPage(false)
            } else if (uri.scheme != null && uri.scheme.equals(
                    TWX_SCHEME_GO_TO_FIRST_PAGE,true
                ) || uri.toString().equals(TWX_FULL_GO_TO_FIRST_PAGE,true)
            ) {
                // With a single page or none, going to the first page resets the view instead of
                // selecting index 0.
                if (pagesView.pagesCount <= 1) {
                    pagesView.showPreviousPage(false)
                    pagesView.onReset(false, null)
                } else {
                    pagesView.showPage(0, true)
                }
            } else if (uri.scheme != null && uri.scheme.equals(
                    TWX_SCHEME_GO_TO_LAST_PAGE,true
                ) || uri.toString().equals(TWX_FULL_GO_TO_LAST_PAGE,true)
            ) {
                pagesView.showPage(pagesView.pagesCount - 1, true)
            } else if (uri.scheme != null && uri.scheme.equals(TWX_SCHEME_ARTICLE_TOP,true)) {
                // Article top resets the view, and article bottom scrolls to the end of the page.
                // onSaveHistoryBack has no inverse for either, so both are saved as the URI
                // itself.
                pagesView.onReset(false, null)
            } else if (uri.scheme != null && uri.scheme.equals(TWX_SCHEME_ARTICLE_BOTTOM,true)) {
                pagesView.goToBottomOfPage(false)
            } else {
                return null
            }

            onSaveHistoryBack(uri = uri, contentItem = null, currentPageNumber = pagesView.currentPage)
            return pagesView
        }

        /**
         * Finds the collection that a link item points to, using its contentData. Scheme matching
         * here is case-sensitive. A tp-collection link is looked up by its lower-cased host. A
         * tp-pagelink link finds the item by its lower-cased name and returns that item's
         * collection. Any other scheme, a null host or a null database gives null.
         */
        fun getCollectionInWeblink(item: TWXContentItem, database: TWXDatabase?): TWXCollection? {
            val uri = Uri.parse(item.contentData)
            if (uri.scheme.equals(TWX_SCHEME_TP_COLLECTION)) {
                val title = uri.host?.lowercase(Locale.getDefault())
                if (title != null) {
                    return database?.collectionsDao()?.find(title)
                }
            } else if (uri.scheme.equals(TWX_SCHEME_TP_PAGELINK)) {
                val title = uri.host?.lowercase(Locale.getDefault())
                if (title != null) {
                    val contentItem = database?.itemDao()?.findByName(title)
                    if (contentItem != null) {
                        return database?.collectionsDao()?.getById(contentItem.collectionId)
                    }
                }
            }
            return null
        }

    }
}
