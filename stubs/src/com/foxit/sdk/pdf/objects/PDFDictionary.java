// Stand-in for the Foxit PDF SDK (commercial, served by no registry): com.foxit.sdk.pdf.objects.PDFDictionary.
// It finds an entry "/Key (string)" or "/Key /Name" in the file's plain text; entries packed in compressed
// object streams are not seen (no entry found).
package com.foxit.sdk.pdf.objects;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PDFDictionary {
    private final String text;

    public PDFDictionary(String text) {
        this.text = text;
    }

    public PDFObject getElement(String key) {
        Matcher m = Pattern.compile("/" + key + "\\s*(?:\\(((?:\\\\.|[^\\\\)])*)\\)|/(\\w+))").matcher(text);
        if (!m.find()) return null;
        // Escapes stay undecoded; the first match anywhere wins.
        return new PDFObject(m.group(1) != null ? m.group(1) : m.group(2));
    }
}
