// Stand-in for the Foxit PDF SDK (commercial, served by no registry): com.foxit.sdk.pdf.PDFDoc, only what
// the program calls. Loading, page count, page size and page text hand on to android.graphics.pdf.PdfRenderer
// (a password needs API 35); the Info and Catalog entries are read from the file's plain text, which
// PdfRenderer does not expose.
package com.foxit.sdk.pdf;

import android.graphics.pdf.LoadParams;
import android.graphics.pdf.PdfRenderer;
import android.graphics.pdf.content.PdfPageTextContent;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import com.foxit.sdk.PDFException;
import com.foxit.sdk.common.PauseCallback;
import com.foxit.sdk.common.Progressive;
import com.foxit.sdk.pdf.objects.PDFDictionary;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class PDFDoc {
    public static final int e_PwdInvalid = 0;
    public static final int e_PwdNoPassword = 1;
    public static final int e_PwdUser = 2;

    private final byte[] buffer;
    private final String text;
    private PdfRenderer renderer;

    public PDFDoc(byte[] buffer) {
        this.buffer = buffer;
        text = new String(buffer, StandardCharsets.ISO_8859_1);
    }

    public boolean isEmpty() {
        return buffer.length == 0;
    }

    public boolean isEncrypted() {
        return text.contains("/Encrypt");
    }

    /** Type of the password the document was opened with; an encrypted document not yet opened has none. */
    public int getPasswordType() {
        if (!isEncrypted()) return e_PwdNoPassword;
        // An owner password also gives e_PwdUser here; the SDK tells owner from user passwords.
        return renderer != null ? e_PwdUser : e_PwdInvalid;
    }

    public Progressive startLoad(byte[] password, boolean isCacheStream, PauseCallback pause) throws PDFException {
        try {
            File file = File.createTempFile("pdfdoc", ".pdf");
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(buffer);
            }
            ParcelFileDescriptor fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            file.delete();
            renderer = Build.VERSION.SDK_INT >= 35
                    ? new PdfRenderer(fd, new LoadParams.Builder().setPassword(new String(password, StandardCharsets.UTF_8)).build())
                    : new PdfRenderer(fd);
        } catch (SecurityException e) {
            throw new PDFException(PDFException.e_ErrPassword);
        } catch (IOException | RuntimeException e) {
            // a file PdfRenderer cannot read (its native part is missing under Robolectric, too)
            throw new PDFException(PDFException.e_ErrFormat);
        }
        return new Progressive(Progressive.e_Finished);
    }

    /** No page is known before the document is loaded. */
    public int getPageCount() {
        return renderer == null ? 0 : renderer.getPageCount();
    }

    public synchronized PDFPage getPage(int index) {
        try (PdfRenderer.Page page = renderer.openPage(index)) {
            return new PDFPage(this, index, page.getWidth(), page.getHeight());
        }
    }

    synchronized String getPageText(int index) {
        StringBuilder result = new StringBuilder();
        if (Build.VERSION.SDK_INT >= 35) {
            try (PdfRenderer.Page page = renderer.openPage(index)) {
                for (PdfPageTextContent content : page.getTextContents()) {
                    result.append(content.getText()).append('\n');
                }
            }
        }
        return result.toString();
    }

    /** The document Info dictionary (its strings are unreadable while the file is encrypted). */
    public PDFDictionary getInfo() {
        // Null for any encrypted file, even once it is loaded with its password.
        return isEncrypted() ? null : new PDFDictionary(text);
    }

    public PDFDictionary getCatalog() {
        return new PDFDictionary(text);
    }
}
