package com.allalin.articlelibrary.ui.detail.article.util

import android.net.Uri
import java.io.File

/**
 * The URL a web viewer or link loads: addresses with a scheme (http, tp-..., mailto...) and www
 * addresses as they are, article files as file:// URLs.
 */
object TWXFile {
    fun getWebviewUrl(url: String, articleFile: File): String =
        if (url.startsWith("www") || Uri.parse(url).scheme != null) url
        else "file://" + TWXFileLocator.getPathForUrl(url, articleFile)!!.absolutePath
}
