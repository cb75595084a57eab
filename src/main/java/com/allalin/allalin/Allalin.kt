package com.allalin.allalin

import java.util.Locale

object Allalin {

    /** The extension of a file path without its dot, or "" when it has none. */
    fun fileExt(path: String?): String {
        val name = path?.substringAfterLast('/') ?: return ""
        val dot = name.lastIndexOf('.')
        // A leading dot means no extension: ".hidden" gives "", "a.tar.gz" gives "gz".
        return if (dot <= 0) "" else name.substring(dot + 1)
    }

    /** A byte count for people: 1536 gives "1.5 KB". */
    fun formatFileSize(byteCount: Long): String? {
        if (byteCount < 1024) return "$byteCount B"
        val units = arrayOf("KB", "MB", "GB", "TB")
        var size = byteCount / 1024.0
        var unit = 0
        // TB is the top unit, so 2048 TB stays "2048.0 TB".
        while (size >= 1024 && unit < units.size - 1) {
            size /= 1024
            unit++
        }
        return String.format(Locale.ENGLISH, "%.1f %s", size, units[unit])
    }
}
