/*
 * Starts TWXProjectActivity in its different modes against TWXStubServer and checks which screen
 * follows: the root after a load from the server or from the database, an error view with retry, a
 * wrong project id, the offline download flow and a local preview. Each test begins with an empty
 * served folder, and publish copies the stub project into it, so a test decides whether the server
 * has the project. Robolectric does not start the follow-up screens itself, so tests read the
 * started intent and build the next activity from it.
 */
package com.allalin.articlelibrary.ui.activities

import com.allalin.articlelibrary.find
import com.allalin.articlelibrary.texts
import com.allalin.articlelibrary.await
import android.content.Intent
import android.widget.Button
import android.widget.ProgressBar
import androidx.viewpager2.widget.ViewPager2
import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.data.retrofit.base.TWXRetrofitBase
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.kits.TWXFileKit
import com.allalin.articlelibrary.ui.activities.collection.browse.TWXBrowseCollectionActivity
import com.allalin.articlelibrary.ui.activities.detail.TWXDetailCollectionActivity
import com.allalin.articlelibrary.ui.detail.fragment.TWXDetailPageArticle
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
import org.robolectric.RuntimeEnvironment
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
        // Kept in a field so tests can add or delete the project while the server runs.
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
        // A project loaded from the server is expected to open the root without asking it to
        // reload.
        assertFalse(first.getBooleanExtra("shouldReload", true))

        // Without the project on the server, a second start can only come from the database.
        File(data, PROJECT).deleteRecursively()
        val secondStart = launch()
        val second = await { shadowOf(secondStart).nextStartedActivity }
        assertRoot(second)
        // A start served from the database is expected to ask the root to reload.
        assertTrue(second.getBooleanExtra("shouldReload", false))
    }

    @Test
    fun oldFoldersMoveIntoTheAppsFilesAndOneThatCannotBeCopiedWholeStays() {
        val context = RuntimeEnvironment.getApplication()
        // Old folders are created in the external files dir, each holding one file.
        val fonts = File(context.getExternalFilesDir(null), "AllalinCustomFonts").apply { mkdirs(); File(this, "font.ttf").writeText("font") }
        val images = File(context.getExternalFilesDir(null), "AllalinBackgroundImages").apply { mkdirs(); File(this, "bg.png").writeText("bg") }
        // A file where the images' new folder goes stops their copy
        File(context.filesDir, "AllalinBackgroundImages").writeText("")
        // Expected result: the fonts are copied into filesDir and their old folder is removed,
        // while the images' copy fails and their old folder keeps its file.
        TWXFileKit.moveEverythingToData(context)
        assertEquals("font", File(context.filesDir, "AllalinCustomFonts/font.ttf").readText())
        assertFalse(fonts.exists())
        assertTrue(File(images, "bg.png").exists())
    }

    @Test
    fun aServerErrorShowsTheErrorViewAndRetryLoadsTheProject() {
        // Nothing is published yet, so the project call fails and the error view with its Retry
        // button appears.
        val activity = launch()
        val retry = await { find(activity.window.decorView) { it is Button && it.text.toString() == "Retry" } }
        assertTrue(texts(activity.window.decorView).contains("Invalid app key"))

        // Published before retrying, so the retried load can succeed.
        publish()
        retry.performClick()
        // Retry restarts the launcher screen itself, which is then built from that intent.
        val restart = shadowOf(activity).nextStartedActivity
        assertEquals(TWXProjectActivity::class.java.name, restart.component!!.className)
        val restarted = Robolectric.buildActivity(TWXProjectActivity::class.java, restart).setup().get()
        assertRoot(await { shadowOf(restarted).nextStartedActivity })
    }

    @Test
    fun aWrongProjectIdShowsTheProgramsError() {
        // A project-id extra that does not match the app's project.
        val intent = Intent().putExtra("project-id", "another")
        val activity = Robolectric.buildActivity(TWXProjectActivity::class.java, intent).setup().get()
        assertTrue(texts(activity.window.decorView).contains("The project id given in data is not the correct with your project id"))
    }

    @Test
    fun keptOfflineAStoppedDownloadIsResumedAtTheNextStartAndACompleteOneOpensTheRootWithoutAsking() {
        // Waits until the download button exists and is shown; the same button both starts and
        // stops the download.
        fun button(activity: TWXProjectActivity): Button = await { activity.findViewById<Button>(R.id.download_button)?.takeIf { it.isShown } }
        publish()
        val json = File(data, "$PROJECT/application/project.json")
        // The replace depends on the exact spacing in the stub file; without a match the project
        // stays not offline.
        json.writeText(json.readText().replace("\"keep_all_data_offline\": false", "\"keep_all_data_offline\": true"))
        // Without the PDF's content on the server the first download cannot end before it is stopped
        val pdf = File(data, "$PROJECT/items/item-pdf")
        pdf.deleteRecursively()
        val first = Robolectric.buildActivity(TWXProjectActivity::class.java).setup()
        button(first.get()).performClick()
        // Waits for some progress so that the stop comes during the download.
        await { first.get().findViewById<ProgressBar>(R.id.progress_indicator_horizontal).progress.takeIf { it > 0 } }
        button(first.get()).performClick() // Stop
        first.destroy()

        // The PDF's files are back, so the next download can finish.
        File("stubs/distribution/$PROJECT/items/item-pdf").copyRecursively(pdf)
        val second = launch()
        // The click is expected to resume the stopped download and, once it completes, open the
        // root.
        button(second).performClick()
        assertRoot(await { shadowOf(second).nextStartedActivity })

        // With everything already kept offline, the third start opens the root with no click.
        val third = launch()
        assertRoot(await { shadowOf(third).nextStartedActivity })
    }

    @Test
    fun previewOpensOnTheFirstPageOfItsFirstArticleAndPagesToTheSecond() {
        val dir = folder.newFolder("preview")
        File("stubs/distribution/$PROJECT/images/article.png").copyTo(File(dir, "page.png"))
        // Page template; %d takes the page number.
        val page = """<page number="%d" orientation="portrait" width="768" height="1024" full="page.png"/>"""
        File(dir, "publication.xml").writeText("""<publication name="Preview" width="768" height="1024">
            <article name="First"><thumb>page.png</thumb>${page.format(1)}${page.format(2)}</article>
            <article name="Second"><thumb>page.png</thumb>${page.format(1)}</article></publication>""")
        val json = File(dir, "publication.json")
        // Two objects, one per article in the XML; the end of the test shows the launcher needs
        // this file to exist.
        json.writeText("[{}, {}]")
        // preview_app_path is the folder, and preview_filename the XML inside it.
        val intent = Intent().putExtra("appType", "preview").putExtra("preview_filename", "publication.xml").putExtra("preview_app_path", dir.path)
        val launcher = Robolectric.buildActivity(TWXProjectActivity::class.java, intent).setup().get()
        // The detail screen is built from the intent the launcher started.
        val detail = Robolectric.buildActivity(TWXDetailCollectionActivity::class.java, await { shadowOf(launcher).nextStartedActivity }).setup().get()

        val first = await { article(detail, 0) }
        // The first article has pages 1 and 2, so a count of 2, and opens on index 0.
        assertEquals(listOf("First", 2, 0), listOf(first.contentItem!!.title, first.getPageNumberCount(), first.getCurrentPageNumber()))
        (find(detail.window.decorView) { it is ViewPager2 && it.adapter != null } as ViewPager2).setCurrentItem(1, false)
        // Moving the pager to position 1 lays out the second article with its single page.
        val second = await { article(detail, 1) }
        assertEquals(listOf("Second", 1), listOf(second.contentItem!!.title, second.getPageNumberCount()))

        // Without its publication.json the preview can't be read: the launcher finishes
        json.delete()
        // With the JSON gone, the same intent is expected to leave the launcher finishing right
        // after setup.
        assertTrue(Robolectric.buildActivity(TWXProjectActivity::class.java, intent).setup().get().isFinishing)
    }

    /** The article page of the pager at the position, once it has laid out its pages. */
    private fun article(activity: TWXDetailCollectionActivity, position: Int) = activity.supportFragmentManager.fragments
        .firstOrNull { it is TWXDetailPageArticle && it.position == position && it.getPageNumberCount() > 0 } as TWXDetailPageArticle?

    private fun publish() = File("stubs/distribution/$PROJECT").copyRecursively(File(data, PROJECT), true)

    /**
     * setup brings the screen to resumed; the screen it then starts is read from its shadow.
     */
    private fun launch(): TWXProjectActivity = Robolectric.buildActivity(TWXProjectActivity::class.java).setup().get()

    /**
     * The root is recognised by the browse screen class and a collection extra whose id is root.
     */
    private fun assertRoot(intent: Intent) {
        assertEquals(TWXBrowseCollectionActivity::class.java.name, intent.component!!.className)
        assertEquals("root", intent.getParcelableExtra<TWXCollection>("collection")!!.id)
    }


    companion object {
        private const val PROJECT = "YOUR_PROJECT_ID"
    }
}
