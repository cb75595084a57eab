/*
 * Restores the user's Google Play one-time purchases and subscriptions and reports them to the
 * backend through PurchaseCalls.purchaseHistory. start builds and connects a BillingClient that
 * reports back to this object, and a successful setup triggers the one-time purchase query. Only
 * after the server accepts that list does getActiveSubscriptions query and upload subscriptions,
 * so the steps run strictly in sequence. The billing client stored in mBillingClient is shared by
 * every step, and each outcome reaches the caller as a single String or null through callback.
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
import com.allalin.articlelibrary.data.retrofit.base.TWXRetroCallback
import com.allalin.articlelibrary.data.retrofit.calls.PurchaseCalls
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.kits.core.TWXLogger

/**
 * This repo restores the in-app purchases and subscriptions of the user from Google Play.
 
 * @property callback Completes with one of the following:
 * - null: The purchases were restored, or the billing service got disconnected.
 * - "6": There was an error. This can be an unknown error or a wrong configuration of the app in the Google console
 * - NO_PURCHASES_RESTORED: There were no previous purchases that could be restored.
 * - The billing response code when the billing setup failed.
 * @property project
 * @property context
 */
class TWXRestorePurchaseRepo(private val callback: TWXCallbackCompletion,
                             private val project: TWXProject,
                             private val context: Context
) :
    PurchasesUpdatedListener, BillingClientStateListener {

    /**
     * Stays null until start runs; both query methods dereference it with !!, so they may only run
     * after start has connected.
     */
    private var mBillingClient: BillingClient? = null

    companion object {
        /**
         * Passed to callback as the completion value itself, so callers detect this case by
         * comparing against the constant.
         */
        const val NO_PURCHASES_RESTORED = "No previous purchases were restored"
    }

    /**
     * Must be called first; the outcome arrives asynchronously through onBillingSetupFinished or
     * onBillingServiceDisconnected, not as a return value.
     */
    fun start() {
        TWXLogger.info("Start restoring purchases and subscriptions")
        try {
            mBillingClient = BillingClient
                .newBuilder(context)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .setListener(this)
                .build()
            // Registers this object as the state listener, so connection results come back to the
            // overrides below.
            mBillingClient!!.startConnection(this)
        } catch (e: Exception) {
            // Any exception from building or connecting completes with "6"; no endConnection is
            // attempted here.
            TWXLogger.error(e)
            callback.complete("6")
        }
    }

    /**
     * This object is the client's purchases listener from start; updates arriving during a restore
     * are only logged and never reach callback.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        TWXLogger.info("PURCHASES UPDATED")
    }


    override fun onBillingSetupFinished(billingResult: BillingResult) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            TWXLogger.info("Google In-app Billing is set up OK")
            getActivePurchasesAndSubscriptions()
        } else {
            TWXLogger.paywallLog("Google In-app Billing setup failed (restore)", billingResult.responseCode)
            // The numeric response code is converted to text so it travels through the same String
            // callback as the other outcomes.
            callback.complete(
                "${billingResult.responseCode}"
            )
            // No further step follows a failed setup, so the connection is closed here.
            mBillingClient?.endConnection()
        }
    }

    override fun onBillingServiceDisconnected() {
        callback.complete(null)
    }

    private fun getActivePurchasesAndSubscriptions() {
        // Captured because inside the anonymous TWXRetroCallback below, this refers to the
        // callback object, not the repo.
        val repo = this

        val queryPurchasesParams = QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.INAPP)
            .build()
        mBillingClient!!.queryPurchasesAsync(queryPurchasesParams) {billingResult, purchases ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                TWXLogger.info("Received the purchases history from Google Play")
                TWXLogger.info("Number of purchases: ${purchases.size}")
                // The one-time list is uploaded even when it is empty; the subscription step runs
                // only from onResponse, so a failed upload means subscriptions are never queried.
                PurchaseCalls.purchaseHistory(repo.context, project, purchases, BillingClient.ProductType.INAPP,
                    object: TWXRetroCallback<Void>() {
                        override fun onFailure(t: Throwable?) {
                            callback.complete("6")
                            TWXLogger.error(t!!.message)
                        }

                        override fun onResponse(code: Int, body: Void?) {
                            // Hands the one-time list on so the next step can tell whether
                            // anything at all was restored.
                            repo.getActiveSubscriptions(purchases, )
                            super.onResponse(code, body)
                        }

                    })
            } else {
                TWXLogger.info("Failed to receive the app purchases history from Google Play, error ${billingResult.responseCode}")
                mBillingClient?.endConnection()
                callback.complete("6")
            }
        }
    }

    /**
     * Second step of the restore, called after the one-time purchases were accepted by the server;
     * needs the connected client from start.
     */
    fun getActiveSubscriptions(purchases: List<Purchase>) {
        val params = QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.SUBS)
            .build()
        mBillingClient!!.queryPurchasesAsync(params) { billingResult, subscriptions ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                TWXLogger.info("Received the subscription history from Google Play")
                TWXLogger.info("Number of subscriptions: ${subscriptions.size}")

                // Example: zero one-time purchases and zero subscriptions end here with
                // NO_PURCHASES_RESTORED, whereas one purchase and zero subscriptions still upload
                // an empty subscription list and complete with null.
                if (purchases.isEmpty() && subscriptions.isEmpty()) {
                    mBillingClient?.endConnection()
                    callback.complete(NO_PURCHASES_RESTORED)
                    // Leaves the lambda early, skipping the endConnection at the end, which is why
                    // the connection is closed just above.
                    return@queryPurchasesAsync
                }

                PurchaseCalls.purchaseHistory(context, project, subscriptions, BillingClient.ProductType.SUBS,
                    object: TWXRetroCallback<Void>() {
                        override fun onResponse(code: Int, body: Void?) {
                            callback.complete(null)
                            super.onResponse(code, body)
                        }

                        override fun onFailure(t: Throwable?) {
                            callback.complete("6")
                            super.onFailure(t)
                        }

                    })
            } else {
                TWXLogger.paywallLog("Failed to receive the subscriptions history from Google Play", billingResult.responseCode)
                callback.complete("6")
            }
            // Runs as soon as the branch above has started its work, without waiting for the
            // server response; that upload goes through PurchaseCalls, not the billing client.
            mBillingClient?.endConnection()
        }
    }
}
