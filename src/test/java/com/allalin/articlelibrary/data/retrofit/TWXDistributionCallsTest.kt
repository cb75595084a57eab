/*
 * Exercises the reader's application, purchase and download calls under Robolectric against a
 * local server fed from stubs/distribution. The server starts fresh for each test and is handed to
 * the network code through a system property. Each call reports through a callback into an
 * AtomicReference, and await drains the main looper until that reference is filled. Database
 * checks go through db, which runs the Room query on a worker thread and blocks until it returns.
 */
package com.allalin.articlelibrary.data.retrofit

import android.app.Activity
import android.os.Looper
import com.allalin.articlelibrary.data.download.TWXDownloadManager
import com.allalin.articlelibrary.data.download.TWXDownloadSubscribe
import com.allalin.articlelibrary.data.download.models.TWXArticleUpdate
import com.allalin.articlelibrary.data.retrofit.base.TWXRetroCallback
import com.allalin.articlelibrary.data.retrofit.base.TWXRetrofitBase
import com.allalin.articlelibrary.data.retrofit.calls.ApplicationCalls
import com.allalin.articlelibrary.data.retrofit.calls.PurchaseCalls
import com.allalin.articlelibrary.data.room.TWXDatabase
import com.allalin.articlelibrary.data.room.TWXDatabaseHelper
import com.allalin.articlelibrary.kits.TWXFileKit
import com.allalin.stubserver.TWXStubServer
import com.android.billingclient.api.Purchase
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.Collections
import java.util.Date
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicReference

/** The reader's server calls and downloads against the distribution server stand-in in stubs/. */
@RunWith(RobolectricTestRunner::class)
class TWXDistributionCallsTest {

    private lateinit var server: TWXStubServer
    private val activity by lazy { Robolectric.buildActivity(Activity::class.java).setup().get() }

    @Before
    fun startServer() {
        server = TWXStubServer(File("stubs/distribution")).start()
        System.setProperty(TWXRetrofitBase.SERVER_URL_PROPERTY, server.baseUrl)
    }

    @After
    fun stopServer() {
        server.stop()
        // Cleared so that later tests in the same JVM do not reach a stopped server.
        System.clearProperty(TWXRetrofitBase.SERVER_URL_PROPERTY)
    }

    /** Runs the main looper until an answer came (calls answer there or on their own threads). */
    private fun <T> await(result: AtomicReference<T>): T {
        val end = System.currentTimeMillis() + 20_000
        // The deadline is checked before each pass, so a missing answer fails with the message
        // after about 20 seconds instead of hanging the run.
        while (result.get() == null) {
            assertTrue("no answer in time", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return result.get()
    }

    private fun callback(result: AtomicReference<Any>) = object : TWXRetroCallback<Void>() {
        // On success the reference holds the Int status code, and on failure it holds the
        // Throwable. Callers therefore compare the result with a code or cast it, depending on the
        // case they expect.
        override fun onResponse(code: Int, body: Void?) = result.set(code)
        override fun onFailure(t: Throwable?) = result.set(t)
    }

    /** The status code of the application call, or its failure. */
    private fun application(projectId: String, useCache: Boolean): Any {
        val result = AtomicReference<Any>()
        ApplicationCalls.application(activity, projectId, null, useCache, callback(result))
        return await(result)
    }

    /** Room refuses queries on the main thread. */
    private fun <T> db(query: (TWXDatabase) -> T): T =
        Executors.newSingleThreadExecutor().submit(Callable { query(TWXDatabaseHelper.getDatabase(activity)!!) }).get()

    @Test
    fun applicationCallFillsTheDatabaseAndKeepsWhatTheDeviceSet() {
        // With an empty database, even a cached call answers 200 and fills in items such as
        // item-article with a positive content size.
        assertEquals(200, application(PROJECT, true))
        assertTrue(db { it.itemDao().getById("item-article")!!.contentSize } > 0)
        // These fields belong to the device: the offline flag, the last visit, the favourite mark
        // and the entitlement token. The full sync that follows must leave them as they were set
        // here.
        db {
            it.collectionsDao().insert(it.collectionsDao().getRoot(PROJECT)!!.apply { isOffline = true })
            it.itemDao().insert(it.itemDao().getById("item-article")!!.apply { lastVisit = Date(1000) })
            it.projectsDao().insert(it.projectsDao().getProjectById(PROJECT)!!.apply { isFavourite = true; entitlementToken = "token" })
        }

        assertEquals(200, application(PROJECT, false))
        assertTrue(db { it.collectionsDao().getRoot(PROJECT)!!.isOffline })
        assertEquals(Date(1000), db { it.itemDao().getById("item-article")!!.lastVisit })
        val project = db { it.projectsDao().getProjectById(PROJECT)!! }
        assertTrue(project.isFavourite)
        assertEquals("token", project.entitlementToken)

        // Nothing changed on the server since the cached answer
        assertEquals(304, application(PROJECT, true))
    }

    @Test
    fun errorAnswerReachesTheCallbackAsFailure() {
        // The failure's message is the server's JSON error body, so it can be parsed to check the
        // error code and text.
        val error = JSONObject((application("UNKNOWN_PROJECT", false) as Throwable).message!!)
        assertEquals(40100, error.getInt("code"))
        assertEquals("Invalid app key", error.getString("error"))
    }

    @Test
    fun offlineCollectionDownloadUnpacksItemsAndReportsProgress() {
        // The sync runs first so that the project, the root collection and its items exist to be
        // downloaded.
        application(PROJECT, false)
        val (project, root) = db { it.projectsDao().getProjectById(PROJECT)!! to it.collectionsDao().getRoot(PROJECT)!! }
        val updates = Collections.synchronizedList(mutableListOf<TWXArticleUpdate>())
        val completed = AtomicReference<String>()
        val subscriber = object : TWXDownloadSubscribe.TWXDownloaderSubscriber {
            override fun onDownloadOfflineComplete(downloadId: String) = completed.set(downloadId)
            override fun onDownloadArticleUpdate(update: TWXArticleUpdate) {
                updates.add(update)
            }
            override fun onDownloadFailed(update: TWXArticleUpdate) = completed.set("failed: " + update.throwable)
        }
        TWXDownloadSubscribe.subscribe(subscriber)
        // The returned tag is the id that onDownloadOfflineComplete reports. It also appears
        // inside each per-item tag, as offline_<tag>_<itemId>.
        val tag = TWXDownloadManager.getJobManager(activity)!!.startDownloadingCollections(project, arrayOf(root))
        assertEquals(tag, await(completed))
        TWXDownloadSubscribe.remove(subscriber)

        val article = db { it.itemDao().getById("item-article")!! }
        assertTrue(File(article.localPath(activity), "publication.xml").exists())
        assertTrue(updates.any { it.stage == 2 && it.item.id == "item-article" && it.tag == "offline_${tag}_item-article" })
        assertEquals(setOf("item-article", "item-web", "item-pdf"), updates.filter { it.stage == 4 }.map { it.item.id }.toSet())
        assertEquals(3, updates.count { it.stage == 6 })
        // The download also stores the templates the items use, outside each item's own folder.
        assertTrue(File(TWXFileKit.templatesPath(activity), "sample-template.html").exists())
    }

    @Test
    fun purchasesArePostedAndOnlyReceiptsOfTheStoreAreAccepted() {
        application(PROJECT, false)
        val project = db { it.projectsDao().getProjectById(PROJECT)!! }
        fun post(state: Int): Any {
            // Only purchaseState changes between the two posts, and it also sets the token and the
            // order id, so each posted body can be told apart.
            val purchase = Purchase("""{"productId":"com.example.issue1","purchaseTime":1700000000000,"purchaseState":$state,"purchaseToken":"t$state","orderId":"GPA.$state"}""", "")
            val result = AtomicReference<Any>()
            PurchaseCalls.purchase(activity, project, listOf(purchase), callback(result))
            return await(result)
        }

        assertEquals(200, post(1))
        // The second purchase is refused, with a message naming its product.
        assertTrue((post(2) as Throwable).message!!.contains("Purchase not confirmed by the store: com.example.issue1"))
        // server.received keeps the bodies posted to each path. Both posts reach it, the refused
        // one included, and the first one carries order id GPA.1.
        val received = server.received["purchases"]!!
        assertEquals(2, received.size)
        assertEquals("GPA.1", org.json.JSONArray(received[0]).getJSONObject(0).getString("order_id"))
    }

    companion object {
        private const val PROJECT = "YOUR_PROJECT_ID"
    }
}
