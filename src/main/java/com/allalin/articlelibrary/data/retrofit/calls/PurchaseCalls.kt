/*
 * Turns billing-library purchases, or a single purchase option, into a JSON array of upload
 * records and posts it to the project's distribution API. Each entry point loops over the
 * purchases and each purchase's product ids, builds one JSONObject per product, marks completed
 * purchases in TWXPreferences, and enqueues one call whose outcome reaches the caller through
 * TWXCallback. Anything thrown while building the array or starting the call, including from the
 * !! operators, goes to callback.onFailure instead of leaving the method. purchaseHistory uploads
 * only entries in state 1, while the list overload of purchase uploads every entry.
 */
package com.allalin.articlelibrary.data.retrofit.calls

import android.content.Context
import com.android.billingclient.api.Purchase
import com.allalin.articlelibrary.data.purchase.models.TWXNewPurchaseOption
import com.allalin.articlelibrary.data.retrofit.base.TWXRetroCallback
import com.allalin.articlelibrary.data.retrofit.base.TWXRetrofitBase
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.data.userSettings.TWXPreferences
import com.allalin.articlelibrary.kits.TWXDateKit
import com.allalin.articlelibrary.kits.core.TWXLogger
import org.json.JSONArray
import org.json.JSONObject
import java.util.Date

object PurchaseCalls : TWXRetrofitBase() {

    /**
     * Uploads restored purchases of one product type; "subs" adds auto_renewal and switches to the
     * subscription log line. A purchase with two product ids yields two entries sharing one
     * receipt and order id.
     */
    fun purchaseHistory(context: Context?,
                        project: TWXProject,
                        purchases: List<Purchase>,
                        productType: String,
                        callback: TWXRetroCallback<Void>){
        try {
            val purchasesJson = JSONArray()
            for(purchase: Purchase in purchases){
                for(productId: String in purchase.products){
                    // A purchaseTime of zero or less falls back to the current time from
                    // TWXDateKit.
                    val purchasedOn = if (purchase.purchaseTime > 0) purchase.purchaseTime else TWXDateKit.getUnixTimestamp()
                    // State 1 is the one logged as PURCHASED, and only those products are
                    // registered locally; context!! throws on a null context, which the catch
                    // turns into onFailure.
                    if (purchase.purchaseState == 1) {
                        TWXPreferences.registerPurchase(productId, context!!)
                    }
                    val upload = JSONObject()
                    upload.put("product_identifier", productId)
                    upload.put("purchased_on", purchasedOn)
                    upload.put("receipt", purchase.originalJson)
                    if (productType == "subs") {
                        upload.put("auto_renewal", purchase.isAutoRenewing)
                    }
                    // Test products are reported as sandbox transactions
                    if (productId.contains("internal.test")) {
                        upload.put("is_sandbox_transaction", true)
                    } else {
                        upload.put("is_sandbox_transaction", false)
                    }
                    // Only completed purchases are sent to the platform
                    if (purchase.purchaseState == 1) {
                        purchasesJson.put(upload)
                    }
                    // The entry was already added to the array above, and JSONArray.put keeps the
                    // object itself, so order_id still appears in the uploaded JSON.
                    upload.put("order_id", purchase.orderId)
                    // The state name feeds only the log lines below; any value other than 0, 1 or
                    // 2 logs as INVALID.
                    val state = when (purchase.purchaseState) {
                        0 -> "UNKNOWN"
                        1 -> "PURCHASED"
                        2 -> "PENDING"
                        else -> "INVALID"
                    }
                    if (productType == "subs") {
                        TWXLogger.info("Restore active subscription: " + productId + " - subscription state: " + state +
                                " - signup time (not autorenewal): " + Date(purchase.purchaseTime) +
                                " - isAutoRenewing: " + purchase.isAutoRenewing)
                    } else {
                        TWXLogger.info("Restore purchase: " + productId + " - purchase state: " + state +
                                "  - purchaseOn: " + Date(purchasedOn))
                    }
                }
            }
            // Also runs when nothing was collected, in which case an empty array is sent.
            TWXLogger.info("Send restored " +
                    (if (productType == "subs") "subscriptions" else "purchases") + " to the platform")
            // The array is sent pretty-printed with a four-space indent, and project.id is passed
            // to getDistributionApi and twice to purchase; a null API throws at !! and ends in
            // onFailure.
            TWXRetrofitBase.getDistributionApi(context, project.id, true)!!
                .purchase(TWXRetrofitBase.getBaseValues(context), purchasesJson.toString(4), project.id, project.id)
                .enqueue(TWXRetrofitBase.TWXCallback(callback))
        }
        catch (exception:Exception) {
            callback.onFailure(exception)
        }
    }

    /**
     * Uploads every product id whatever its purchase state and always includes auto_renewal, while
     * only state-1 products are registered in TWXPreferences.
     */
    fun purchase(context: Context?,
                 project: TWXProject,
                 purchases: List<out Purchase>,
                 callback: TWXRetroCallback<Void>){
        try {
            val purchasesJson = JSONArray()
            for(purchase: Purchase in purchases){
                for(productId: String in purchase.products){
                    val purchasedOn = if (purchase.purchaseTime > 0) purchase.purchaseTime else TWXDateKit.getUnixTimestamp()
                    TWXLogger.info("Register Purchase: " + productId + " - original purchaseOn (not after renewal): " +
                            Date(purchasedOn) + " is auto renewing: " + purchase.isAutoRenewing)
                    if (purchase.purchaseState == 1) {
                        TWXPreferences.registerPurchase(productId, context!!)
                    }
                    val upload = JSONObject()
                    upload.put("product_identifier", productId)
                    upload.put("purchased_on", purchasedOn)
                    upload.put("receipt", purchase.originalJson)
                    upload.put("auto_renewal", purchase.isAutoRenewing)
                    if (productId.contains("internal.test")) {
                        upload.put("is_sandbox_transaction", true)
                    } else {
                        upload.put("is_sandbox_transaction", false)
                    }
                    upload.put("order_id", purchase.orderId)
                    purchasesJson.put(upload)
                }
            }
            TWXRetrofitBase.getDistributionApi(context, project.id, true)!!
                .purchase(TWXRetrofitBase.getBaseValues(context), purchasesJson.toString(4), project.id, project.id)
                .enqueue(TWXRetrofitBase.TWXCallback(callback))
        }
        catch (exception:Exception) {
            callback.onFailure(exception)
        }
    }

    /**
     * Sends one entry built from a TWXNewPurchaseOption, with no receipt, auto_renewal or order id
     * and timestamped now; it is registered locally without any state check.
     */
    fun purchase(context: Context?,
                 project: TWXProject,
                 option: TWXNewPurchaseOption,
                 callback: TWXRetroCallback<Void>){
        try {
            val purchasesJson = JSONArray()
            TWXLogger.info("Register Purchase: " + option.productIdentifier)
            TWXPreferences.registerPurchase(option.productIdentifier, context!!)
            val upload = JSONObject()
            upload.put("product_identifier", option.productIdentifier)
            upload.put("purchased_on", TWXDateKit.getUnixTimestamp())
            // productIdentifier may be null; comparing with == true makes a null identifier count
            // as a non-sandbox transaction.
            if (option.productIdentifier?.contains("internal.test") == true) {
                upload.put("is_sandbox_transaction", true)
            } else {
                upload.put("is_sandbox_transaction", false)
            }
            purchasesJson.put(upload)
            TWXRetrofitBase.getDistributionApi(context, project.id, true)!!
                .purchase(TWXRetrofitBase.getBaseValues(context), purchasesJson.toString(4), project.id, project.id)
                .enqueue(TWXRetrofitBase.TWXCallback(callback))
        }
        catch (exception:Exception) {
            callback.onFailure(exception)
        }
    }

}
