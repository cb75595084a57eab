package com.allalin.articlelibrary.kits

import android.app.Activity
import com.allalin.articlelibrary.data.userSettings.TWXReaderSettings
import com.allalin.articlelibrary.kits.core.TWXLogger

/**
 * Simulated in-app purchases: only in reviewer mode, for options that are not in the store.
 */
object TWXInAppPurchasesKit {
    fun shouldSimulateInAppPurchases(activity: Activity): Boolean = TWXReaderSettings.isReviewerMode()

    /**
     * A simulated purchase is only logged: nothing is recorded, charged or sent to the server (the
     * caller unlocks the item for this visit only).
     */
    fun purchaseProductWithIdentifier(productIdentifier: String, activity: Activity) {
        // Outside reviewer mode nothing happens, not even logging.
        if (!shouldSimulateInAppPurchases(activity)) return
        TWXLogger.info("Simulated purchase: %s", productIdentifier)
    }
}
