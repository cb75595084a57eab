// Stand-in for the Foxit PDF SDK (commercial, served by no registry): com.foxit.sdk.common.Renderer.
// Rendering is what the SDK gates behind Library.initialize, which this stand-in refuses to every
// serial and key: every render is refused with the SDK's invalid-licence error.
package com.foxit.sdk.common;

import android.graphics.Bitmap;

import com.foxit.sdk.PDFException;
import com.foxit.sdk.common.fxcrt.Matrix2D;
import com.foxit.sdk.pdf.PDFPage;

public class Renderer {
    public Renderer(Bitmap bitmap, boolean isRgbOrder) {
    }

    public Progressive startRender(PDFPage page, Matrix2D matrix, PauseCallback pause) throws PDFException {
        throw new PDFException(PDFException.e_ErrInvalidLicense);
    }
}
