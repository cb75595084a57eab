// Stand-in for the Foxit PDF SDK (commercial, served by no registry): com.foxit.sdk.PDFViewCtrl, the page
// view, with only what the program calls. It keeps the document and the current page for navigation;
// drawing pages is what the SDK gates behind Library.initialize, which this stand-in refuses to every
// serial and key, so setDoc reports the refusal and no page is ever drawn.
package com.foxit.sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.foxit.sdk.pdf.PDFDoc;

public class PDFViewCtrl extends FrameLayout {
    private PDFDoc doc;
    private int currentPage;

    public PDFViewCtrl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDoc(PDFDoc doc) throws PDFException {
        // Set before the throw, so page navigation works after the refusal.
        this.doc = doc;
        currentPage = 0;
        throw new PDFException(PDFException.e_ErrInvalidLicense);
    }

    public int getPageCount() {
        return doc == null ? 0 : doc.getPageCount();
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public boolean gotoPage(int index) {
        if (index < 0 || index >= getPageCount()) return false;
        currentPage = index;
        return true;
    }
}
