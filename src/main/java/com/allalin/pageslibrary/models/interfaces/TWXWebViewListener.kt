package com.allalin.pageslibrary.models.interfaces

import android.content.Context
import android.webkit.WebView

/**
 * Answers the tp-get-custom-vars / tp-set-custom-vars requests of web content.
 */
interface TWXWebViewListener {
    /**
     * Only the get request is given the web view that asked.
     */
    fun onGetCustomVars(url: String, view: WebView, context: Context)
    fun onSetCustomVars(url: String, context: Context)
}
