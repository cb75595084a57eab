package com.allalin.articlelibrary.kits

import android.content.Context
import android.net.Uri
import android.webkit.WebView
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.data.userSettings.TWXCustomVars
import org.json.JSONObject

/**
 * Answers the JavaScript bridge links of web content (tp-device-info:, tp-entitlements-get-token:,
 * tp-get-custom-vars:). The page names its function in the link's callback parameter, for example
 * tp-device-info:?callback=showInfo, and gets the answer as one JSON object argument.
 */
object TWXJavaScriptKit {

    fun runGetDeviceInfo(uri: Uri, view: WebView, deviceId: String, appVersion: String?, appIdentifier: String?, entitlementToken: String?) {
        // Null values are sent as empty strings, so every key is always present.
        run(uri, view, JSONObject()
            .put("uuid", deviceId)
            .put("app_version", appVersion ?: "")
            .put("app_id", appIdentifier ?: "")
            .put("entitlement_token", entitlementToken ?: ""))
    }

    fun runGetEntitlementToken(uri: Uri, view: WebView, entitlementToken: String?) {
        run(uri, view, JSONObject().put("token", entitlementToken ?: ""))
    }

    fun runGetCustomVars(context: Context, uri: Uri, view: WebView, project: TWXProject) {
        run(uri, view, JSONObject(TWXCustomVars.getInstance().getCustomVars(context, project.id)))
    }

    private fun run(uri: Uri, view: WebView, result: JSONObject) {
        // The link is opaque (scheme:?query), so its query is read from the text.
        val callback = Regex("[?&]callback=([^&#]+)").find(uri.toString())?.groupValues?.get(1) ?: return
        // The decoded name is called with the object's JSON text as a literal. Posting puts
        // evaluateJavascript on the view's UI thread.
        view.post { view.evaluateJavascript("${Uri.decode(callback)}($result);", null) }
    }
}
