/*
 * Robolectric tests of the dialog screens, run against the stub server on the checked-in stubs and
 * against the BillingClient test methods. setUp stores a project, a paid collection and a monthly
 * duration in Room off the main thread. It then clears the purchases BillingClient keeps at class
 * level. Tests open TWXDialogActivity at a fragment id (4 for the paywall, 0 for settings) and
 * poll with until, which also runs the main looper. They check the rows, the dialogs, the requests
 * the server recorded under its keys and the stored preferences. The report test reaches the
 * dialog through the error screen's button.
 */
package com.allalin.articlelibrary.ui.activities.dialog

import com.allalin.articlelibrary.find
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Switch
import android.widget.TextView
import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.data.retrofit.base.TWXRetrofitBase
import com.allalin.articlelibrary.data.room.TWXDatabase
import com.allalin.articlelibrary.data.room.TWXDatabaseHelper
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXDuration
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.data.userSettings.TWXPreferences
import com.allalin.articlelibrary.ui.activities.error.TWXErrorActivity
import com.allalin.stubserver.TWXStubServer
import com.android.billingclient.api.BillingClient
import com.google.android.material.textfield.TextInputEditText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.util.concurrent.Callable
import java.util.concurrent.Executors

/** The dialog screens as the program opens them, against the billing and server stand-ins. */
@RunWith(RobolectricTestRunner::class)
class TWXDialogActivityTest {

    private lateinit var server: TWXStubServer
    /**
     * A getter rather than a stored value, so each use asks Robolectric for the current
     * application.
     */
    private val context get() = RuntimeEnvironment.getApplication()
    private val project = TWXProject().apply { id = "YOUR_PROJECT_ID"; title = "Sample" }
    /**
     * The product identifier among these arguments is what the purchase test looks for in the
     * posted body.
     */
    private val collection = TWXCollection("paid", null, null, null, project.id, "paid", "Premium", false, false, false,
        false, "reader.collection.premium", null, null, null, 0L, null, null, false, false, null, null, false)

    @Before
    fun setUp() {
        server = TWXStubServer(File("stubs/distribution")).start()
        System.setProperty(TWXRetrofitBase.SERVER_URL_PROPERTY, server.baseUrl)
        val month = TWXDuration().apply { id = "month"; projectId = project.id; productIdentifier = "reader.subscription.month"; title = "Monthly" }
        // All three inserts run in one background task, which finishes before the test starts; the
        // month duration carries the subscription product the restore test checks.
        db { it.projectsDao()!!.insert(project); it.collectionsDao()!!.insert(collection); it.durationsDao()!!.insert(month) }
        // Purchases are kept on the class, not an instance, so without this a purchase from an
        // earlier test would carry over.
        BillingClient.forgetPurchases()
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty(TWXRetrofitBase.SERVER_URL_PROPERTY)
    }

    /** Room refuses queries on the main thread. */
    private fun db(query: (TWXDatabase) -> Unit) =
        Executors.newSingleThreadExecutor().submit(Callable { query(TWXDatabaseHelper.getDatabase(context)!!) }).get()

    /**
     * Each round idles the main looper so posted callbacks run, then sleeps 10 ms so background
     * work can move on; after 20 seconds it fails with "not in time".
     */
    private fun until(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            assertTrue("not in time", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /**
     * The fragment id picks the screen; project and collection go along as extras.
     */
    private fun open(fragmentId: Int) = Robolectric.buildActivity(TWXDialogActivity::class.java,
        Intent(context, TWXDialogActivity::class.java).putExtra("ARG_START_FRAGMENT_ID", fragmentId)
            .putExtra("project", project).putExtra("collection", collection).putExtra("paywall_type", 0)).setup().get()

    /**
     * The option lists fill in asynchronously, so the paywall is returned only once the first buy
     * row exists.
     */
    private fun paywall() = open(4).also { activity -> until { row(activity, R.id.paywall_buy_options) != null } }

    /**
     * getChildAt returns null while the list is empty, which is what until waits on.
     */
    private fun row(activity: TWXDialogActivity, list: Int): View? = activity.findViewById<ViewGroup>(list).getChildAt(0)

    private fun price(activity: TWXDialogActivity, list: Int) = row(activity, list)!!.findViewById<TextView>(R.id.paywall_item_price).text.toString()

    /**
     * Null when no dialog has been shown or it has no message view.
     */
    private fun alertMessage() = ShadowDialog.getLatestDialog()?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    @Test
    fun paywallListsTheOptionsWithTheStorePrices() {
        val activity = paywall()
        assertEquals("€ 2,99", price(activity, R.id.paywall_buy_options))
        // The subscribe list can fill later than the buy list, hence a second wait.
        until { row(activity, R.id.paywall_subscribe_options) != null }
        assertEquals("€ 4,99", price(activity, R.id.paywall_subscribe_options))
    }

    @Test
    fun buyingAnswersUnpaidAndTheCollectionStaysLocked() {
        val activity = paywall()
        // No purchase flow was set to complete, so the click must leave the collection locked and
        // post nothing.
        row(activity, R.id.paywall_buy_options)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(collection.isPurchased(activity))
        assertNull(server.received["purchases"])
    }

    @Test
    fun aPurchaseTheStoreReportsIsPostedAndUnlocksTheCollection() {
        val activity = paywall()
        // This has to come before the click, so the flow the click starts is the one that
        // completes.
        BillingClient.completeNextPurchaseFlow()
        row(activity, R.id.paywall_buy_options)!!.performClick()
        until { server.received["purchases"] != null }
        assertTrue(server.received["purchases"]!![0].contains("reader.collection.premium"))
        assertTrue(collection.isPurchased(activity))
    }

    @Test
    fun restoreWithNoPurchasesSaysSo() {
        val activity = paywall()
        activity.findViewById<View>(R.id.paywall_restore_purchases).performClick()
        until { alertMessage() != null }
        assertEquals(activity.getString(R.string.no_previous_purchases), alertMessage())
    }

    @Test
    fun restoreAfterASubscriptionPostsAndRegistersIt() {
        val bought = paywall()
        until { row(bought, R.id.paywall_subscribe_options) != null }
        BillingClient.completeNextPurchaseFlow()
        row(bought, R.id.paywall_subscribe_options)!!.performClick()
        until { server.received["purchases"] != null }
        // Clearing the recorded requests and the stored preferences means the restore below can
        // only get the subscription back from the store.
        server.received.clear()
        context.getSharedPreferences("TWXPreferences", 0).edit().clear().commit()

        val activity = paywall()
        activity.findViewById<View>(R.id.paywall_restore_purchases).performClick()
        // Waits for any posted body that names the monthly product, not just the first one.
        until { server.received["purchases"]?.any { it.contains("reader.subscription.month") } == true }
        assertTrue(TWXPreferences.isPurchased("reader.subscription.month", activity))
    }

    @Test
    fun reportAProblemFromTheErrorScreenRefusesAnInvalidFormAndSendsAValidOne() {
        val error = Robolectric.buildActivity(TWXErrorActivity::class.java,
            Intent(context, TWXErrorActivity::class.java).putExtra("com.twixl.SHOW_REPORT_A_PROBLEM", true)).setup().get()
        // The first Button under the error screen's decor view is the one clicked.
        find(error.window.decorView) { it is Button }!!.performClick()
        // The dialog is built from the intent the error screen started, so it receives the extras
        // that screen sends.
        val activity = Robolectric.buildActivity(TWXDialogActivity::class.java, shadowOf(error).nextStartedActivity).setup().get()
        val email = activity.findViewById<TextInputEditText>(R.id.report_email)
        val description = activity.findViewById<TextInputEditText>(R.id.report_description)
        email.setText("not-an-address")
        // Clicking menu item 102 submits the form, here and in the two later submits.
        shadowOf(activity).clickMenuItem(102)
        // Both fields are flagged and nothing reaches the server, so an invalid form is stopped
        // before any call.
        assertNotNull(email.error)
        assertNotNull(description.error)
        assertNull(server.received["problems"])

        email.setText("reader@example.com")
        description.setText("The pages stay blank")
        shadowOf(activity).clickMenuItem(102)
        until { server.received["problems"] != null }
        assertTrue(server.received["problems"]!![0].contains("blank"))
        until { alertMessage() == activity.getString(R.string.report_a_problem_thanks) }
        // The address of a sent report is remembered for the next report.
        assertEquals("reader@example.com", TWXPreferences.lastReportAProblemEmail(activity))

        // A report the server refuses shows its error and ends the loading
        System.setProperty(TWXRetrofitBase.SERVER_URL_PROPERTY, server.baseUrl + "gone/")
        // The changed base address sends the report to a path the server refuses.
        shadowOf(activity).clickMenuItem(102)
        until { activity.findViewById<View>(R.id.report_call_error).visibility == View.VISIBLE }
        // The error view is visible and the loading view gone, so a failure does not leave the
        // form loading.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.report_loading).visibility)
    }

    @Test
    fun settingsStoreTheAnalyticsSwitch() {
        val activity = open(0)
        val analytics = activity.findViewById<Switch>(R.id.settings_analytics)
        // Analytics starts on; one click must store the off value at once.
        assertTrue(analytics.isChecked)
        analytics.performClick()
        assertFalse(TWXPreferences.sendAnalyticsData(activity))
    }
}
