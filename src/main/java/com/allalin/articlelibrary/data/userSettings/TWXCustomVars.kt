package com.allalin.articlelibrary.data.userSettings

import android.content.Context
import android.net.Uri
import org.json.JSONObject

/**
 * Custom variables that web content sets with tp-set-custom-vars:?name=value&... and reads back with
 * tp-get-custom-vars:, kept per project in the preferences.
 */
class TWXCustomVars private constructor() {

    /** Stores the link's variables; true when one of them changed, so the screen must reload. */
    fun process(context: Context, uri: Uri, projectId: String): Boolean {
        // Copied into a mutable map so new pairs can be put in and compared before anything is
        // saved.
        val vars = getCustomVars(context, projectId).toMutableMap()
        var changed = false
        // The link is usually opaque (scheme:?query), so its query is read from the text.
        for (pair in uri.toString().substringAfter('?', "").substringBefore('#').split('&')) {
            // A pair without '=' stores an empty value, and a pair with an empty name is skipped.
            // Uri.decode leaves '+' unchanged, so spaces must arrive as %20.
            val name = Uri.decode(pair.substringBefore('='))
            val value = Uri.decode(pair.substringAfter('=', ""))
            // put returns the old value, so a pair equal to what is stored is no change. For
            // example, a=1 with a already 1 leaves changed false.
            if (name.isNotEmpty() && vars.put(name, value) != value) changed = true
        }
        // Writes only on a change; apply saves in the background.
        if (changed) preferences(context).edit().putString(projectId, JSONObject(vars).toString()).apply()
        return changed
    }

    fun getCustomVars(context: Context, projectId: String): Map<String, String> {
        // A project with nothing saved reads as an empty map.
        val json = JSONObject(preferences(context).getString(projectId, null) ?: "{}")
        return json.keys().asSequence().associateWith { json.getString(it) }
    }

    private fun preferences(context: Context) = context.getSharedPreferences("TWXCustomVars", Context.MODE_PRIVATE)

    companion object {
        private val instance = TWXCustomVars()

        @JvmStatic
        fun getInstance() = instance
    }
}
