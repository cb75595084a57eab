/*
 * Hosts a TWXWebviewer page inside a TWXWebView for the article pager. The constructor builds the
 * view. onBind stores the model and adapter and styles the view, and onBackgroundIsLoaded later
 * asks the adapter's listener for the URL and loads it. Navigation and new-window callbacks from
 * the web view come back through TWXCallbackWebView and go through the same listener, which may
 * take over URLs that are not web schemes. When the base view is a LinearLayout, three tagged seek
 * bars are stacked above the web view and change its touch area and timing values live.
 */
package com.allalin.pageslibrary.viewholders.webview

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.Message
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.SeekBar

import com.allalin.pageslibrary.R
import com.allalin.pageslibrary.adapter.TWXArticleRecyclerPageAdapter
import com.allalin.pageslibrary.helper.TWXViewHelper
import com.allalin.pageslibrary.models.TWXWebviewer
import com.allalin.pageslibrary.models.interfaces.TWXCallbackAnalyticEvent
import com.allalin.pageslibrary.models.interfaces.TWXWebViewListener
import com.allalin.pageslibrary.viewholders.base.TWXBaseArticleViewHolder
import com.allalin.pageslibrary.views.viewpager.TWXViewPager
import com.allalin.pageslibrary.views.webview.TWXWebView

/**
 * The TWXWebView built in the super call becomes baseView; its type decides whether init uses it
 * directly or wraps a second instance.
 */
class TWXWebViewHolder constructor(
    context: Context,
    analyticEventListener: TWXCallbackAnalyticEvent,
    twxWebViewListener: TWXWebViewListener,
    viewPager2Listener: TWXViewPager.OnViewPager2Listener,
    fileContentRepositoryName: String,
    fileFontRepositoryName: String
) : TWXBaseArticleViewHolder<ViewGroup, TWXWebviewer>(
    context, TWXWebView(
        context,
        twxWebViewListener,
        viewPager2Listener,
        fileContentRepositoryName,
        fileFontRepositoryName
    )), TWXWebView.TWXCallbackWebView, SeekBar.OnSeekBarChangeListener {

    /**
     * Set together with webviewer in onBind, and only when a different model arrives.
     */
    private var adapter: TWXArticleRecyclerPageAdapter? = null
    private var webviewer: TWXWebviewer? = null
    /**
     * The web view that actually loads pages; in the LinearLayout case it is a separate instance
     * from baseView.
     */
    private var webView: TWXWebView? = null

    init {
        if (baseView is LinearLayout) {

            (baseView as LinearLayout).orientation = LinearLayout.VERTICAL

            // In this branch the web view is a new instance, added below the seek bars.
            this.webView = TWXWebView(context, twxWebViewListener, viewPager2Listener, fileContentRepositoryName, fileFontRepositoryName)
            // Touch-area bar with a range of 0 to 500, starting at 90; its value passes through
            // scaledPixel before it reaches the web view.
            addProgressBar(500, 90, "touchArea")

            run {
                // The timing bars start from the web view's current values, so webView must be
                // assigned before these run.
                val maxProgress = scaledPixel(1000, context)
                addProgressBar(
                    maxProgress,
                    webView?.timeBetween!!, "timeBetween"
                )
            }

            run {
                val maxProgress = scaledPixel(1000, context)
                addProgressBar(
                    maxProgress,
                    webView?.timeOverArea!!, "timeOverArea"
                )
            }

            (baseView as LinearLayout).addView(webView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))
        }
        else {
            // Otherwise the base view itself is the web view, and no seek bars are added.
            webView = baseView as TWXWebView
        }

        webView?.setWebViewCallback(this)

        // Inflated with attachToRoot false: the parent, if any, only supplies layout params, and
        // the view is handed to the web view.
        val view = LayoutInflater.from(context).inflate(
            R.layout.layout_video_loading_progess,
            baseView.parent as? ViewGroup, false
        )
        webView?.setProgressBar(view)
    }

    /**********************************************************************************************/
    // MARK: Lifecycle

    override fun onDestroy() {
        webView?.unloadWebview()
    }

    override fun onPause() {
        webView?.onPause()
    }

    override fun onResume() {
        webView?.onResume()
    }

    /**
     * Reset unloads the content like destroy does; content returns only when onBackgroundIsLoaded
     * loads a URL again.
     */
    override fun onReset(animated: Boolean, sender: Any?) {
        webView?.unloadWebview()
    }

    /**
     * pauseTimers acts on all web views in the process, so onEndRescale must resume both the view
     * and the timers.
     */
    override fun onStartRescale() {
        webView?.onPause()
        webView?.pauseTimers()
    }

    override fun onEndRescale() {
        webView?.onResume()
        webView?.resumeTimers()
    }

    /**********************************************************************************************/
    // MARK: Bindings

    override val id: String
        get() = webviewer!!.id

    override fun onBind(element: TWXWebviewer?, adapter: TWXArticleRecyclerPageAdapter?, showDebugInfo: Boolean) {
        super.onBind(element, adapter, showDebugInfo)
        // Rebinding an equal model does nothing, so the adapter and styling from the first bind
        // stay. Element and adapter must be non-null here, or the !! throws.
        if (webviewer != element) {
            webviewer = element
            this.adapter = adapter

            if (element!!.isTransparent) {
                webView!!.setBackgroundColor(Color.TRANSPARENT)
            }
            else {
                webView!!.setBackgroundColor(Color.WHITE)
            }

            // The adapter's listener must implement TWXWebView.CustomViewListener, which Listener
            // extends, or this cast fails.
            webView!!.setCustomViewListener(adapter!!.listener as TWXWebView.CustomViewListener)
            webView!!.setAllowInteraction(element.isUserInteractionAllowed)
        }
    }

    override fun onBackgroundIsLoaded() {
        if (adapter?.listener != null) {
            // getWebviewUrl must return non-null for the bound model. A URL starting with http
            // loads directly; any other scheme goes to the listener first and is still loaded if
            // the listener returns false.
            val webUrl = adapter!!.listener.getWebviewUrl(webviewer)!!

            if (webUrl.startsWith("www") || webUrl.startsWith("http") || webUrl.startsWith("file")) {
                webView!!.loadUrl(webUrl)
            }
            else {

                if (!adapter!!.listener.onLoadOverrideWebviewUrl(webUrl, webviewer, webView, false)) {
                    webView!!.loadUrl(webUrl)
                }
            }
        }
    }

    override fun onUnBind() {
        if (webviewer != null) {
            // Marks the model's first load as complete before pausing; shouldOverrideUrlLoading
            // clears this flag when it navigates in place.
            webviewer!!.isFirstTimeLoadedComplete = true
        }
        onPause()
    }

    /**********************************************************************************************/
    // MARK: Web view client callbacks

    override fun shouldOverrideUrlLoading(view: WebView?, url: String?, extern: Boolean): Boolean {
        // Every path returns true, so the holder claims every navigation, whether or not it
        // handled it.
        if (adapter != null) {
            // The model's own URL is ignored here and left to onBackgroundIsLoaded; the comparison
            // ignores case.
            if (!url.equals(adapter!!.listener.getWebviewUrl(webviewer), ignoreCase = true)) {
                // URLs under the bundled android_asset webkit folder, written with either two or
                // three slashes, are skipped.
                if (!url!!.startsWith("file:///android_asset/webkit/") && !url.startsWith("file://android_asset/webkit/")) {

                    if (url.startsWith("www") || url.startsWith("http") || url.startsWith("file")) {
                        view!!.loadUrl(url)
                        // Navigating in place means the page is no longer this model's first load.
                        webviewer!!.isFirstTimeLoadedComplete = false
                    }
                    else {

                        if (!adapter!!.listener.onLoadOverrideWebviewUrl(url, webviewer, view, false)) {
                            // The fallback loads into the holder's own webView, not the view
                            // passed in.
                            webView!!.loadUrl(url)
                        }
                    }
                }
            }
        }

        return true
    }

    override fun onError(error: String?) {
    }

    override fun onStartLoading() {
    }

    override fun onFinishedLoading() {
    }

    override fun onReceivedTitle(title: String?) {
    }

    /**********************************************************************************************/
    // MARK: Web chrome client callbacks

    override fun onCreateWindow(view: WebView?, resultMsg: Message?): Boolean {
        try {
            // requestFocusNodeHref fills this message's data with the focused link under the "url"
            // key; if that is absent, the hit-test extra is used.
            val href = view!!.handler.obtainMessage()
            view.requestFocusNodeHref(href)
            val linkUrl = href.data.getString("url") ?: view.hitTestResult.extra
            // The link goes through processUrl on TWXWebView; if neither source gives a link,
            // nothing is forwarded.
            var url = if (linkUrl != null) (view as TWXWebView).processUrl(Uri.parse(linkUrl)) else null
            // New-window requests with a link are passed on to be opened externally, with no model
            // attached.
            if (url != null) adapter!!.listener.onLoadOverrideWebviewUrl(url.toString(), null, view, true)
        } catch (e: Exception) {
        }

        // Any exception, such as a null adapter or a view that is not a TWXWebView, is swallowed,
        // and true is still returned.
        return true
    }

    override fun onCloseWindow() {

    }

    /**********************************************************************************************/
    // MARK: Analytic tracker

    override fun registerWebLinkAnalyticEvent(uri: Uri) {
        // not supported
    }

    /**********************************************************************************************/
    // MARK: Resize | seekbars

    private fun addProgressBar(maxValue: Int, progressValue: Int, tag: String) {
        val paint = Paint()
        // Draws the progress number at the bar's bottom-left with a default Paint.
        val seekBar = object : SeekBar(context) {
            override fun onDraw(canvas: Canvas) {
                super.onDraw(canvas)
                // Shows the current value on the bar
                canvas.drawText(progress.toString(), 0f, height.toFloat(), paint)
            }
        }
        seekBar.setOnSeekBarChangeListener(this)
        seekBar.setBackgroundColor(Color.YELLOW)
        // onProgressChanged routes values only by this tag, so it must match one of the three
        // names used there.
        seekBar.tag = tag
        seekBar.setOnTouchListener(object : View.OnTouchListener {

            // Cleared on up or cancel; while it is false, every other event asks the parents to
            // give up the gesture.
            private var request = false

            override fun onTouch(v: View, event: MotionEvent): Boolean {
                // Any event other than up or cancel while request is false calls
                // TWXViewHelper.requestDisallowViews on baseView; the event then always goes on to
                // the bar itself.
                if (request || event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
                    if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
                        this.request = false
                    }
                }
                else {
                    TWXViewHelper.requestDisallowViews(baseView, true)
                }

                return seekBar.onTouchEvent(event)
            }
        })
        // Max is set before progress because setProgress clamps to the current max, which starts
        // at 100; a timing value of 300 set first would be stored as 100.
        seekBar.setMax(maxValue)
        seekBar.setProgress(progressValue)

        // Bars are added to baseView in call order, so they stack top to bottom above the web
        // view, which is added last.
        baseView?.addView(seekBar, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, scaledPixel(40, context)))
    }

    /**
     * This also fires for programmatic changes, so the setProgress in addProgressBar pushes each
     * bar's starting value, when it is not 0, to the web view at creation.
     */
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        if (seekBar.tag == "touchArea") {
            // Only the touch-area value goes through scaledPixel; the two timing values pass
            // through unchanged.
            webView?.setTouchArea(scaledPixel(seekBar.progress, context))
        }
        else if (seekBar.tag == "timeBetween") {
            webView?.setTimeBetween(seekBar.progress)
        }
        else if (seekBar.tag == "timeOverArea") {
            webView?.setTimeOverArea(seekBar.progress)
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {

    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {

    }


    /**********************************************************************************************/
    // MARK: Custom listener for user callbacks

    interface Listener : TWXWebView.CustomViewListener {
        /**
         * Returns true when it has handled the URL. Callers here load the URL themselves only on
         * false, except onCreateWindow, which ignores the result.
         */
        fun onLoadOverrideWebviewUrl(url: String, model: TWXWebviewer?, webView: WebView?,  shouldOpenExternally: Boolean): Boolean
        /**
         * The holder loads this URL and compares navigations against it; onBackgroundIsLoaded
         * requires it to be non-null.
         */
        fun getWebviewUrl(element: TWXWebviewer?): String?
    }
}
