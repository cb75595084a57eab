/*
 * Runs TWXUrlNavigator on links of each kind against a project loaded from TWXStubServer, and
 * checks the intent each link starts, the callbacks it calls or the data it changes. Before each
 * test the stub project is copied into a temporary folder, served, and fetched through
 * ApplicationCalls, so the database holds the project and its root collection. After each test the
 * server stops and its URL property is cleared. Started screens are read from Robolectric's queue
 * one per call to next, and database reads go through a worker thread.
 */
package com.allalin.articlelibrary.ui

import com.allalin.articlelibrary.await
import com.allalin.articlelibrary.find
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.telephony.TelephonyManager
import android.widget.Button
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.allalin.articlelibrary.data.retrofit.base.TWXRetroCallback
import com.allalin.articlelibrary.data.retrofit.base.TWXRetrofitBase
import com.allalin.articlelibrary.data.retrofit.calls.ApplicationCalls
import com.allalin.articlelibrary.data.room.TWXDatabase
import com.allalin.articlelibrary.data.room.TWXDatabaseHelper
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.data.userSettings.TWXCustomVars
import com.allalin.articlelibrary.ui.activities.TWXProjectActivity
import com.allalin.articlelibrary.ui.activities.collection.browse.TWXBrowseCollectionActivity
import com.allalin.articlelibrary.ui.activities.collection.downloads.TWXDownloadsActivity
import com.allalin.articlelibrary.ui.activities.collection.library.TWXLibraryActivity
import com.allalin.articlelibrary.ui.activities.collection.search.TWXSearchActivity
import com.allalin.articlelibrary.ui.activities.detail.TWXDetailCollectionActivity
import com.allalin.articlelibrary.ui.activities.dialog.TWXDialogActivity
import com.allalin.articlelibrary.ui.activities.webbrowser.TWXWebBrowserViewController
import com.allalin.stubserver.TWXStubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicReference

/** The links of pages and cells, on the sample project of the server stand-in (one test a kind of target). */
@RunWith(RobolectricTestRunner::class)
class TWXUrlNavigatorTest {

    @get:Rule
    val folder = TemporaryFolder()
    private lateinit var server: TWXStubServer
    private val activity by lazy { Robolectric.buildActivity(AppCompatActivity::class.java).setup().get() }
    /**
     * Registered directly on the registry under a key, which needs no lifecycle owner and so works
     * on an activity that is already started; results are ignored.
     */
    private val launcher: ActivityResultLauncher<Intent> by lazy {
        activity.activityResultRegistry.register("links", ActivityResultContracts.StartActivityForResult()) {}
    }
    private lateinit var project: TWXProject
    private lateinit var root: TWXCollection

    @Before
    fun start() {
        val data = folder.newFolder("distribution")
        File("stubs/distribution/$PROJECT").copyRecursively(File(data, PROJECT))
        server = TWXStubServer(data).start()
        // The server URL is handed over as a system property, which is why stop must clear it.
        System.setProperty(TWXRetrofitBase.SERVER_URL_PROPERTY, server.baseUrl)
        // Holds either the status code or the failure, so await ends in both cases and the
        // assertion below shows which one came back.
        val answer = AtomicReference<Any>()
        ApplicationCalls.application(activity, PROJECT, null, false, object : TWXRetroCallback<Void>() {
            override fun onResponse(code: Int, body: Void?) = answer.set(code)
            override fun onFailure(t: Throwable?) = answer.set(t)
        })
        assertEquals(200, await { answer.get() })
        // Read once the call has stored the project; this project and its root collection are what
        // the navigators of these tests work on.
        project = db { it.projectsDao().getProjectById(PROJECT)!! }
        root = db { it.collectionsDao().getById("root")!! }
        // History is kept on TWXUrlNavigator itself rather than on an instance, so it is cleared
        // here to keep earlier tests from changing where history back leads.
        TWXUrlNavigator.cleanHistoryBack()
    }

    @After
    fun stop() {
        server.stop()
        System.clearProperty(TWXRetrofitBase.SERVER_URL_PROPERTY)
    }

    @Test
    fun linksOpenTheirScreens() {
        // Links that need no database lookup, each paired with the screen it must start.
        val screens = listOf(
            "tp-search://article" to TWXSearchActivity::class.java,
            "tp-downloads:" to TWXDownloadsActivity::class.java,
            "tp-library:" to TWXLibraryActivity::class.java,
            "tp-paywall:" to TWXDialogActivity::class.java,
            "http://example.com/page.html" to TWXWebBrowserViewController::class.java,
        )
        for ((url, screen) in screens) {
            // The URL is the assertion message, so a failure names the link; start returns true
            // when the link was handled.
            assertTrue(url, navigator(url).start())
            assertEquals(url, screen.name, next().component!!.className)
        }
        // Links looked up in the database: the root collection, and an item by its name
        assertTrue(navigator("tp-collection://root", null).start())
        assertEquals(TWXBrowseCollectionActivity::class.java.name, next().component!!.className)
        // The host names the item and the path its page; the test expects the item with id
        // item-article to be passed as contentItem.
        assertTrue(navigator("tp-pagelink://sample-article/1", null).start())
        val item = next()
        assertEquals(TWXDetailCollectionActivity::class.java.name, item.component!!.className)
        assertEquals("item-article", item.getParcelableExtra<TWXContentItem>("contentItem")!!.id)
        // A project opened without a received link
        TWXNavigator.navigateToProject(PROJECT, null, false, activity, launcher)
        // navigateToProject, given no received link, is expected to start the project screen.
        assertEquals(TWXProjectActivity::class.java.name, next().component!!.className)
    }

    @Test
    fun linksHandOverToOtherApps() {
        // With the SIM reported ready, the tel link below is expected to open the dialer.
        shadowOf(activity.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).setSimState(TelephonyManager.SIM_STATE_READY)
        navigator("mailto:reader@example.com?subject=Hello").start()
        // The mail intent comes wrapped in EXTRA_INTENT of the started intent, as in a chooser, so
        // its subject is read from the inner intent.
        val mail = next().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("Hello", mail.getStringExtra(Intent.EXTRA_SUBJECT))

        navigator("tel:+3212345678").start()
        assertEquals(Intent.ACTION_DIAL, next().action)

        // The test expects the tp-open-in-device-browser parameter to be removed from the URI
        // handed to the outside browser.
        navigator("https://example.com/?tp-open-in-device-browser=1").start()
        assertEquals(Uri.parse("https://example.com/"), next().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.data)

        // Without a store app, rating closes its dialog and remembers the answer
        shadowOf(activity.application).checkActivities(true)
        // checkActivities(true) above makes Robolectric resolve only declared activities, so no
        // store app can be found.
        navigator("tp-appstore-rating:").start()
        val rating = ShadowDialog.getLatestDialog()
        (find(rating.window!!.decorView) { it is Button } as Button).performClick()
        assertFalse(rating.isShowing)
        assertTrue(activity.getSharedPreferences("apprater", 0).contains("remind_later_clicked"))
    }

    @Test
    fun pageLinksMoveWithinTheItemAndHistoryGoesBack() {
        val pages = mutableListOf<Int>()
        // Only page moves within the same item are recorded; loads of the same collection are
        // ignored.
        val pager = object : TWXUrlNavigator.TpCollectionCallback {
            override fun onUrlLoadIsSameCollection(contentItem: TWXContentItem?, pageNumber: Int) {}
            override fun onUrlLoadIsSameContentItem(pageNumber: Int) {
                pages.add(pageNumber)
            }
        }
        // Traced with the final navigator argument of 3 as the last page: next from 1 gives 2,
        // next from 3 gives nothing, last from 0 gives 3, and history back returns to 0, where
        // that jump started, hence [2, 3, 0].
        navigator("tp-next-page:", page = 1).start(pager)
        navigator("tp-next-page:", page = 3).start(pager) // already on the last page
        navigator("tp-last-page:", page = 0).start(pager)
        navigator("tp-history-back:", page = 3).start(pager)
        assertEquals(listOf(2, 3, 0), pages)
        // A page step from a link with no pager to move is still handled
        assertTrue(navigator("tp-next-page:", page = 1).start())
    }

    @Test
    fun actionLinksChangeTheProjectAndUnknownLinksAreRefused() {
        // Each query parameter becomes a custom variable of the project, kept as a string even
        // when it is numeric.
        assertTrue(navigator("tp-set-custom-vars:?color=red&size=2").start())
        assertEquals(mapOf("color" to "red", "size" to "2"), TWXCustomVars.getInstance().getCustomVars(activity, PROJECT))

        db { it.projectsDao().insert(project.apply { entitlementToken = "token" }) }
        assertTrue(navigator("tp-entitlements-clear-token:").start())
        // The clearing happens off the test thread; takeIf gives null until the stored token is
        // gone, which keeps await polling.
        await { db { it.projectsDao().getProjectById(PROJECT)!! }.takeIf { it.entitlementToken == null } }

        var refused: Uri? = null
        val callback = object : TWXUrlNavigator.UrlCallback {
            override fun isUrl() {}
            override fun isNotUrl(uri: Uri) {
                refused = uri
            }
        }
        // Given a UrlCallback, an unknown scheme is reported through isNotUrl and start returns
        // false without starting any screen.
        assertFalse(navigator("unknown:thing").start(callback, null))
        assertEquals(Uri.parse("unknown:thing"), refused)
        assertNull(shadowOf(activity).nextStartedActivity)
        // Once its screen is gone, a navigator refuses every link without a crash
        assertFalse(TWXUrlNavigator("https://example.com/", null, launcher, project, root).start())
    }

    /**
     * Defaults to the root collection and page 0; the final 3 is the page bound that the page-link
     * test traces.
     */
    private fun navigator(url: String, collection: TWXCollection? = root, page: Int = 0) =
        TWXUrlNavigator(url, activity, launcher, project, collection, null, null, page, 3)

    /**
     * nextStartedActivity removes the intent it returns, so each call yields the next started
     * screen; await polls until one is there.
     */
    private fun next(): Intent = await { shadowOf(activity).nextStartedActivity }


    /** Room refuses queries on the main thread. */
    private fun <T> db(query: (TWXDatabase) -> T): T =
        Executors.newSingleThreadExecutor().submit(Callable { query(TWXDatabaseHelper.getDatabase(activity)!!) }).get()

    companion object {
        private const val PROJECT = "YOUR_PROJECT_ID"
    }
}
