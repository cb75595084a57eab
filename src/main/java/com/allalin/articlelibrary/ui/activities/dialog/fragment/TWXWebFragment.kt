/*
 * Shows one WebView with JavaScript enabled, loading the URL given under "custom" and
 * "url.webview", and checks every navigation for the entitlement token scheme. A matching link is
 * consumed: the token goes onto the fragment's project, the login is tracked, and the project is
 * written through TWXDatabaseHelper.executeTask. Only when that write reports back is the switcher
 * asked to dismiss, which closes the dialog with a refresh message.
 */
package com.allalin.articlelibrary.ui.activities.dialog.fragment

import android.annotation.SuppressLint
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.allalin.articlelibrary.data.room.RoomCallback
import com.allalin.articlelibrary.data.room.TWXDatabase
import com.allalin.articlelibrary.data.room.TWXDatabaseHelper
import com.allalin.articlelibrary.ui.TWXUrlNavigator
import com.allalin.articlelibrary.util.analytics.TWXNewAnalyticsService

/**
 * A web page of the dialog: privacy policy, support site, filter log ("url.webview" in the
 * custom arguments), or the entitlement login page, which ends by opening
 * tp-entitlements-set-token://?token=... : the token is stored and the dialog closes.
 */
class TWXWebFragment : TWXBaseFragment() {
    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)
        val webView = WebView(requireContext())
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = object : WebViewClient() {
            // Returning false lets the WebView load the URL itself; true stops the load.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest) = onSetToken(request.url)
        }
        // Without a custom bundle or URL the view stays blank.
        requireArguments().getBundle("custom")?.getString("url.webview")?.let { webView.loadUrl(it) }
        return webView
    }

    private fun onSetToken(uri: Uri): Boolean {
        val project = project
        // The scheme is compared ignoring case. A missing project, another scheme or a URL without
        // a scheme returns false, so ordinary pages keep loading.
        if (project == null || !uri.scheme.equals(TWXUrlNavigator.TWX_SCHEME_ENTITLEMENTS_SET_TOKEN, true)) return false
        // Without a "token" parameter, null is passed as the token.
        project.setEntitlementToken(uri.getQueryParameter("token"))
        TWXNewAnalyticsService.getInstance(requireActivity())?.trackEntitlementLogin(project)
        TWXDatabaseHelper.executeTask(requireActivity(), object : RoomCallback<Unit> {
            override fun executeQuery(database: TWXDatabase): Unit? {
                database.projectsDao()!!.insert(project)
                return null
            }

            override fun onResult(result: Any?) {
                // Dismissal waits for the insert, so the opener that reloads on the refresh
                // message reads the stored token.
                switcher?.dismissSelf("login")
            }
        })
        return true
    }
}
