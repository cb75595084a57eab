/*
 * Decides on each call whether to show a rating dialog, keeping launch dates, counts and flags in
 * the "apprater" shared preferences. configureWithProject checks the project flag, then
 * manageAppRatingDialogDisplay reads and updates those values and posts showRateDialog to the main
 * dispatcher once a threshold is met. The dialog is built in code, and its buttons write
 * remind_later_clicked, which decides whether later calls take the 30-day window path. APP_TITLE
 * and APP_PNAME are shared object state, set from the context before replacePlaceholders and the
 * store link read them.
 */
package com.allalin.articlelibrary.util.apprater

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.kits.TWXPixelKit
import com.allalin.articlelibrary.kits.core.TWXLogger

import java.util.Date

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONArray

object TWXAppRater {
    /**
     * Filled from the context in both manageAppRatingDialogDisplay and showRateDialog, so
     * showRateDialog also works when called directly.
     */
    private var APP_PNAME = ""
    private var APP_TITLE = ""

    fun configureWithProject(project: TWXProject?, context: Context) {
        // A null project counts as not configured.
        if (project?.promptForAppStoreRating == true) {
            TWXLogger.info("Project is configured to prompt for app store rating")
            manageAppRatingDialogDisplay(context)
        } else {
            TWXLogger.info("Project is not configured to prompt for app store rating")
        }
    }

    private fun manageAppRatingDialogDisplay(
        context: Context
    ) {
        val prefs = context.getSharedPreferences("apprater", Context.MODE_PRIVATE)
        APP_TITLE = context.resources.getString(R.string.app_name)
        APP_PNAME = context.packageName
        // Every write in both branches below is committed only by the single apply at the end of
        // the method.
        val editor = prefs.edit()
        var dateFirstLaunch = prefs.getLong("launch_date", 0)
        // Zero means no date is stored yet, so the first call records the current time as the
        // start of the 10-day wait.
        if (dateFirstLaunch == 0L) {
            dateFirstLaunch = System.currentTimeMillis()
            editor.putLong("launch_date", dateFirstLaunch)
        }
        val hasFirstRatingBeenLaunched = prefs.getBoolean("first_rating_launched", false)
        val hasClickedToRemindLater = prefs.getBoolean("remind_later_clicked", false)
        // First phase: each call increments the count until 10 days have passed and the count
        // reaches 5. For example, if the fifth call comes on day 12, the dialog shows, and
        // first_rating_launched makes later calls skip this branch.
        if (!hasFirstRatingBeenLaunched) {
            var launchCount = prefs.getLong("app_launch_count", 0)
            launchCount++
            editor.putLong("app_launch_count", launchCount)
            if ((haveDaysPassed(dateFirstLaunch, 10))
                && hasReachedLaunchCount(launchCount, 5)
            ) {
                editor.putBoolean("first_rating_launched", true)
                // Resetting launch_date restarts the clock that the 90-day check below measures
                // from.
                editor.putLong("launch_date", System.currentTimeMillis())
                CoroutineScope(Dispatchers.Main).launch {
                    showRateDialog(context)
                }
            }
        } else if (hasClickedToRemindLater) {
            val launchDatesJsonArrayStr = prefs.getString("launch_dates", "[]")
            val launchDatesJsonArray = JSONArray(launchDatesJsonArrayStr)
            // Each call in this phase appends its timestamp, and the list is cleared only when the
            // dialog is shown again.
            launchDatesJsonArray.put(Date().time)
            editor.putString("launch_dates", launchDatesJsonArray.toString())
            // After 90 days from launch_date, only timestamps from the last 30 days are counted.
            // For example, launches on days 85, 88, 89, 90 and 91 make five recent launches, so
            // the dialog shows and the date and list restart.
            if (haveDaysPassed(dateFirstLaunch, 90 /** 3 months */)) {
                var newLaunchCount = 0L
                for (i in 0 until launchDatesJsonArray.length()) {
                    val dateVal = launchDatesJsonArray.get(i).toString().toLong()
                    if (!olderThan30Days(dateVal)) {
                        newLaunchCount++
                    }
                }

                if (hasReachedLaunchCount(newLaunchCount, 5)) {
                    editor.putLong("launch_date", System.currentTimeMillis())
                    editor.putString("launch_dates", "[]")
                    CoroutineScope(Dispatchers.Main).launch {
                        showRateDialog(context)
                    }
                }
            }
        }
        editor.apply()
    }

    private fun haveDaysPassed(dateFirstLaunch: Long, daysUntilPrompt: Int): Boolean {
        // For example, 10 days gives 864,000,000 ms; the comparison is inclusive, so exactly that
        // much elapsed time counts as passed.
        val daysArgument = daysUntilPrompt * 24 * 60 * 60 * 1000L  // arg * hours * min * sec * millisec
        return dateFirstLaunch + daysArgument <= System.currentTimeMillis()
    }

    private fun olderThan30Days(givenDateTime: Long): Boolean {
        return givenDateTime < System.currentTimeMillis() - daysInMilliseconds
    }

    private fun hasReachedLaunchCount(launchCount: Long, launchesUntilPrompt: Int): Boolean {
        return launchCount >= launchesUntilPrompt
    }

    fun showRateDialog(mContext: Context) {
        APP_TITLE = mContext.resources.getString(R.string.app_name)
        APP_PNAME = mContext.packageName
        val messageTitle = replacePlaceholders(mContext.resources.getString(R.string.apprating_message_title))
        val message = replacePlaceholders(mContext.resources.getString(R.string.apprating_message))
        val dialog = Dialog(mContext)
        dialog.setTitle(messageTitle)
        val ll = LinearLayout(mContext)
        ll.orientation = LinearLayout.VERTICAL
        TWXPixelKit.setScaledPadding(ll, 8F, 8F, 8F, 8F, mContext)
        val tv = TextView(mContext)
        tv.text = message
        tv.width = TWXPixelKit.scaledPixel(240F, mContext)
        TWXPixelKit.setScaledPadding(tv, 4F, 4F, 4F, 12F, mContext)
        ll.addView(tv)
        // One editor is shared by all three button handlers; each click writes the flag and
        // applies it.
        val editor = mContext.getSharedPreferences("apprater", Context.MODE_PRIVATE).edit()
        val rateButton = Button(mContext)
        rateButton.text = mContext.resources.getString(R.string.apprating_rate_button_title)
        rateButton.setOnClickListener {
            // Without a store app to open the link, the error is logged and the dialog still closes.
            try {
                mContext.startActivity(
                    Intent(
                        Intent.ACTION_VIEW, Uri.parse("market://details?id=$APP_PNAME")
                    )
                )
            } catch (e: ActivityNotFoundException) {
                TWXLogger.error(e)
            }
            dialog.dismiss()
            editor.putBoolean("remind_later_clicked", false)
            editor.apply()
        }
        ll.addView(rateButton)
        val remindButton = Button(mContext)
        remindButton.text = mContext.resources.getString(R.string.apprating_remindme_button_title)
        remindButton.setOnClickListener {
            dialog.dismiss()
            editor.putBoolean("remind_later_clicked", true)
            editor.apply()
        }
        ll.addView(remindButton)
        val cancelButton = Button(mContext)
        cancelButton.text = mContext.resources.getString(R.string.apprating_cancel_button_title)
        cancelButton.setOnClickListener {
            dialog.dismiss()
            editor.putBoolean("remind_later_clicked", false)
            editor.apply()
        }
        ll.addView(cancelButton)
        dialog.setContentView(ll)
        // Any exception from show is logged here instead of reaching the caller.
        try {
            dialog.show()
        } catch (e: Exception) {
            TWXLogger.error(e)
        }
    }

    private fun replacePlaceholders(message: String): String {
        var messageReturn = message
        // None of the patterns contain regex metacharacters, so each matches its placeholder
        // literally.
        messageReturn = messageReturn.replace("%%APP_TITLE%%".toRegex(), APP_TITLE)
        messageReturn = messageReturn.replace("%%APPNAME%%".toRegex(), APP_TITLE)
        messageReturn = messageReturn.replace("%%APP_NAME%%".toRegex(), APP_TITLE)
        return messageReturn
    }
}

/**
 * Thirty days is 2,592,000,000 ms, which is above the Int range, so the product is computed in
 * Long.
 */
private val daysInMilliseconds = (1000L * 60L * 60L * 24L) * 30L
