/*
 * Holds a Foxit PDFDoc built from a PDF's raw bytes, together with the path it came from. One
 * constructor reads the file itself and throws IOException when it is missing; the other takes
 * bytes the caller already read.
 */
package com.allalin.pdflibrary.models

import com.foxit.sdk.pdf.PDFDoc

import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException

class TWXPdfContainer {
    var doc: PDFDoc
        private set
    var path: String? = null
        private set

    constructor(path: String) {
        val file = File(path)
        if (file.exists() == false) {
            throw IOException("File does not exist at path: $path")
        }
        val inputStream = FileInputStream(file)
        val size = inputStream.available()
        val bytes = ByteArray(size)
        val bis = BufferedInputStream(inputStream)
        bis.read(bytes, 0, bytes.size)
        bis.close()
        inputStream.close()
        // Only the document object is built here; loading it with a password is left to the
        // caller.
        doc = PDFDoc(bytes)
        this.path = path
    }

    constructor(buffer: ByteArray, path: String) {
        doc = PDFDoc(buffer)
        this.path = path
    }
}
