// Stand-in for the Foxit PDF SDK (commercial, served by no registry): com.foxit.sdk.pdf.TextPage, only what
// the program calls: the page's text, from android.graphics.pdf.PdfRenderer (API 35 and up; none before).
package com.foxit.sdk.pdf;

public class TextPage {
    private final String text;

    public TextPage(PDFPage page, int flags) {
        text = page.doc.getPageText(page.index);
    }

    /** The text from character start on: count characters, or all of them when count is -1. */
    public String getChars(int start, int count) {
        return count == -1 ? text.substring(start) : text.substring(start, start + count);
    }
}
