package com.allalin.articlelibrary.util.analytics

import com.allalin.articlelibrary.await
import com.allalin.articlelibrary.data.retrofit.base.TWXRetrofitBase
import com.allalin.articlelibrary.data.room.TWXDatabaseHelper
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.data.userSettings.TWXPreferences
import com.allalin.articlelibrary.kits.core.TWXTasks
import com.allalin.stubserver.TWXStubServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.Callable
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class TWXNewAnalyticsServiceTest {

    @get:Rule
    val folder = TemporaryFolder()
    private lateinit var server: TWXStubServer
    private val context get() = RuntimeEnvironment.getApplication()
    private val project = TWXProject().apply { id = "YOUR_PROJECT_ID" }

    @Before
    fun start() {
        server = TWXStubServer(folder.newFolder("distribution")).start()
        // Points TWXRetrofitBase at the stub server; stop() clears it so it does not reach later
        // tests in the same JVM.
        System.setProperty(TWXRetrofitBase.SERVER_URL_PROPERTY, server.baseUrl)
        // The service keeps the first context it is given; this test's application is a new one.
        TWXNewAnalyticsService::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    @After
    fun stop() {
        server.stop()
        System.clearProperty(TWXRetrofitBase.SERVER_URL_PROPERTY)
    }

    @Test
    fun eventsAreStoredThenSentGzippedAndNoneAfterTheOptOut() {
        TWXTasks.addAnalyticProvider(context)
        val service = TWXNewAnalyticsService.getInstance(context)!!
        service.trackViewSettings(project)
        // takeIf gives null until the stored keys are exactly this one event.
        await { storedEvents().takeIf { it == listOf("view-settings") } }

        service.setAnalyticsCollectionEnabled(true)
        // The stub keeps one analytics line per event, so the first entry is a single JSON event.
        val sent = await { server.received["analytics"]?.firstOrNull() }
        assertEquals("view-settings", JSONObject(sent).getString("event_type"))
        await { storedEvents().takeIf { it.isEmpty() } } // deleted once the server took them

        // After the opt-out a new event is neither stored nor sent. (A start-up dispatch that
        // overlaps the test's own may also post the first batch, so the posts are told apart by type.)
        TWXPreferences.setSendAnalyticsData(false, context)
        service.trackEntitlementLogout(project)
        service.setAnalyticsCollectionEnabled(true)
        // A missing post cannot be awaited, so the test waits a fixed 500 ms before checking that
        // nothing arrived.
        Thread.sleep(500)
        assertEquals(emptyList<String>(), storedEvents())
        assertTrue(server.received["analytics"]!!.none { it.contains("entitlement-logout") })
    }

    /**
     * Reads on a fresh single thread, off the test thread; get() blocks until the keys are back.
     */
    private fun storedEvents(): List<String> = Executors.newSingleThreadExecutor()
        .submit(Callable { TWXDatabaseHelper.getDatabase(context)!!.analytics().eventKeys }).get()

}
