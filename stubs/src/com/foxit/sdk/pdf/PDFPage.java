// Stand-in for the Foxit PDF SDK (commercial, served by no registry): com.foxit.sdk.pdf.PDFPage, only what
// the program calls. Its size (in points) comes from android.graphics.pdf.PdfRenderer through PDFDoc.
package com.foxit.sdk.pdf;

import com.foxit.sdk.common.PauseCallback;
import com.foxit.sdk.common.Progressive;
import com.foxit.sdk.common.fxcrt.Matrix2D;

public class PDFPage {
    final PDFDoc doc;
    final int index;
    private final float width;
    private final float height;
    private boolean parsed;

    PDFPage(PDFDoc doc, int index, float width, float height) {
        this.doc = doc;
        this.index = index;
        this.width = width;
        this.height = height;
    }

    public boolean isEmpty() {
        return doc == null;
    }

    public boolean isParsed() {
        return parsed;
    }

    public Progressive startParse(int flags, PauseCallback pause, boolean isReparse) {
        parsed = true;
        return new Progressive(Progressive.e_Finished);
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    /**
     * Maps page space (origin bottom left, y up) onto the device rectangle (left, top, width, height),
     * y down. The program only asks for rotation 0.
     */
    public Matrix2D getDisplayMatrix(int left, int top, int width, int height, int rotate) {
        // Rotate is ignored. A 612x792 page onto (0, 0, 306, 396) gives a 0.5, d -0.5, f 396.
        return new Matrix2D(width / this.width, 0, 0, -height / this.height, left, top + height);
    }
}
