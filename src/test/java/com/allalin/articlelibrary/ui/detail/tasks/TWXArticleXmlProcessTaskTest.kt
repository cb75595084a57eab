/*
 * Runs TWXArticleXmlProcessTask against publication XML files written into the item's local
 * folder, then checks what its listener received. Each test writes one or two files through write
 * and calls execute(). It then reads the fields the listener filled: the article and publication
 * on success, the exception on failure, and the width and height the task reports. The assertions
 * come straight after execute(), so they rely on the callbacks having run by the time it returns.
 */
package com.allalin.articlelibrary.ui.detail.tasks

import android.app.Activity
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.ui.detail.article.model.TWXPublication
import com.allalin.articlelibrary.ui.detail.article.util.TWXPublicationUtil.XmlTypes
import com.allalin.articlelibrary.ui.detail.handler.TWXPublicationXmlHandler
import com.allalin.pageslibrary.models.TWXArticle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

/** The article XML as the detail page loads it: TWXArticleXmlProcessTask with its SAX handler. */
@RunWith(RobolectricTestRunner::class)
class TWXArticleXmlProcessTaskTest {

    private lateinit var activity: Activity
    private lateinit var item: TWXContentItem
    /**
     * JUnit makes a new instance for each test, so these fields start null in every test. They
     * stay null until a callback sets them, which the error test relies on to show that loading
     * never succeeded.
     */
    private var article: TWXArticle? = null
    private var publication: TWXPublication? = null
    private var error: Exception? = null
    private var dimensions: Pair<Int, Int>? = null

    private val listener = object : TWXArticleXmlProcessTask.TWXArticleXmlProcessTaskListener {
        override fun onArticleAndPublicationLoaded(article: TWXArticle?, publication: TWXPublication?, articleFile: File?) {
            this@TWXArticleXmlProcessTaskTest.article = article
            this@TWXArticleXmlProcessTaskTest.publication = publication
        }

        override fun onArticleAndPublicationError(e: Exception?) {
            error = e
        }

        override fun setDimensions(xmlWidth: Int, xmlHeight: Int) {
            dimensions = xmlWidth to xmlHeight
        }
    }

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        item = TWXContentItem(
            "item-article", "p", "c", null, null, null, "sample-article", "Sample", null, null, true, false,
            null, 0, 1, null, true, true, true, true, null, null, "indesign-article", null,
            null, null, null, 0, 0, null, null, 0
        )
        // write puts its files into this folder, and File.writeText does not create missing
        // directories, so the folder must exist first.
        File(item.localPath(activity)).mkdirs()
    }

    /**
     * Wraps pages in one article named sample-article inside a publication element. The root text
     * is spliced into that tag as attributes, so the default gives a publication element with
     * none.
     */
    private fun write(name: String, pages: String, root: String = "") =
        File(item.localPath(activity), name).writeText(
            """<?xml version="1.0" encoding="UTF-8"?><publication $root><article name="sample-article">$pages</article></publication>"""
        )

    @Test
    fun plainPublicationXmlIsReadAtItsDeclaredSize() {
        write(
            "publication.xml",
            """<page number="1" width="768" height="1024" full="p1.png">
                 <button id="12" left="504" top="880" width="200" height="80" normal="next.png">
                   <action widget="pagelink" article="sample-article" page="2"/></button></page>""",
            """width="2048" height="1536" statusbar="yes""""
        )
        TWXArticleXmlProcessTask(activity, listener, item).execute()

        // The reported size is the publication's declared 2048 by 1536, not the page's 768 by
        // 1024.
        assertEquals(2048 to 1536, dimensions)
        assertEquals(XmlTypes.TABLET_IPAD, publication!!.getPublicationXml())
        val page = article!!.getPortraitPages()!!.single()
        val button = page.getButtons().single()
        // Half the declared size on screen: positions and sizes halve too.
        assertEquals(252, button.getLeft(0.5))
        assertEquals(100, button.getWidth(0.5))
        assertEquals(2, button.actions.single().page)
        // Only a portrait page was written, so the landscape list is null rather than empty.
        assertNull(article!!.getLandscapePages())
    }

    @Test
    fun deviceVariantIsChosenWhenPresent() {
        write("publication.xml", """<page number="1" width="768" height="1024" title="tablet"/>""")
        // This file's root declares no size, yet the test expects the phone page's title and 736
        // by 414, the numbers in the file's name.
        write("publication_736x414.xml", """<page number="1" width="414" height="736" title="phone"/>""")
        TWXArticleXmlProcessTask(activity, listener, item).execute()

        assertEquals("phone", article!!.getPortraitPages()!!.single().title)
        assertEquals(XmlTypes.PHONE_L, publication!!.getPublicationXml())
        assertEquals(736 to 414, dimensions)
    }

    @Test
    fun publicationWithoutPagesReportsTheError() {
        write("publication.xml", "")
        TWXArticleXmlProcessTask(activity, listener, item).execute()

        assertNull(article)
        // A publication whose article has no pages gives no article; the listener gets an
        // exception whose message is the handler's NO_PAGES constant.
        assertEquals(TWXPublicationXmlHandler.NO_PAGES, error!!.message)
    }
}
