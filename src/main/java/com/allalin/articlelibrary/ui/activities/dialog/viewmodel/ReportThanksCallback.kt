package com.allalin.articlelibrary.ui.activities.dialog.viewmodel

import com.allalin.articlelibrary.data.callbacks.TWXCallback

/**
 * Closing the thanks message leaves the report screen, as back does.
 */
class ReportThanksCallback(private val vm: TWXReportAProblemViewModel) : TWXCallback {
    override fun callback() {
        // Goes through the activity's back handling, so the dialog's own back callback decides
        // what closes.
        @Suppress("DEPRECATION")
        vm.activity.onBackPressed()
    }
}
