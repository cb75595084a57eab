/*
 * A WebView set up for local publication content. processUrl and loadUrl rewrite file URLs inside
 * the content or font folder to https asset-host URLs, and AssetLoader maps such requests back to
 * files. The constructor enables scripts, storage, autoplaying media, extra windows and pinch
 * zoom. It routes chrome events to callbacks set later, which are skipped until set. onTouchEvent
 * watches long presses and quick second taps, and it turns the enclosing pager off until the
 * finger lifts.
 */
package com.allalin.pageslibrary.views.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.MimeTypeMap;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.allalin.pageslibrary.models.interfaces.TWXWebViewListener;
import com.allalin.pageslibrary.views.viewpager.TWXViewPager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The web view of web viewers, cells and browser screens. Local content and fonts are served from
 * https://appassets.androidplatform.net/twixlmediacontent/ and /twixlmediafont/ (see processUrl).
 * A finger held still on the page for timeOverArea ms, or a second tap within timeBetween ms, hands
 * the gestures to the page: the enclosing pager is disabled until the finger lifts.
 */
public class TWXWebView extends WebView {

    /**
     * Host of the rewritten URLs; AssetLoader answers only requests to it.
     */
    public static final String ASSET_HOST = "appassets.androidplatform.net";
    private static final String CONTENT_PATH = "twixlmediacontent";
    private static final String FONT_PATH = "twixlmediafont";

    public interface TWXCallbackWebView {
        void onStartLoading();
        void onFinishedLoading();
        void onError(String error);
        void onReceivedTitle(String title);
        void registerWebLinkAnalyticEvent(Uri uri);
        boolean shouldOverrideUrlLoading(WebView view, String url, boolean extern);
        boolean onCreateWindow(WebView view, Message resultMsg);
        void onCloseWindow();
    }

    public interface CustomViewListener {
        void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback, WebView webView);
        void onHideCustomView(WebView webView);
    }

    public interface TWXGeoPermissionListener {
        void geoPermissionListener(String origin, GeolocationPermissions.Callback callback);
    }

    public interface TWXCallbackScrollWebView {
        void onScrollEnded(boolean isScrollEnded);
    }

    /** Waits for one url to finish loading. */
    public interface PageLoadedListener {
        String getUrl();
        void onPageLoaded();
    }

    /** Serves the files of the two local folders under the asset host. */
    public static class AssetLoader {
        private final File contentDir;
        private final File fontDir;

        AssetLoader(File contentDir, File fontDir) {
            this.contentDir = contentDir;
            this.fontDir = fontDir;
        }

        /**
         * Returns null, leaving the request to the WebView, in five cases: another host, fewer
         * than two path segments, a first segment naming neither folder, a file outside the
         * folder, or a file that cannot be opened.
         */
        public WebResourceResponse shouldInterceptRequest(Uri url) {
            List<String> segments = url.getPathSegments();
            if (!ASSET_HOST.equals(url.getHost()) || segments.size() < 2) return null;
            File dir = CONTENT_PATH.equals(segments.get(0)) ? contentDir : FONT_PATH.equals(segments.get(0)) ? fontDir : null;
            if (dir == null) return null;
            // Strips the leading slash, the folder segment and the slash after it, e.g.
            // /CONTENT_PATH/css/a.css resolves to css/a.css inside contentDir.
            File file = new File(dir, url.getPath().substring(segments.get(0).length() + 2));
            try {
                // Comparing canonical paths rejects paths that resolve outside the folder, e.g.
                // through .. segments. The isFile check rejects directories and missing files.
                if (!file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator) || !file.isFile()) return null;
                // The MIME type comes from the file extension, falling back to
                // application/octet-stream when the extension is unknown; the encoding is left
                // null.
                String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getName()));
                return new WebResourceResponse(mime != null ? mime : "application/octet-stream", null, new FileInputStream(file));
            } catch (IOException e) {
                return null;
            }
        }
    }

    /**
     * Static, so one listener serves every TWXWebView, and each set replaces it for all of them.
     */
    public static TWXCallbackScrollWebView callbackScrollView;

    public static void setTWXCallbackScrollWebView(TWXCallbackScrollWebView callback) {
        callbackScrollView = callback;
    }

    private final TWXWebViewListener twxWebViewListener;
    private final TWXViewPager.OnViewPager2Listener viewPager2Listener;
    private final AssetLoader assetLoader;
    /**
     * Cleared by unloadWebview; otherwise filled and read only through getPageListeners.
     */
    private final List<PageLoadedListener> pageListeners = new ArrayList<>();
    private TWXCallbackWebView webViewCallback;
    private CustomViewListener customViewListener;
    private String previousCustomUrl = "";
    private boolean zoomEnded = true;
    private boolean allowInteraction = true;
    private View progressBar;
    /**
     * Touch thresholds in event pixels and milliseconds, changeable by the setters below. A finger
     * staying within 90 px for 500 ms disables the pager, and so does a down within 300 ms of the
     * last up.
     */
    private int touchArea = 90;
    private int timeBetween = 300;
    private int timeOverArea = 500;
    private float downX;
    private float downY;
    private long downTime;
    private long lastUpTime;
    /**
     * Last state sent to the pager listener, so the listener hears only of changes.
     */
    private boolean pagerDisabled;

    @SuppressLint("SetJavaScriptEnabled")
    public TWXWebView(Context context, TWXWebViewListener twxWebViewListener,
                      TWXViewPager.OnViewPager2Listener viewPager2Listener,
                      String contentRepositoryName, String fontRepositoryName) {
        super(context);
        this.twxWebViewListener = twxWebViewListener;
        this.viewPager2Listener = viewPager2Listener;
        // Both folders sit under the app's files directory, named by the repository names passed
        // in.
        this.assetLoader = new AssetLoader(new File(context.getFilesDir(), contentRepositoryName),
                new File(context.getFilesDir(), fontRepositoryName));
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        // Media may start without a user gesture, so pages can autoplay.
        getSettings().setMediaPlaybackRequiresUserGesture(false);
        // With multiple windows on, window.open reaches onCreateWindow below.
        getSettings().setSupportMultipleWindows(true);
        getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // Pinch zoom is on, but the on-screen zoom buttons are hidden.
        getSettings().setBuiltInZoomControls(true);
        getSettings().setDisplayZoomControls(false);
        setWebViewClient(new TWXWebViewClient(this));
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The progress view shows while progress is under 100 and hides at 100.
                if (progressBar != null) progressBar.setVisibility(newProgress < 100 ? VISIBLE : GONE);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                if (webViewCallback != null) webViewCallback.onReceivedTitle(title);
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // Without a callback, no window is created.
                return webViewCallback != null && webViewCallback.onCreateWindow(view, resultMsg);
            }

            @Override
            public void onCloseWindow(WebView window) {
                if (webViewCallback != null) webViewCallback.onCloseWindow();
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                // Without a listener, the fullscreen view is declined at once through
                // onCustomViewHidden.
                if (customViewListener != null) customViewListener.onShowCustomView(view, callback, TWXWebView.this);
                else callback.onCustomViewHidden();
            }

            @Override
            public void onHideCustomView() {
                if (customViewListener != null) customViewListener.onHideCustomView(TWXWebView.this);
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // A context that implements TWXGeoPermissionListener decides; otherwise access is
                // denied and the answer is not retained.
                if (getContext() instanceof TWXGeoPermissionListener) {
                    ((TWXGeoPermissionListener) getContext()).geoPermissionListener(origin, callback);
                } else {
                    callback.invoke(origin, false, false);
                }
            }
        });
    }

    /** A file url inside the content or font folder becomes its asset-host url; others stay. */
    public Uri processUrl(Uri url) {
        // Non-file URLs and file URLs without a path are returned unchanged, e.g. the about:blank
        // of unloadWebview.
        if (!"file".equals(url.getScheme()) || url.getPath() == null) return url;
        String path = url.getPath();
        String content = assetLoader.contentDir.getPath() + "/";
        String fonts = assetLoader.fontDir.getPath() + "/";
        String rest;
        String prefix;
        // The content folder is checked first. The trailing slash keeps a sibling folder whose
        // name merely begins with the folder's name from matching.
        if (path.startsWith(content)) {
            prefix = CONTENT_PATH;
            rest = path.substring(content.length());
        } else if (path.startsWith(fonts)) {
            prefix = FONT_PATH;
            rest = path.substring(fonts.length());
        } else {
            return url;
        }
        return url.buildUpon().scheme("https").authority(ASSET_HOST).path(prefix + "/" + rest).build();
    }

    @Override
    public void loadUrl(String url) {
        // Every string load, including this class's own, passes through processUrl.
        super.loadUrl(processUrl(Uri.parse(url)).toString());
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With interaction off, the touch is refused and the web page gets nothing.
        if (!allowInteraction) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                downTime = event.getEventTime();
                // Second tap, e.g. a last up at 2000 ms and this down at 2250 ms: 250 ≤ 300, so
                // the pager is disabled at once.
                if (downTime - lastUpTime <= timeBetween) setPagerDisabled(true);
                break;
            case MotionEvent.ACTION_MOVE:
                // Long press: a move still within touchArea of the down point on both axes, at
                // least timeOverArea after the down, disables the pager.
                if (Math.abs(event.getX() - downX) <= touchArea && Math.abs(event.getY() - downY) <= touchArea
                        && event.getEventTime() - downTime >= timeOverArea) setPagerDisabled(true);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                lastUpTime = event.getEventTime();
                // Each up or cancel gives the pager back and records the time for the next
                // second-tap check.
                setPagerDisabled(false);
                break;
        }
        // The web page still receives each touch handled here; only the pager is switched.
        return super.onTouchEvent(event);
    }

    private void setPagerDisabled(boolean disabled) {
        if (viewPager2Listener != null && disabled != pagerDisabled) viewPager2Listener.onViewPager2Disable(disabled);
        pagerDisabled = disabled;
    }

    /** Shows [view] in the middle of the page while it loads. */
    public void setProgressBar(View view) {
        // Only one progress view is kept: an earlier one is removed first, and the new one stays
        // hidden until progress is reported.
        if (progressBar != null) removeView(progressBar);
        progressBar = view;
        addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        view.setVisibility(GONE);
    }

    /** Stops the page and frees its content, e.g. when the view leaves the screen. */
    public void unloadWebview() {
        // Loading about:blank replaces the current page, and waiting page-loaded listeners are
        // dropped.
        stopLoading();
        loadUrl("about:blank");
        pageListeners.clear();
    }

    public TWXWebViewListener getTwxWebViewListener() {
        return twxWebViewListener;
    }

    public TWXCallbackWebView getWebViewCallback() {
        return webViewCallback;
    }

    public void setWebViewCallback(TWXCallbackWebView webViewCallback) {
        this.webViewCallback = webViewCallback;
    }

    public void setCustomViewListener(CustomViewListener customViewListener) {
        this.customViewListener = customViewListener;
    }

    public void setAllowInteraction(boolean allowInteraction) {
        this.allowInteraction = allowInteraction;
    }

    public List<PageLoadedListener> getPageListeners() {
        return pageListeners;
    }

    public String getPreviousCustomUrl() {
        return previousCustomUrl;
    }

    public void setPreviousCustomUrl(String previousCustomUrl) {
        this.previousCustomUrl = previousCustomUrl;
    }

    public AssetLoader getAssetLoader() {
        return assetLoader;
    }

    public boolean isZoomEnded() {
        return zoomEnded;
    }

    public void setZoomEnded(boolean zoomEnded) {
        this.zoomEnded = zoomEnded;
    }

    public void setTouchArea(int touchArea) {
        this.touchArea = touchArea;
    }

    public Integer getTimeBetween() {
        return timeBetween;
    }

    public void setTimeBetween(int timeBetween) {
        this.timeBetween = timeBetween;
    }

    public Integer getTimeOverArea() {
        return timeOverArea;
    }

    public void setTimeOverArea(int timeOverArea) {
        this.timeOverArea = timeOverArea;
    }
}
