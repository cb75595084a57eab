package com.allalin.pdflibrary.models

import com.foxit.sdk.pdf.PDFPage

/**
 * Stateless: orientation is judged from the page's width and height alone.
 */
object TWXPdfPageHelper {

    enum class TWXORIENTATION { PORTRAIT, LANDSCAPE }

    /** A page wider than it is high is landscape; any other (square included) is portrait. */
    fun getPageOrientation(page: PDFPage): TWXORIENTATION =
        if (page.width > page.height) TWXORIENTATION.LANDSCAPE else TWXORIENTATION.PORTRAIT
}
