/*
 * Robolectric tests of the detail screen, run against a stub server fed from a temporary copy of
 * the sample project. start clones item-web as item-web2, adds item-missing with no files,
 * rewrites items.json, starts the server, points the Retrofit calls at it and loads the
 * application into Room. Only after that load can open read the project, root collection and item
 * rows and start TWXDetailCollectionActivity. Each test then waits with await for pager pages to
 * exist and checks paging, the filled HTML served for each web page, link handling and the error
 * view. stop clears the address so later classes don't reach a stopped server.
 */
package com.allalin.articlelibrary.ui.activities.detail

import com.allalin.articlelibrary.find
import com.allalin.articlelibrary.await
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import androidx.viewpager2.widget.ViewPager2
import com.allalin.articlelibrary.data.retrofit.base.TWXRetroCallback
import com.allalin.articlelibrary.data.retrofit.base.TWXRetrofitBase
import com.allalin.articlelibrary.data.retrofit.calls.ApplicationCalls
import com.allalin.articlelibrary.data.room.TWXDatabase
import com.allalin.articlelibrary.data.room.TWXDatabaseHelper
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.ui.activities.webbrowser.TWXWebBrowserViewController
import com.allalin.articlelibrary.ui.detail.fragment.TWXDetailPage
import com.allalin.articlelibrary.ui.detail.fragment.TWXDetailPageWebviewer
import com.allalin.pageslibrary.views.webview.TWXWebView
import com.allalin.stubserver.TWXStubServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicReference

/**
 * The detail screen on the root collection of the server stand-in's sample project, to which a
 * second web item ("item-web2", after "item-web") and an item without files on the server
 * ("item-missing") are added. The screen pages over article, web, web2 and missing.
 */
@RunWith(RobolectricTestRunner::class)
class TWXDetailScreenTest {

    /**
     * A fresh folder per test keeps the edits made to items.json and index.json away from the
     * checked-in stubs.
     */
    @get:Rule
    val folder = TemporaryFolder()
    private lateinit var server: TWXStubServer
    /**
     * The context comes from a real Activity that has been set up, because ApplicationCalls and
     * the database helper both take it.
     */
    private val context by lazy { Robolectric.buildActivity(Activity::class.java).setup().get() }

    @Before
    fun start() {
        val data = folder.newFolder("distribution")
        // Copying first means every write below changes only this test's copy.
        File("stubs/distribution/$PROJECT").copyRecursively(File(data, PROJECT))
        // item-web2 starts with all of item-web's files; only its index.json is replaced
        // afterwards, so the two pages can be told apart by their body text.
        File(data, "$PROJECT/items/item-web").copyRecursively(File(data, "$PROJECT/items/item-web2"))
        val items = File(data, "$PROJECT/application/items.json")
        val array = JSONArray(items.readText())
        // first throws NoSuchElementException if the sample has no item-web, which stops setup
        // before the server starts.
        val web = (0 until array.length()).map { array.getJSONObject(it) }.first { it.getString("id") == "item-web" }
        File(data, "$PROJECT/items/item-web2/index.json").writeText("""{"body": "The second page has its own text."}""")
        // Copying through toString gives an independent object; putting `web` itself would make
        // the rename change item-web too. The positions 2 and 3 used by the tests depend on these
        // sort orders placing the new items after item-web.
        array.put(JSONObject(web.toString()).put("id", "item-web2").put("name", "sample-web2").put("sort_order", 5))
        // No folder is copied for item-missing, so its entry exists while the server has no files
        // for it.
        array.put(JSONObject(web.toString()).put("id", "item-missing").put("name", "missing").put("sort_order", 6))
        items.writeText(array.toString())
        server = TWXStubServer(data).start()
        System.setProperty(TWXRetrofitBase.SERVER_URL_PROPERTY, server.baseUrl)
        // The reference holds either the status code or the Throwable, so on failure the
        // assertEquals below reports the exception instead of hanging.
        val answer = AtomicReference<Any>()
        ApplicationCalls.application(context, PROJECT, null, false, object : TWXRetroCallback<Void>() {
            override fun onResponse(code: Int, body: Void?) = answer.set(code)
            override fun onFailure(t: Throwable?) = answer.set(t)
        })
        await { answer.get() }
        assertEquals(200, answer.get())
    }

    @After
    fun stop() {
        server.stop()
        System.clearProperty(TWXRetrofitBase.SERVER_URL_PROPERTY)
    }

    @Test
    fun opensOnTheTappedItemAndPagesToTheNext() {
        val activity = open("item-web")
        val pager = await { find(activity.window.decorView) { it is ViewPager2 && it.adapter != null } as ViewPager2? }
        // The pager opens on the tapped item, and item-web is second: article 0, web 1, web2 2,
        // missing 3.
        assertEquals(1, pager.currentItem)
        assertEquals("item-web", await { page(activity, 1) }.contentItem!!.id)

        // Passing false switches pages at once, with no scroll animation left for the looper to
        // run.
        pager.setCurrentItem(2, false)
        assertEquals("item-web2", await { page(activity, 2) }.contentItem!!.id)
        // takeIf keeps waiting until the activity's own contentItem has moved off item-web, which
        // shows the activity follows the pager.
        assertEquals("item-web2", await { activity.contentItem?.takeIf { it.id != "item-web" } }.id)
    }

    @Test
    fun eachWebItemLoadsItsOwnFilledPageFromAServedAddress() {
        val bodies = listOf("This page is built from the sample template with the values of this file.", "The second page has its own text.")
        for ((id, body) in listOf("item-web", "item-web2").zip(bodies)) {
            val activity = open(id)
            val page = await { page(activity, if (id == "item-web") 1 else 2) }
            // The web view is a private field read by reflection; renaming it makes this throw
            // NoSuchFieldException.
            val field = TWXDetailPageWebviewer::class.java.getDeclaredField("webView").apply { isAccessible = true }
            val webView = await { field.get(page) as TWXWebView? }
            val url = await { shadowOf(webView).lastLoadedUrl }
            // The address must sit on the asset host and end in the item's own folder, for example
            // .../item-web2/index.html.
            assertTrue(url, url.startsWith("https://" + TWXWebView.ASSET_HOST + "/") && url.endsWith("/$id/index.html"))
            // This bare request lets the test call the client's interceptor directly, the path
            // that returns the filled page.
            val request = object : WebResourceRequest {
                override fun getUrl() = Uri.parse(url)
                override fun isForMainFrame() = true
                override fun isRedirect() = false
                override fun hasGesture() = false
                override fun getMethod() = "GET"
                override fun getRequestHeaders() = emptyMap<String, String>()
            }
            // The !! fails the test if the client does not intercept the asset address.
            val html = shadowOf(webView).webViewClient.shouldInterceptRequest(webView, request)!!.data.reader().readText()
            assertTrue(html, html.contains("<p>$body</p>"))
        }
    }

    @Test
    fun linkOfTheWebPageOpensTheBrowserOnItsAddress() {
        val activity = open("item-web")
        val webPage = await { page(activity, 1) } as TWXDetailPageWebviewer
        val url = "https://example.org/news"
        // A true result means the page handled the link itself and did not load it in place.
        assertTrue(webPage.shouldOverrideUrlLoading(null, url, true))

        val intent = await { shadowOf(activity).nextStartedActivity }
        assertEquals(TWXWebBrowserViewController::class.java.name, intent.component!!.className)
        val browser = Robolectric.buildActivity(TWXWebBrowserViewController::class.java, intent).setup().get()
        val webView = find(browser.window.decorView) { it is TWXWebView } as TWXWebView
        assertEquals(url, shadowOf(webView).lastLoadedUrl)

        // Opened without a project, the browser pauses its page and goes to the background quietly
        val plain = Robolectric.buildActivity(TWXWebBrowserViewController::class.java, Intent(intent).apply { removeExtra("project") }).setup().pause()
        assertTrue(shadowOf(find(plain.get().window.decorView) { it is TWXWebView } as TWXWebView).wasOnPauseCalled())
        // Idling three seconds runs the main-looper tasks posted with a delay after the pause.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
    }

    @Test
    fun itemWhoseFilesAreMissingShowsTheErrorView() {
        val activity = open("item-missing")
        // item-missing is at position 3; takeIf waits until the page has built its error layout.
        val page = await { page(activity, 3)?.takeIf { it.errorLayout != null } }
        assertTrue(page.errorLayout!!.isAttachedToWindow)
        // A second error replaces the view with its own
        page.onContentItemError("Job was cancelled")
        assertTrue(page.errorLayout!!.isAttachedToWindow)
    }

    /**
     * The casts and !! fail at once if setup did not store the project, the root collection or the
     * item.
     */
    private fun open(itemId: String): TWXDetailCollectionActivity {
        val intent = Intent(context, TWXDetailCollectionActivity::class.java)
            .putExtra("project", db { it.projectsDao().getProjectById(PROJECT) as TWXProject })
            .putExtra("collection", db { it.collectionsDao().getById("root")!! })
            .putExtra("contentItem", db { it.itemDao().getById(itemId) as TWXContentItem })
        return Robolectric.buildActivity(TWXDetailCollectionActivity::class.java, intent).setup().get()
    }

    /** The page of the pager at the position, once it has read its item. */
    private fun page(activity: TWXDetailCollectionActivity, position: Int) =
        activity.supportFragmentManager.fragments.firstOrNull { it is TWXDetailPage && it.position == position && it.contentItem != null } as TWXDetailPage?


    /** Room refuses queries on the main thread. */
    private fun <T> db(query: (TWXDatabase) -> T): T =
        Executors.newSingleThreadExecutor().submit(Callable { query(TWXDatabaseHelper.getDatabase(context)!!) }).get()

    /**
     * PROJECT names both the copied stub folder and the project the server serves.
     */
    companion object {
        private const val PROJECT = "YOUR_PROJECT_ID"
    }
}
