package com.allalin.articlelibrary.ui.activities

import com.allalin.articlelibrary.await
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.allalin.articlelibrary.data.retrofit.base.TWXRetrofitBase
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.ui.activities.collection.browse.TWXBrowseCollectionActivity
import com.allalin.stubserver.TWXStubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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

/** The start of the program at its launcher screen, on the sample project of the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class TWXProjectActivityTest {

    @get:Rule
    val folder = TemporaryFolder()
    private lateinit var data: File
    private lateinit var server: TWXStubServer

    @Before
    fun start() {
        data = folder.newFolder("distribution")
        server = TWXStubServer(data).start()
        System.setProperty(TWXRetrofitBase.SERVER_URL_PROPERTY, server.baseUrl)
    }

    @After
    fun stop() {
        server.stop()
        System.clearProperty(TWXRetrofitBase.SERVER_URL_PROPERTY)
    }

    @Test
    fun firstStartLoadsTheProjectFromTheServerAndTheNextOneFromTheDatabase() {
        publish()
        val firstStart = launch()
        val first = await { shadowOf(firstStart).nextStartedActivity }
        assertRoot(first)
        assertFalse(first.getBooleanExtra("shouldReload", true))

        // Without the project on the server, a second start can only come from the database.
        File(data, PROJECT).deleteRecursively()
        val secondStart = launch()
        val second = await { shadowOf(secondStart).nextStartedActivity }
        assertRoot(second)
        assertTrue(second.getBooleanExtra("shouldReload", false))
    }

    @Test
    fun aServerErrorShowsTheErrorViewAndRetryLoadsTheProject() {
        val activity = launch()
        val retry = await { find(activity.window.decorView) { it is Button && it.text.toString() == "Retry" } }
        assertTrue(texts(activity.window.decorView).contains("Invalid app key"))

        publish()
        retry.performClick()
        val restart = shadowOf(activity).nextStartedActivity
        assertEquals(TWXProjectActivity::class.java.name, restart.component!!.className)
        val restarted = Robolectric.buildActivity(TWXProjectActivity::class.java, restart).setup().get()
        assertRoot(await { shadowOf(restarted).nextStartedActivity })
    }

    @Test
    fun aWrongProjectIdShowsTheProgramsError() {
        val intent = Intent().putExtra("project-id", "another")
        val activity = Robolectric.buildActivity(TWXProjectActivity::class.java, intent).setup().get()
        assertTrue(texts(activity.window.decorView).contains("The project id given in data is not the correct with your project id"))
    }

    private fun publish() = File("stubs/distribution/$PROJECT").copyRecursively(File(data, PROJECT), true)

    private fun launch(): TWXProjectActivity = Robolectric.buildActivity(TWXProjectActivity::class.java).setup().get()

    private fun assertRoot(intent: Intent) {
        assertEquals(TWXBrowseCollectionActivity::class.java.name, intent.component!!.className)
        assertEquals("root", intent.getParcelableExtra<TWXCollection>("collection")!!.id)
    }

    private fun texts(view: View): List<String> =
        if (view is TextView) listOf(view.text.toString()) else if (view is ViewGroup) (0 until view.childCount).flatMap { texts(view.getChildAt(it)) } else emptyList()

    private fun find(view: View, test: (View) -> Boolean): View? = when {
        test(view) -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), test) }
        else -> null
    }


    companion object {
        private const val PROJECT = "YOUR_PROJECT_ID"
    }
}
