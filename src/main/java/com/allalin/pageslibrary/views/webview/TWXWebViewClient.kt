/*
 * Connects the WebView events of the hosting TWXWebView to that view's callback, page listeners
 * and asset loader. Work for page start, page finish, errors and custom-variable requests runs in
 * coroutines launched on the main dispatcher, so it starts after the callback method returns.
 * onPageFinished sets the loaded flag that later navigation decisions pass on. It also releases
 * the page listeners that wait for that exact URL. Zoom state is judged against the scale seen on
 * the first scale change.
 */
package com.allalin.pageslibrary.views.webview

import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class TWXWebViewClient(private val webView: TWXWebView) : WebViewClient() {

    /**
     * Becomes true after the first finished page load and stays true. It is passed to the
     * callback's shouldOverrideUrlLoading, so that code can tell whether any page has loaded yet.
     */
    private var mLoaded = false
    var isOnFinished = false
    /**
     * firstRun and initScale make the first scale change a baseline: its old scale is kept, and
     * later scales are compared to it.
     */
    private var firstRun = true
    private var initScale = 0F

    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        favicon.let {
            super.onPageStarted(view, url, favicon)
            CoroutineScope(Dispatchers.Main).launch {
                pageStartedTask(webView)
            }
        }
    }

    override fun onPageFinished(view: WebView, url: String) {
        url.let { uri ->
            mLoaded = true

            // For URLs with autoplay=0, injects a script that reports analytics when the first
            // video element starts playing.
            if (uri.contains("autoplay=0")) view.loadUrl(
                "javascript:(function() { document.getElementsByTagName('video')[0].addEventListener('playing', function () {\n" +
                        "  App.sendMovieAnalytics();\n" +
                        "}); })()"
            )
            if (uri.contains("#")) {

                var newUrl: String = uri.replace("%2F", "/")
                newUrl = newUrl.substring(newUrl.lastIndexOf("/") + 1, newUrl.length)
                webView.webViewCallback?.registerWebLinkAnalyticEvent(Uri.parse(newUrl))

            }

            super.onPageFinished(view, uri)

            // notify the listeners waiting for this url that the page finished loading

            for (i in webView.pageListeners.size - 1 downTo 0) {
                // Walking the indices from the end lets matching listeners be removed without
                // skipping ones not yet visited. Only listeners whose URL matches exactly are
                // removed and notified.
                val listener = webView.pageListeners[i]
                if (listener.url == uri) {
                    webView.pageListeners.remove(listener)
                    listener.onPageLoaded()
                }
            }
            CoroutineScope(Dispatchers.Main).launch {
                pageFinishedTask(this@TWXWebViewClient, webView)
            }
        }
    }

    override fun onReceivedError(
        view: WebView,
        request: WebResourceRequest,
        error: WebResourceError,
    ) {
        super.onReceivedError(view, request, error)
        CoroutineScope(Dispatchers.Main).launch {
            webView.webViewCallback?.onError("${error.description}: ${request.url}")
        }
    }

    override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
        val message: String = when (error.primaryError) {
            SslError.SSL_NOTYETVALID -> "The certificate is not yet valid."
            SslError.SSL_EXPIRED -> "The certificate has expired."
            SslError.SSL_IDMISMATCH -> "The certificate Hostname mismatch."
            SslError.SSL_UNTRUSTED -> "The certificate authority is not trusted."
            else -> "SSL Certificate error."
        }
        webView.webViewCallback?.onError("$message (${error.primaryError})")
        super.onReceivedSslError(view, handler, error)
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {

        // custom variable requests from the page are handled here instead of being loaded
        if (request.url.toString().contains("tp-set-custom-vars")) {
            CoroutineScope(Dispatchers.Main).launch {
                setCustomVarsTask(webView, request, view)
            }
            // Returning true stops the WebView from loading the custom-variable URL itself.
            return true
        }

        if (request.url.toString().contains("tp-get-custom-vars")) {
            CoroutineScope(Dispatchers.Main).launch {
                getCustomVarsTask(webView, request, view)
            }
            return true
        }
        webView.previousCustomUrl = request.url.toString()
        if (webView.webViewCallback != null) {
            // "%C2%A0" is an encoded non-breaking space, removed before analytics and the callback
            // see the URL. Links on appassets.androidplatform.net skip the callback and fall
            // through to false, so the WebView loads them.
            val value = request.url.toString().replace("%C2%A0", "")
            webView.webViewCallback!!.registerWebLinkAnalyticEvent(Uri.parse(value))
            if(!value.contains("appassets.androidplatform.net")) {
                if (webView.webViewCallback!!.shouldOverrideUrlLoading(view, value, mLoaded))
                    return true
            }
        }

        return false
    }

    override fun shouldInterceptRequest(
        view: WebView?,
        request: WebResourceRequest?
    ): WebResourceResponse? {
        // URLs containing twixlmediacontent or twixlmediafont pass unchanged, and all others go
        // through processUrl. A null result, including when no asset loader is set, lets the
        // WebView load the request normally.
        val url: Uri = if(request!!.url.toString().contains("twixlmediacontent") || request.url.toString().contains("twixlmediafont")) {
            request.url
        } else
            webView.processUrl(request.url)

        return webView.assetLoader?.shouldInterceptRequest(url)
    }

    override fun onScaleChanged(view: WebView?, oldScale: Float, newScale: Float) {
        if (firstRun) {
            initScale = oldScale
            firstRun = false
        } else if (initScale < newScale) {
            webView.isZoomEnded = false
            TWXWebView.callbackScrollView?.onScrollEnded(false)

        } else if (initScale >= newScale) {
            webView.isZoomEnded = true
            TWXWebView.callbackScrollView?.onScrollEnded(true)

        }

        super.onScaleChanged(view, oldScale, newScale)
    }
}
