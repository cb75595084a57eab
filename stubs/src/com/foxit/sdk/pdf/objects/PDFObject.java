// Stand-in for the Foxit PDF SDK (commercial, served by no registry): com.foxit.sdk.pdf.objects.PDFObject.
// Java, because the program reads its value both as getString() and as .string.
package com.foxit.sdk.pdf.objects;

public class PDFObject {
    private final String value;

    PDFObject(String value) {
        this.value = value;
    }

    public String getString() {
        return value;
    }
}
