/*
 * Singleton that reads and writes a fixed set of keys in the private preferences file
 * TWXPreferences. Each setter uses apply, so the write reaches disk in the background while later
 * reads in the same process already see it. Defaults when a key is absent: preview false,
 * analytics true, strings null, purchases an empty set.
 */
package com.allalin.articlelibrary.data.userSettings

import android.content.Context
import android.content.SharedPreferences

/** What the app remembers between runs, in its own SharedPreferences. */
object TWXPreferences {
    private const val PREVIEW_PUBLICATION = "twixl_preview_publication"
    private const val PURCHASES = "purchases"
    private const val LAST_REPORT_A_PROBLEM_EMAIL = "last_report_a_problem_email"
    private const val PUSH_NOTIFICATION_TOKEN = "push_notification_token"
    private const val SEND_ANALYTICS_DATA = "send_analytics_data"

    private fun preferences(context: Context): SharedPreferences =
        context.getSharedPreferences("TWXPreferences", Context.MODE_PRIVATE)

    fun isTwixlPreviewPublication(context: Context): Boolean = preferences(context).getBoolean(PREVIEW_PUBLICATION, false)

    fun setTwixlPreviewPublication(preview: Boolean, context: Context) =
        preferences(context).edit().putBoolean(PREVIEW_PUBLICATION, preview).apply()

    fun registerPurchase(productIdentifier: String?, context: Context) {
        if (productIdentifier == null) return
        // Builds a new set with + instead of changing the one returned, since SharedPreferences
        // must not have the set from getStringSet modified; adding an identifier already present
        // leaves the set as it was.
        val purchases = preferences(context).getStringSet(PURCHASES, emptySet())!! + productIdentifier
        preferences(context).edit().putStringSet(PURCHASES, purchases).apply()
    }

    /**
     * False for a null identifier or a null context, without reading the preferences at all.
     */
    fun isPurchased(productIdentifier: String?, context: Context?): Boolean =
        productIdentifier != null && context != null &&
            preferences(context).getStringSet(PURCHASES, emptySet())!!.contains(productIdentifier)

    fun lastReportAProblemEmail(context: Context): String? = preferences(context).getString(LAST_REPORT_A_PROBLEM_EMAIL, null)

    fun setLastReportAProblemEmail(email: String, context: Context) =
        preferences(context).edit().putString(LAST_REPORT_A_PROBLEM_EMAIL, email).apply()

    /**
     * Only read in this object; null as long as the key has never been written.
     */
    fun pushNotificationToken(context: Context): String? = preferences(context).getString(PUSH_NOTIFICATION_TOKEN, null)

    fun sendAnalyticsData(context: Context): Boolean = preferences(context).getBoolean(SEND_ANALYTICS_DATA, true)

    fun setSendAnalyticsData(send: Boolean, context: Context) =
        preferences(context).edit().putBoolean(SEND_ANALYTICS_DATA, send).apply()
}
