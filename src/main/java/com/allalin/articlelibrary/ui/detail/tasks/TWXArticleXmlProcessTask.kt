/*
 * Loads an article's publication XML for the current device and passes the parsed article and
 * publication settings to a listener. call does the work: it resolves paths from the first content
 * item, picks the device-specific XML file, parses it with a SAX handler and stores the results in
 * fields. execute then hands those fields to the listener on the UI thread. When call fails, the
 * error is posted to the listener instead.
 */
package com.allalin.articlelibrary.ui.detail.tasks

import android.app.Activity
import android.content.Context

import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.userSettings.TWXPreferences
import com.allalin.articlelibrary.kits.TWXDeviceKit
import com.allalin.articlelibrary.kits.core.TWXLogger
import com.allalin.articlelibrary.ui.detail.article.model.TWXPublication
import com.allalin.articlelibrary.ui.detail.article.util.TWXPublicationUtil
import com.allalin.articlelibrary.ui.detail.handler.TWXPublicationXmlHandler
import com.allalin.pageslibrary.models.TWXArticle

import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.lang.ref.WeakReference

import javax.xml.parsers.SAXParserFactory

import org.xml.sax.ContentHandler
import org.xml.sax.InputSource
import org.xml.sax.XMLReader

class TWXArticleXmlProcessTask(context: Activity, private val listener: TWXArticleXmlProcessTaskListener?, vararg contentItems: TWXContentItem) {
    interface TWXArticleXmlProcessTaskListener {
        fun onArticleAndPublicationLoaded(article: TWXArticle?, publication: TWXPublication?, articleFile: File?)
        fun onArticleAndPublicationError(e: Exception?)
        fun setDimensions(xmlWidth: Int, xmlHeight: Int)
    }

    private val contentItems: Array<out TWXContentItem>
    /**
     * Held weakly; once the activity is gone, call returns false and reports nothing.
     */
    private val context: WeakReference<Activity> = WeakReference(context)

    private var article: TWXArticle? = null
    private var publicationSettings: TWXPublication? = null
    private var articleFile: File? = null

    init {
        this.contentItems = contentItems
    }

    fun call(): Boolean {
        var result = false
        try {
            if (context.get() != null) {
                val ctx = context.get()!!
                val device = TWXDeviceKit.getDeviceTypeByAspectRatio(ctx)
                val projectPath = contentItems[0].localPath(ctx)
                var filePath = contentItems[0].localPath(ctx)

                // In preview mode the article file comes from the item's article URL, while the
                // XML is still read under the local project path.
                if (TWXPreferences.isTwixlPreviewPublication(ctx)) {
                    filePath = contentItems[0].getArticleUrl()
                }

                articleFile = File(filePath!!)
                val xmlFile = TWXPublicationUtil.getXmlFileForDevice(filePath, device)
                var devXmlLabels = arrayOf<String>()
                try {
                    // Turns a name such as publication_1024x768.xml into ["1024", "768"] for the
                    // handler; if this throws, for example on a null name, the labels stay empty.
                    devXmlLabels = xmlFile!!.replace("publication_", "").replace(".xml","").split("x".toRegex()).toTypedArray()
                } catch (e: Exception) {
                }
                var xmlFilePath = projectPath + "/" + xmlFile
                if (TWXPreferences.isTwixlPreviewPublication(ctx)) {
                    // Preview publications always read a single publication.xml instead of the
                    // device-specific file.
                    xmlFilePath = projectPath + "/publication.xml"
                }

                TWXLogger.info("Parsing XML: %s", xmlFilePath)
                val spf = SAXParserFactory.newInstance()
                val sp = spf.newSAXParser()
                val xr = sp.xmlReader
                // The listener is required here; a null listener throws, and the catch below then
                // skips reporting because it also checks the listener.
                val parser = TWXPublicationXmlHandler(devXmlLabels, listener!!)
                xr.contentHandler = parser


                val filePathObject = File(xmlFilePath)
                val fis = FileInputStream(filePathObject)
                val tempInStream = InputSource(fis)
                tempInStream.encoding = "UTF-8"
                try {
                    xr.parse(tempInStream)
                } finally {
                    fis.close()
                }
                // Only the first parsed article is kept; an empty list throws and is reported as
                // an error.
                this.article = parser.article!![0]
                this.publicationSettings = parser.publicationSettings
                // Set only after parsing and extraction succeed, so execute delivers results only
                // in that case.
                result = true
            }
        } catch (e: Exception) {
            if (context.get() != null && listener != null) {
                // The error callback runs on the UI thread, the same thread that successful
                // results are delivered on.
                context.get()!!.runOnUiThread { listener.onArticleAndPublicationError(e) }
            }
        }
        return result

    }


    /**
     * Parses on the caller's thread and hands the result to the listener on the UI thread; errors
     * are reported by call.
     */
    fun execute() {
        if (call()) context.get()?.runOnUiThread { loadArticleAndPublication() }
    }

    public fun loadArticleAndPublication() {
        // The fields stay null until call succeeds, and the listener must be non-null.
        listener!!.onArticleAndPublicationLoaded(article, publicationSettings, articleFile)
    }
}
