/*
 * Robolectric tests of the PDF path, from the stub server through the download screens to the PDF
 * screen. start copies the sample project to a temporary folder, serves it and calls load, which
 * puts the application into Room. A paid test can edit items.json and call load again. A plain
 * ComponentActivity hosts a registered launcher for TWXNavigator. Each following screen is built
 * from the intent captured from the one before, and results are handed back by hand with
 * receiveResult. The PDF library's licence check refuses, so the tests check the refusal rather
 * than rendered pages.
 */
package com.allalin.articlelibrary.ui.activities.pdf

import com.allalin.articlelibrary.await
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.data.retrofit.base.TWXRetroCallback
import com.allalin.articlelibrary.data.retrofit.base.TWXRetrofitBase
import com.allalin.articlelibrary.data.retrofit.calls.ApplicationCalls
import com.allalin.articlelibrary.data.room.TWXDatabase
import com.allalin.articlelibrary.data.room.TWXDatabaseHelper
import com.allalin.articlelibrary.data.userSettings.TWXReaderSettings
import com.allalin.articlelibrary.kits.core.TWXLogger
import com.allalin.articlelibrary.ui.TWXNavigator
import com.allalin.articlelibrary.ui.activities.dialog.TWXDialogActivity
import com.allalin.articlelibrary.ui.activities.loading.TWXDownloadingActivity
import com.allalin.pdflibrary.TWXPdfViewActivity
import com.allalin.pdflibrary.TWXViewFragment
import com.allalin.pdflibrary.handler.TWXPicassoHandler
import com.allalin.pdflibrary.models.TWXPdfReaderOptions
import com.allalin.stubserver.TWXStubServer
import com.android.billingclient.api.BillingClient
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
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
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicReference

/** The sample project's PDF item, from the server stand-in through the download screen to the PDF screen. */
@RunWith(RobolectricTestRunner::class)
class TWXPdfScreensTest {

    @get:Rule
    val folder = TemporaryFolder()
    private lateinit var server: TWXStubServer
    /**
     * Lazy, so the host exists only when a test or load first uses it.
     */
    private val host by lazy { Robolectric.buildActivity(ComponentActivity::class.java).setup().get() }
    /**
     * The callback is empty; the tests read the started intents instead of launcher results.
     */
    private val launcher by lazy { host.activityResultRegistry.register("pdf", ActivityResultContracts.StartActivityForResult()) {} }

    @Before
    fun start() {
        val data = folder.newFolder("distribution")
        File("stubs/distribution/$PROJECT").copyRecursively(File(data, PROJECT))
        server = TWXStubServer(data).start()
        System.setProperty(TWXRetrofitBase.SERVER_URL_PROPERTY, server.baseUrl)
        // The tests read items, collections and the project from Room, so this load must finish
        // before they run.
        load()
    }

    /**
     * Callable again after items.json changes, so Room picks up the edited item.
     */
    private fun load() {
        val answer = AtomicReference<Any>()
        ApplicationCalls.application(host, PROJECT, null, false, object : TWXRetroCallback<Void>() {
            override fun onResponse(code: Int, body: Void?) = answer.set(code)
            override fun onFailure(t: Throwable?) = answer.set(t)
        })
        // On failure the stored Throwable is compared with 200, so the assertion shows the
        // exception.
        assertEquals(200, await { answer.get() })
    }

    @After
    fun stop() {
        server.stop()
        System.clearProperty(TWXRetrofitBase.SERVER_URL_PROPERTY)
    }

    @Test
    fun pdfItemDownloadsWithProgressAndOpensInThePdfScreenWhereTheRefusedLicenceShowsNoPage() {
        val item = db { it.itemDao().getById("item-pdf")!! }
        TWXNavigator.navigateToContentItem(item, db { it.collectionsDao().getById("root") }, db { it.projectsDao().getProjectById(PROJECT)!! }, 0, host, launcher)
        val download = await { shadowOf(host).nextStartedActivity }
        assertEquals(TWXPDFDownloadProgressActivity::class.java.name, download.component!!.className)

        // Setting up the progress screen runs the download; its next started activity shows the
        // download has finished.
        val progress = Robolectric.buildActivity(TWXPDFDownloadProgressActivity::class.java, download).setup().get()
        val viewer = await { shadowOf(progress).nextStartedActivity }
        assertEquals(TWXPdfViewActivity::class.java.name, viewer.component!!.className)
        assertEquals("100 %", progress.findViewById<TextView>(R.id.text_view).text.toString())
        // The options carry the downloaded file's path to the PDF screen.
        val options = viewer.getParcelableExtra<TWXPdfReaderOptions>("options")!!
        assertTrue(options.path!!.endsWith("document.pdf"))
        // Options made without a password read the same document
        TWXPdfReaderOptions(host, options.path, "PDF", null).getDoc()

        // The Foxit stand-in refuses every licence: the page view stays empty and the handler logs the refusal
        val screen = Robolectric.buildActivity(TWXPdfViewActivity::class.java, viewer).setup().get()
        // single() fails if the screen holds anything but the one PDF fragment.
        val fragment = screen.supportFragmentManager.fragments.single() as TWXViewFragment
        assertEquals(0, fragment.binding!!.pdfviewer.pageCount)
        assertTrue(TWXLogger.getLogText().contains("Invalid license"))
    }

    @Test
    fun aPaidPdfShowsThePaywallAndOnceBoughtOpensInThePdfScreen() {
        val items = File(folder.root, "distribution/$PROJECT/application/items.json")
        val array = JSONArray(items.readText())
        (0 until array.length()).map { array.getJSONObject(it) }.first { it.getString("id") == "item-pdf" }
            .put("is_free", false).put("product_identifier", "reader.item.special")
        items.writeText(array.toString())
        // Reloading brings the now paid item into Room before it is read.
        load()
        val item = db { it.itemDao().getById("item-pdf")!! }
        TWXNavigator.navigateToContentItem(item, db { it.collectionsDao().getById("root") }, db { it.projectsDao().getProjectById(PROJECT)!! }, 0, host, launcher)
        val progress = Robolectric.buildActivity(TWXPDFDownloadProgressActivity::class.java, await { shadowOf(host).nextStartedActivity }).setup().get()

        // Unbought, the paywall opens; the purchase the store reports is posted, then the project reloads
        val paywallIntent = await { shadowOf(progress).nextStartedActivity }
        assertEquals(TWXDialogActivity::class.java.name, paywallIntent.component!!.className)
        val paywall = Robolectric.buildActivity(TWXDialogActivity::class.java, paywallIntent).setup().get()
        // The paywall answers only a caller of the app that the launcher names
        TWXReaderSettings.setAppIdentifier(host)
        shadowOf(paywall).setCallingActivity(progress.componentName)
        BillingClient.completeNextPurchaseFlow()
        await { paywall.findViewById<ViewGroup>(R.id.paywall_buy_options).getChildAt(0) }.performClick()
        // The paywall finishes after the completed purchase; waiting for that means its result is
        // set.
        await { paywall.takeIf { it.isFinishing } }
        assertTrue(await { server.received["purchases"] }[0].contains("reader.item.special"))
        // Robolectric does not pass results between activities built separately, so the paywall's
        // result is handed to the progress screen by hand.
        shadowOf(progress).receiveResult(paywallIntent, shadowOf(paywall).resultCode, shadowOf(paywall).resultIntent)
        val reloadIntent = await { shadowOf(progress).nextStartedActivity }
        // After the purchase the progress screen starts a project reload before opening anything.
        assertEquals(TWXDownloadingActivity::class.java.name, reloadIntent.component!!.className)
        val reload = Robolectric.buildActivity(TWXDownloadingActivity::class.java, reloadIntent).setup().get()
        await { reload.takeIf { it.isFinishing } }
        // The reload's result goes back the same way, and only then does the PDF screen start.
        shadowOf(progress).receiveResult(reloadIntent, shadowOf(reload).resultCode, shadowOf(reload).resultIntent)

        val viewer = await { shadowOf(progress).nextStartedActivity }
        assertEquals(TWXPdfViewActivity::class.java.name, viewer.component!!.className)
    }

    @Test
    fun pdfPageHandlerIsRefusedByTheLicence() {
        // getInstance throws a RuntimeException; its cause carries the library's message.
        val error = assertThrows(RuntimeException::class.java) { TWXPicassoHandler.getInstance(host) }
        assertEquals("FAILED TO LOAD LIBRARY", error.cause!!.message)
    }

    @Test
    fun failedExternalDownloadShowsTheError() {
        val intent = Intent(host, TWXExternalPDFDownloadProgressActivity::class.java)
            .putExtra("url", server.baseUrl + "projects/$PROJECT/images/missing.pdf")
        val activity = Robolectric.buildActivity(TWXExternalPDFDownloadProgressActivity::class.java, intent).setup().get()
        val error = activity.findViewById<TextView>(R.id.text_view_error)
        // Waits until the error view becomes visible, then checks its text.
        await { error.takeIf { it.visibility == View.VISIBLE } }
        assertEquals(activity.getString(R.string.pdf_download_failed), error.text.toString())
    }


    /** Room refuses queries on the main thread. */
    private fun <T> db(query: (TWXDatabase) -> T): T =
        Executors.newSingleThreadExecutor().submit(Callable { query(TWXDatabaseHelper.getDatabase(host)!!) }).get()

    /**
     * PROJECT names both the copied stub folder and the project loaded from the server.
     */
    companion object {
        private const val PROJECT = "YOUR_PROJECT_ID"
    }
}
