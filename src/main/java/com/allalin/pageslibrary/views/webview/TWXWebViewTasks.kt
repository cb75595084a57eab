package com.allalin.pageslibrary.views.webview

import android.webkit.WebResourceRequest
import android.webkit.WebView

/**
 * Work TWXWebViewClient runs on the main thread for a page load and for the page's custom-vars
 * requests (tp-set-custom-vars / tp-get-custom-vars), which go to the web view's listener.
 */
fun pageStartedTask(webView: TWXWebView) {
    // With no callback set, the page start is not reported.
    webView.webViewCallback?.onStartLoading()
}

fun pageFinishedTask(client: TWXWebViewClient, webView: TWXWebView) {
    // Set before the callback runs, so code reached from onFinishedLoading already sees the client
    // as finished.
    client.isOnFinished = true
    webView.webViewCallback?.onFinishedLoading()
}

fun setCustomVarsTask(webView: TWXWebView, request: WebResourceRequest, view: WebView) {
    // With no listener set, the custom-vars request does nothing.
    webView.twxWebViewListener?.onSetCustomVars(request.url.toString(), view.context)
}

fun getCustomVarsTask(webView: TWXWebView, request: WebResourceRequest, view: WebView) {
    webView.twxWebViewListener?.onGetCustomVars(request.url.toString(), view, view.context)
}
