/*
 * Shows only a centred indeterminate spinner while a single ApplicationCalls.application request
 * runs for the intent's project. A 200 or 304 response returns RESULT_OK and finishes. Any other
 * code, or a failure, shows an alert and finishes when the alert's callback runs. Back is
 * swallowed by an always-enabled callback, so the system never closes the screen on its own.
 */
package com.allalin.articlelibrary.ui.activities.loading

import android.app.Activity
import android.os.Bundle
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import com.allalin.articlelibrary.data.callbacks.TWXCallback
import com.allalin.articlelibrary.data.retrofit.base.TWXRetroCallback
import com.allalin.articlelibrary.data.retrofit.calls.ApplicationCalls
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.ui.TWXAlerter
import com.allalin.articlelibrary.ui.activities.base.TWXBaseActivity

/**
 * Full reload with a progress indicator (TWXNavigator.reloadProject, REQUEST_CODE 14): the
 * application call is made again and its result stored; then, with "reloadData", the collection
 * screens reload their data when they resume. Back is ignored unless "allowClose" is set. An error is
 * shown, then the screen closes.
 */
class TWXDownloadingActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(FrameLayout(this).apply {
            addView(ProgressBar(this@TWXDownloadingActivity).apply { isIndeterminate = true },
                FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        })
        // Read once; the back callback uses this captured value.
        val allowClose = intent.getBooleanExtra("allowClose", false)
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Without allowClose back does nothing, and the user waits for the call to end.
                if (allowClose) finish()
            }
        })
        @Suppress("DEPRECATION")
        val project = intent.getParcelableExtra<TWXProject>("project")
        // A missing project sends a null id. A missing token is sent as an empty string.
        ApplicationCalls.application(this, project?.id, project?.entitlementToken ?: "", true, object : TWXRetroCallback<Void>() {
            override fun onResponse(code: Int, body: Void?) {
                // 304 counts as success just like 200.
                if (code == 200 || code == 304) {
                    // This is a flag held by TWXBaseActivity, set only when the caller asked for
                    // it; it is not reset here.
                    if (intent.getBooleanExtra("reloadData", false)) TWXBaseActivity.setReloadData(true)
                    // The launching intent is returned unchanged, so the opener gets back its own
                    // extras.
                    setResult(Activity.RESULT_OK, intent)
                    finish()
                } else {
                    // e.g. a 500 response shows "ERROR CODE:500".
                    showErrorAndClose("ERROR CODE:$code")
                }
            }

            override fun onFailure(t: Throwable?) {
                // A failure without a message shows empty text.
                showErrorAndClose(t?.message ?: "")
            }
        })
    }

    private fun showErrorAndClose(message: String) {
        // finish is deferred to the alert's callback, so the alert stays on screen until it is
        // closed.
        TWXAlerter.showError(message, this, object : TWXCallback {
            override fun callback() {
                finish()
            }
        })
    }
}
