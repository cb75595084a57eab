/*
 * Reads the Google Play subscriptions the user currently holds and passes them to a completion
 * callback as a JSON string, or null on any failure. start builds a billing client and connects.
 * The connection result arrives in onBillingSetupFinished, which on success runs
 * getActiveSubscriptions. That method's async query result becomes a JSON array with one object
 * per product of each purchased subscription. The only shared state is mBillingClient: start sets
 * it and the later callbacks use it, so start must run first.
 */
package com.allalin.articlelibrary.data.purchase

import android.content.Context
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryPurchasesParams
import com.allalin.articlelibrary.data.callbacks.TWXCallbackCompletion
import com.allalin.articlelibrary.kits.TWXDateKit
import com.allalin.articlelibrary.kits.core.TWXLogger
import java.util.Date
import org.json.JSONArray
import org.json.JSONObject

/**
 * The instance is both the purchases listener and the connection-state listener, so one instance
 * serves one restore run.
 */
internal class TWXGetSubscriptionsInfo(private val callback: TWXCallbackCompletion, private val context: Context) : PurchasesUpdatedListener, BillingClientStateListener {
    private var mBillingClient: BillingClient? = null

    fun start() {
        TWXLogger.info("Start restoring subscriptions")

        try {
            val pendingPurchasesParams = PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()
            mBillingClient = BillingClient.newBuilder(context)
                    .enablePendingPurchases(pendingPurchasesParams)
                    .setListener(this)
                    .build()
            // The connection is asynchronous: its result comes back through onBillingSetupFinished
            // or onBillingServiceDisconnected, not through this call.
            mBillingClient?.startConnection(this)
        } catch (e: Exception) {
            TWXLogger.error(e)
            callback.complete(null)
        }
    }

    /**
     * The client builder requires a purchases listener. Purchases that change during the restore
     * are only logged and never reach the callback.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        TWXLogger.info("PURCHASES UPDATED")
    }

    override fun onBillingSetupFinished(billingResult: BillingResult) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            TWXLogger.info("Google In-app Billing is set up OK")
            getActiveSubscriptions()
        } else {
            TWXLogger.paywallLog("Google In-app Billing setup failed", billingResult.responseCode)

            callback.complete(null)
            mBillingClient?.endConnection()
        }
    }

    /**
     * A lost connection reports null, the same as a failed setup.
     */
    override fun onBillingServiceDisconnected() {
        callback.complete(null)
    }

    private fun getActiveSubscriptions() {
        val subsPurchasesParams = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build()
        // The !! depends on this running only from onBillingSetupFinished, after start has
        // assigned the client.
        mBillingClient!!.queryPurchasesAsync(subsPurchasesParams) { billingResult, purchases ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                TWXLogger.info("Received active subscriptions history from Google Play ")
                TWXLogger.info("Number of active subscriptions: " + purchases.size)

                try {
                    val subscription = JSONArray()
                    for (purchase in purchases) {
                        // A purchase that covers several products yields one JSON object per
                        // product, each repeating the same receipt, renewal flag and order id.
                        for (sku in purchase.products) {
                            var purchaseTime = purchase.purchaseTime
                            // A non-positive purchase time is replaced with the current timestamp
                            // from TWXDateKit. The log line further down still prints the
                            // unadjusted purchase.purchaseTime.
                            if (purchaseTime <= 0) {
                                purchaseTime = TWXDateKit.getUnixTimestamp()
                            }

                            val item = JSONObject()
                            item.put("product_identifier", sku)
                            item.put("purchased_on", purchaseTime)
                            item.put("receipt", purchase.originalJson)
                            item.put("auto_renewal", purchase.isAutoRenewing)

                            if (sku.contains("internal.test")) {
                                item.put("is_sandbox_transaction", true)
                            } else {
                                item.put("is_sandbox_transaction", false)
                            }

                            // Only purchased entries reach the array; pending and unspecified ones
                            // are still logged below. The array holds a reference to item, so
                            // order_id, written after this add, still appears in the output.
                            if (purchase.purchaseState == com.android.billingclient.api.Purchase.PurchaseState.PURCHASED) {
                                subscription.put(item)
                            }

                            item.put("order_id", purchase.orderId)

                            val purchaseState = when (purchase.purchaseState) {
                                com.android.billingclient.api.Purchase.PurchaseState.PENDING -> "PENDING"
                                com.android.billingclient.api.Purchase.PurchaseState.PURCHASED -> "PURCHASED"
                                com.android.billingclient.api.Purchase.PurchaseState.UNSPECIFIED_STATE -> "UNKNOWN"
                                else -> "INVALID"
                            }

                            TWXLogger.info("- Active subscription: $sku - subscription state: $purchaseState - signup time (not autorenewal): ${Date(purchase.purchaseTime)} - isAutoRenewing: ${purchase.isAutoRenewing}")
                        }
                    }

                    // toString(4) pretty-prints with four-space indentation. With no purchased
                    // subscriptions the callback receives an empty JSON array, not null.
                    callback.complete(subscription.toString(4))
                } catch (e: Exception) {
                    callback.complete(null)
                }

            } else {
                TWXLogger.error("Failed to query subscriptions history from Google Play: ${billingResult.debugMessage}")

                mBillingClient?.endConnection()
                callback.complete(null)
            }
        }
    }
}
