package com.allalin.articlelibrary.ui.detail.article.util

import java.io.File

/**
 * Resolves a media path of the publication XML to a file: relative paths against the article folder,
 * absolute paths and file:// URLs as they are.
 */
object TWXFileLocator {
    fun getPathForUrl(url: String, articleFile: File): File? {
        val path = url.removePrefix("file://")
        return if (path.startsWith("/")) File(path) else File(articleFile, path)
    }
}
