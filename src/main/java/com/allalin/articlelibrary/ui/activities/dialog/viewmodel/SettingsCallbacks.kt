/*
 * Decides whether the settings show purchase features, and reports how a restore ended. The Room
 * callback checks durations, then scans collection rows through a cursor. It stores the answer in
 * hasPurchases and calls notifyChange so bound views update.
 */
package com.allalin.articlelibrary.ui.activities.dialog.viewmodel

import com.android.billingclient.api.PurchasesUpdatedListener
import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.data.purchase.TWXRestorePurchaseRepo
import com.allalin.articlelibrary.data.room.RoomCallback
import com.allalin.articlelibrary.data.room.TWXDatabase
import com.allalin.articlelibrary.ui.TWXAlerter

/**
 * The settings offer subscriptions and restore only when the project sells something: a
 * subscription duration or a paid collection with a product identifier.
 */
class ShouldShowPurchasesCallback(private val vm: TWXSettingsViewModel, listener: PurchasesUpdatedListener) : RoomCallback<Boolean> {
    override fun executeQuery(database: TWXDatabase): Boolean {
        val projectId = vm.project.get()!!.id
        // Any duration is enough; the collection rows are read only when there is none.
        if (database.durationsDao()!!.getAllByProjectId(projectId).isNotEmpty()) return true
        // use closes the cursor even on the early return. A null cursor leads to false.
        database.collectionsDao()!!.getCursorAllByProjectId(projectId)?.use { cursor ->
            while (cursor.moveToNext()) {
                // A row counts only when is_free is 0 and product_identifier is not null. Free
                // collections, and paid ones without an identifier, do not count.
                if (cursor.getInt(cursor.getColumnIndexOrThrow("is_free")) == 0 &&
                    !cursor.isNull(cursor.getColumnIndexOrThrow("product_identifier"))) return true
            }
        }
        return false
    }

    override fun onResult(result: Any?) {
        // A null result maps to false.
        vm.hasPurchases.set(result == true)
        vm.notifyChange()
    }
}

/**
 * Tells the result of a restore started from the settings.
 */
fun restorePreviousPurchasesComplete(errorMessage: String?, vm: TWXSettingsViewModel) {
    // null means success and NO_PURCHASES_RESTORED gets its own title, message and OK button; any
    // other string is shown as a failure.
    when (errorMessage) {
        null -> TWXAlerter.showMessage(R.string.restore_purchases_succeed_alert_message, vm.activity, null)
        TWXRestorePurchaseRepo.NO_PURCHASES_RESTORED -> TWXAlerter.showMessage(
            R.string.restore_previous_purchases, R.string.no_previous_purchases, R.string.ok, vm.activity, null
        )
        else -> TWXAlerter.showMessage(R.string.restore_purchases_failed_alert_message, vm.activity, null)
    }
}
