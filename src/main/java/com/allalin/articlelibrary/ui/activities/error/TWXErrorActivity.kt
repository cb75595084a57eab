/*
 * Builds one error view from intent extras, with the button chosen by SHOW_REPORT_A_PROBLEM. The
 * report button opens the report screen through the launcher. Retry clears the task and starts the
 * project screen as its only activity.
 */
package com.allalin.articlelibrary.ui.activities.error

import android.content.Intent
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.data.callbacks.TWXCallback
import com.allalin.articlelibrary.kits.TWXTranslationKit
import com.allalin.articlelibrary.ui.TWXNavigator
import com.allalin.articlelibrary.ui.activities.TWXProjectActivity
import com.allalin.articlelibrary.ui.error.TWXErrorWithButtonView
import org.json.JSONException
import org.json.JSONObject

/**
 * Full-screen error (TWXNavigator.navigateToErrorView): the message, or the "error" of a JSON message
 * when allowed, with a Report-a-problem button, or else a Retry button that starts the project anew.
 */
class TWXErrorActivity : AppCompatActivity() {
    /**
     * Registered as a field because an activity must register for results before it starts; the
     * result itself is ignored.
     */
    private val launcher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Read under this exact key; callers must put the message under the same spelling.
        var message = intent.getStringExtra("errorMesssage")
        if (message != null && intent.getBooleanExtra("com.twixl.ALLOW_JSON_ERROR_MESSAGE", false)) {
            try {
                // A JSON object with an "error" field shows that field, e.g. {"error":"Expired"}
                // shows Expired. An object without it keeps the raw text. Text that is not JSON
                // throws and is kept as is.
                message = JSONObject(message).optString("error", message)
            } catch (ignored: JSONException) {
            }
        }
        val title = TWXTranslationKit.translate(this, R.string.error_view_title)
        val view = if (intent.getBooleanExtra("com.twixl.SHOW_REPORT_A_PROBLEM", false)) {
            TWXErrorWithButtonView(this, title, message, TWXTranslationKit.translate(this, R.string.report_a_problem_report_button_title), object : TWXCallback {
                override fun callback() {
                    // The report is opened without a project, collection or content item.
                    TWXNavigator.navigateToReportAProblemForProject(null, null, null, this@TWXErrorActivity, launcher)
                }
            })
        } else {
            TWXErrorWithButtonView(this, title, message, TWXTranslationKit.translate(this, R.string.retry_button), object : TWXCallback {
                override fun callback() {
                    // NEW_TASK together with CLEAR_TASK removes every activity of the task, so the
                    // project screen starts as its root. finish then ends this screen.
                    startActivity(Intent(this@TWXErrorActivity, TWXProjectActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
                    finish()
                }
            })
        }
        setContentView(view)
    }
}
