/*
 * Opens the browse, library, downloads and search screens on a project fetched from TWXStubServer,
 * and checks what each lists and which screen a click leads to. Setup copies the stub project,
 * appends the extra collections and items to its JSON before the server starts, then loads the
 * project into the database. Each test reads the project and collections back from there to build
 * the screen's intent. The local await idles the main looper between polls so posted and delayed
 * work runs while the test waits, and db runs queries on a worker thread.
 */
package com.allalin.articlelibrary.ui.activities.collection

import com.allalin.articlelibrary.find
import com.allalin.articlelibrary.texts
import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.allalin.articlelibrary.data.retrofit.base.TWXRetroCallback
import com.allalin.articlelibrary.data.retrofit.base.TWXRetrofitBase
import com.allalin.articlelibrary.data.retrofit.calls.ApplicationCalls
import com.allalin.articlelibrary.data.room.TWXDatabase
import com.allalin.articlelibrary.data.room.TWXDatabaseHelper
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.kits.TWXActivityKit
import com.allalin.articlelibrary.ui.activities.collection.browse.TWXBrowseCollectionActivity
import com.allalin.articlelibrary.ui.activities.collection.downloads.TWXDownloadsActivity
import com.allalin.articlelibrary.ui.activities.collection.library.TWXLibraryActivity
import com.allalin.articlelibrary.ui.activities.collection.search.TWXSearchActivity
import com.allalin.articlelibrary.ui.activities.dialog.TWXDialogActivity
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File
import java.time.Duration
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicReference

/**
 * The collection screens on the sample project of the server stand-in, to which two collections
 * are added: "sub" (free, linked from the root by "link-sub") and "paid" (linked by "link-paid").
 * The screen is tall enough for the whole root list.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1200dp")
class TWXCollectionScreensTest {

    @get:Rule
    val folder = TemporaryFolder()
    private lateinit var server: TWXStubServer
    /**
     * A plain activity used only as a Context for the server call, the database and the intents.
     */
    private val context by lazy { Robolectric.buildActivity(Activity::class.java).setup().get() }

    @Before
    fun start() {
        val data = folder.newFolder("distribution")
        File("stubs/distribution/$PROJECT").copyRecursively(File(data, PROJECT))
        val app = File(data, "$PROJECT/application")
        // Both collections use style-root; paid gets a product identifier and is_free false.
        append(File(app, "collections.json"),
            collection("sub", true), collection("paid", false).put("product_identifier", "paid.collection"))
        // Two links in the root with sort orders 4 and 5, and a copy of the first stub item moved
        // into sub as item-sub.
        append(File(app, "items.json"),
            link("link-sub", "sub", 4), link("link-paid", "paid", 5),
            JSONArray(File(app, "items.json").readText()).getJSONObject(0).put("id", "item-sub").put("collection_id", "sub"))
        server = TWXStubServer(data).start()
        System.setProperty(TWXRetrofitBase.SERVER_URL_PROPERTY, server.baseUrl)
        val answer = AtomicReference<Any>()
        ApplicationCalls.application(context, PROJECT, null, false, object : TWXRetroCallback<Void>() {
            override fun onResponse(code: Int, body: Void?) = answer.set(code)
            override fun onFailure(t: Throwable?) = answer.set(t)
        })
        // Waits for either the code or the failure, then requires 200.
        await { answer.get() }
        assertEquals(200, answer.get())
    }

    @After
    fun stop() {
        server.stop()
        System.clearProperty(TWXRetrofitBase.SERVER_URL_PROPERTY)
    }

    @Test
    fun browseListsTheCollectionInItsCellStyle() {
        val activity = open(TWXBrowseCollectionActivity::class.java, collection("root"))
        // The root is expected to show five cells, the added links among them; the tall screen
        // config lets all of them be laid out.
        val list = await { list(activity)?.takeIf { it.childCount == 5 } }
        assertEquals(5, list.adapter!!.itemCount)
        // The cell style writes the item's {title} in its text layer
        assertTrue(texts(list).containsAll(listOf("A Sample Article", "A Web Page", "A PDF Document")))

        // Under the project's dark bar the status bar icons turn light, even when they were dark
        val bar = activity.window.insetsController!!
        // The light-icon flag is set first, so the check below shows configureWithProject clearing
        // it.
        bar.setSystemBarsAppearance(APPEARANCE_LIGHT_STATUS_BARS, APPEARANCE_LIGHT_STATUS_BARS)
        TWXActivityKit.configureWithProject(activity, activity.supportActionBar, null, db { it.projectsDao().getProjectById(PROJECT) }, true, "Root")
        // The AND keeps only the light-status-bar bit, so 0 means it was cleared.
        assertEquals(0, bar.systemBarsAppearance and APPEARANCE_LIGHT_STATUS_BARS)
    }

    @Test
    fun collectionLinkOpensItsCollectionAndPaidCollectionShowsThePaywall() {
        val activity = open(TWXBrowseCollectionActivity::class.java, collection("root"))
        await { list(activity)?.takeIf { it.childCount == 5 } }
        // The click is simulated by passing the link item to onContentItemClicked.
        activity.onContentItemClicked(db { it.itemDao().getById("link-sub") })
        // started skips other intents, so only a browse screen satisfies the wait.
        val next = await { started(activity, TWXBrowseCollectionActivity::class.java) }
        assertEquals("sub", next.getParcelableExtra<TWXCollection>("collection")!!.id)

        val paid = open(TWXBrowseCollectionActivity::class.java, collection("paid"))
        // Opening the paid collection directly is expected to start the dialog screen.
        await { started(paid, TWXDialogActivity::class.java) }
    }

    @Test
    fun libraryListsFreeCollectionsAndDownloadsTheOfflineOnes() {
        val library = open(TWXLibraryActivity::class.java, null)
        // Only the free collection's link is expected; the paid one is left out.
        assertEquals(listOf("link-sub"), await { shown(library) })

        // Marking sub offline in the database is what makes it appear under downloads.
        db { it.collectionsDao().insert(it.collectionsDao().getById("sub")!!.apply { isOffline = true }) }
        val downloads = open(TWXDownloadsActivity::class.java, null)
        assertEquals(listOf("link-sub"), await { shown(downloads) })
    }

    @Test
    fun searchFetchesItsDatabaseAndFindsAWordOfTheTextButNothingForAnEmptyTermOrAnAbsentWord() {
        // A normal start leaves no search database on the device; Robolectric's network lacks the internet capability
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
        // Adds the internet capability to the active network so the search screen sees a
        // connection and fetches its database.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
        // searchQuery sets the first term; the test expects the one matching title.
        val search = open(TWXSearchActivity::class.java, null) { putExtra("searchQuery", "article") }
        assertEquals(listOf("A Sample Article"), await { shown(search) })

        val field = find(search.window.decorView) { it is EditText } as EditText
        field.setText("")
        // An empty term is expected to hide the list rather than empty it.
        await { list(search)?.takeIf { it.visibility != View.VISIBLE } }
        field.setText("zebra")
        // A word absent from the texts leaves the adapter with no items.
        await { list(search)?.takeIf { it.adapter!!.itemCount == 0 } }
    }

    private fun <A : Activity> open(type: Class<A>, collection: TWXCollection?, extras: Intent.() -> Unit = {}): A {
        // Every screen gets the project from the database; the collection extra is added only when
        // one is given.
        val intent = Intent(context, type).putExtra("project", db { it.projectsDao().getProjectById(PROJECT) as TWXProject })
        if (collection != null) intent.putExtra("collection", collection)
        // extras runs on the intent before launch, for keys that only one screen needs.
        return Robolectric.buildActivity(type, intent.apply(extras)).setup().get()
    }

    /** The next screen [activity] started of the given type, if any. */
    private fun started(activity: Activity, type: Class<*>): Intent? =
        generateSequence { shadowOf(activity).nextStartedActivity }.firstOrNull { it.component?.className == type.name }

    /**
     * Fetches a stored collection; the !! fails the test when the id is missing.
     */
    private fun collection(id: String): TWXCollection = db { it.collectionsDao().getById(id)!! }

    /** The texts of the cells a screen lists (each cell shows its item's title), once all are laid out. */
    private fun shown(activity: Activity): List<String>? {
        val list = list(activity) ?: return null
        val count = list.adapter?.itemCount ?: 0
        // Null until every item has a laid-out child, so await keeps polling; an empty list also
        // counts as not ready.
        if (count == 0 || list.childCount < count) return null
        // Blank texts are dropped so that only the shown titles remain.
        return texts(list).filter { it.isNotBlank() }
    }

    private fun list(activity: Activity): RecyclerView? = find(activity.window.decorView) { it is RecyclerView } as RecyclerView?

    private fun <T> await(result: () -> T?): T {
        // A 20 second wall-clock limit, checked after each try.
        val end = System.currentTimeMillis() + 20_000
        while (true) {
            // Time moves on too, for the search's typing pause
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            result()?.let { return it }
            assertTrue("nothing in time", System.currentTimeMillis() < end)
            // The short sleep gives worker threads time to finish between polls.
            Thread.sleep(10)
        }
    }

    /** Room refuses queries on the main thread. */
    private fun <T> db(query: (TWXDatabase) -> T): T =
        Executors.newSingleThreadExecutor().submit(Callable { query(TWXDatabaseHelper.getDatabase(context)!!) }).get()

    /**
     * Appends to the JSON array in the file and writes the whole array back.
     */
    private fun append(file: File, vararg entries: JSONObject) {
        val array = JSONArray(file.readText())
        entries.forEach { array.put(it) }
        file.writeText(array.toString())
    }

    /**
     * A non-root collection entry opened as browse; free decides is_free.
     */
    private fun collection(id: String, free: Boolean) = JSONObject().put("id", id).put("project_id", PROJECT)
        .put("collection_style_id", "style-root").put("name", id).put("title", id).put("is_free", free)
        .put("is_root", false).put("open_collection_as", "browse").put("sort_order", 1)

    /**
     * A free collection-link item in the root that points to target, with its title also under
     * text_library.
     */
    private fun link(id: String, target: String, order: Int) = JSONObject().put("id", id).put("project_id", PROJECT)
        .put("collection_id", "root").put("cell_style_id", "cell-default").put("title", id)
        .put("target_collection_id", target).put("content_type", "collection-link").put("is_free", true)
        .put("show_in_browse", true).put("text_library", JSONObject().put("title", id)).put("sort_order", order)

    companion object {
        private const val PROJECT = "YOUR_PROJECT_ID"
    }
}
