package com.allalin.articlelibrary.data.purchase

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.Purchase
import com.allalin.articlelibrary.data.purchase.models.TWXNewPurchaseOption
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXDuration
import com.allalin.articlelibrary.data.room.models.TWXProject

/**
 * Product identifier given to a subscription duration once it is bought, so it is no longer
 * offered.
 */
const val NO_PRODUCT_IDENTIFIER = ""

/**
 * Purchase options of the paywall and the store calls behind them.
 */
interface TWXIPurchaseRepository {
    /**
     * The options come without prices. checkItemsInStore fills in price.
     */
    fun getPurchaseOptionsForCollection(collection: TWXCollection, durations: List<TWXDuration>): ArrayList<TWXNewPurchaseOption>

    fun getPurchaseOptionsForContentItem(collection: TWXCollection, item: TWXContentItem, durations: List<TWXDuration>): ArrayList<TWXNewPurchaseOption>

    fun getPurchaseOptionsForProject(collection: TWXCollection, durations: List<TWXDuration>): ArrayList<TWXNewPurchaseOption>

    /**
     * Fills in the store prices; options missing from the store are removed or marked 3/4.
     */
    fun checkItemsInStore(context: Context, billingCallback: PurchaseCallback, options: ArrayList<TWXNewPurchaseOption>, deleteWhenNotFound: Boolean, displayRestoreButton: Boolean)

    fun itemWasBought(activity: Activity, purchases: List<Purchase>?, option: TWXNewPurchaseOption, project: TWXProject)

    fun buyItem(activity: Activity, callback: PurchaseCallback, option: TWXNewPurchaseOption)

    /**
     * Receives the answers of checkItemsInStore and buyItem, which both take a PurchaseCallback.
     */
    interface PurchaseCallback {
        fun onPurchasesUpdated(responseCode: Int, purchases: List<Purchase>?, option: TWXNewPurchaseOption)

        fun onBillingError(responseCode: Int)

        fun onBillingSuccess(options: ArrayList<TWXNewPurchaseOption>, displayRestoreButton: Boolean)
    }
}
