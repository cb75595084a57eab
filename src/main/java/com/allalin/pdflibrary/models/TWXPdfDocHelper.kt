/*
 * Derives display facts from a PDFDoc: a title, taken from the document info or the file name, and
 * a view-mode constant. TWXPdfReaderOptions calls both after loading a document and compares the
 * view mode with VIEWMODE_TWO_UP to decide on a two-up layout.
 */
package com.allalin.pdflibrary.models

import com.foxit.sdk.pdf.PDFDoc

import java.io.File

object TWXPdfDocHelper {

    const val VIEWMODE_TWO_UP = 1
    private const val VIEWMODE_SINGLE_PAGE = 2

    /**
     * Returns the info dictionary's Title string when both exist; otherwise returns the file name
     * with ".pdf" removed, so "/x/report.pdf" gives "report".
     */
    fun getTitle(doc: PDFDoc, path: String): String {
        val docInfo = doc.info
        docInfo?.let {
            val title = docInfo.getElement("Title")
            title?.let { titleObject -> return titleObject.string }
        }

        // Fallback mechanisme; De bestandsnaam opzoeken
        val file = File(path)
        return file.name.replace(".pdf", "")
    }

    /**
     * An explicit PageLayout entry decides outright: any value containing "TwoPage" gives two-up,
     * and anything else gives single page. Without it, two-up needs an even page count of at least
     * two with every page portrait, so 6 portrait pages give VIEWMODE_TWO_UP and 5 give single
     * page.
     */
    fun getOptimalViewMode(doc: PDFDoc): Int {
        val totalPages = doc.pageCount
        val catalog = doc.catalog

        val pageLayout = catalog?.getElement("PageLayout")
        if (pageLayout != null) {
            val defined = pageLayout.getString()!!
            return if (defined.contains("TwoPage")) VIEWMODE_TWO_UP else VIEWMODE_SINGLE_PAGE
        }

        //short circuit
        if (totalPages < 2) {
            // geen voordelen voor een pdf met 1 pagina
            return VIEWMODE_SINGLE_PAGE
        }

        if (totalPages % 2 != 0) {
            return VIEWMODE_SINGLE_PAGE
        }
        //-1 to handle 0 indexing
        //-1 to get the end page
        val endPage = doc.getPage(doc.pageCount - 1)
        // The last page is checked before the loop, so a non-portrait end page returns without
        // scanning the others.
        if (TWXPdfPageHelper.getPageOrientation(endPage) !== TWXPdfPageHelper.TWXORIENTATION.PORTRAIT) {
            return VIEWMODE_SINGLE_PAGE
        }
        // every page before the end page
        for (i in 0 until doc.pageCount - 1) {
            val page = doc.getPage(i)
            if (TWXPdfPageHelper.getPageOrientation(page) != TWXPdfPageHelper.TWXORIENTATION.PORTRAIT) {
                return VIEWMODE_SINGLE_PAGE
            }
        }
        return VIEWMODE_TWO_UP
    }

}
