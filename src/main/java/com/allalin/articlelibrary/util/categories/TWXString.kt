package com.allalin.articlelibrary.util.categories

import java.util.Locale

object TWXString {

    /**
     * A key is the text between braces with no brace inside. In "{a{b}}" only "{b}" matches.
     */
    private val placeholder = Regex("\\{([^{}]+)\\}")

    /**
     * Replaces each {key} of [text] by its value in [map]; keys the map lacks stay as written, so
     * tokens such as {icon-download-status} survive. "{title} ({price})" with title=A, price=1 € gives "A (1 €)".
     */
    fun remapString(text: String?, map: Map<String, String>?): String {
        // Null text gives "". A null map leaves every placeholder as written.
        if (text == null) return ""
        return placeholder.replace(text) { m -> map?.get(m.groupValues[1]) ?: m.value }
    }

    /** "the big BOOK" → "The Big Book". */
    fun toTitleCase(text: String): String = text.split(" ").joinToString(" ") { word ->
        word.lowercase(Locale.getDefault()).replaceFirstChar { it.titlecase(Locale.getDefault()) }
    }

    /** Strips [trim] from both ends: ("/a/b/", "/") → "a/b". */
    fun trimStringByString(text: String, trim: String): String {
        // Guard needed: every string starts with the empty string, so the loops below would never
        // end.
        if (trim.isEmpty()) return text
        var s = text
        // Repeats, so "//a//" with "/" gives "a".
        while (s.startsWith(trim)) s = s.substring(trim.length)
        while (s.endsWith(trim)) s = s.substring(0, s.length - trim.length)
        return s
    }
}
