/*
 * Builds the purchase options shown for a collection or a content item, checks them against Google
 * Play product details, starts purchases and records completed ones. The getPurchaseOptions
 * methods turn durations into subscription options (type 0), and paid collections or items into
 * single-purchase options (type 1) inserted at index 0. checkItemsInStore opens a billing client
 * and queries subscription and in-app details. It then hands everything to checkItemsinStore,
 * which sets prices, marks or removes unknown products, closes the client and reports back.
 * buyItem launches the store flow, with results returned through the client's purchases listener.
 * itemWasBought consumes purchases, updates the Room database and reports to the backend. Each
 * public billing call builds its own client rather than sharing one.
 */
package com.allalin.articlelibrary.data.purchase

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.allalin.articlelibrary.data.callbacks.TWXCallbackWithResult
import com.allalin.articlelibrary.data.purchase.TWXIPurchaseRepository.PurchaseCallback
import com.allalin.articlelibrary.data.purchase.models.TWXNewPurchaseOption
import com.allalin.articlelibrary.data.retrofit.base.TWXRetroCallback
import com.allalin.articlelibrary.data.retrofit.calls.PurchaseCalls
import com.allalin.articlelibrary.data.room.RoomCallback
import com.allalin.articlelibrary.data.room.TWXDatabase
import com.allalin.articlelibrary.data.room.TWXDatabaseHelper
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXDuration
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.kits.TWXActivityKit
import com.allalin.articlelibrary.kits.core.TWXLogger

internal class TWXPurchaseRepository : TWXIPurchaseRepository {

    /**
     * When true, every option built below gets TEST_IDENTIFIER_FOR_PURCHASED as its product id
     * instead of the store id from the database.
     */
    private var isDebug = false

    /**
     * Each call returns a new, unconnected client, so the caller must still call startConnection
     * and later endConnection. Pending purchases are enabled for one-time products only.
     */
    private fun getBillingClient(context: Context, updatedListener: PurchasesUpdatedListener): BillingClient {
        val pendingPurchasesParams = PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()
        return BillingClient.newBuilder(context)
            .enablePendingPurchases(pendingPurchasesParams)
            .setListener(updatedListener)
            .build()
    }

    /**
     * Example: two durations and a paid collection give [collection option, duration 1, duration
     * 2]; a free collection gives just the two duration options. The isFree!! throws when the
     * collection's flag is null.
     */
    override fun getPurchaseOptionsForCollection(
        collection: TWXCollection,
        durations: List<TWXDuration>
    ): ArrayList<TWXNewPurchaseOption> {
        val options = ArrayList<TWXNewPurchaseOption>(getPurchaseOptionsForProject(collection, durations))

        if (!collection.isFree!!) {
            val collectionOption = TWXNewPurchaseOption.optionWithCollection(
                collection.title,
                collection.productIdentifier,
                collection.id,
                collection.purchaseTitle,
                collection.purchaseInfo
            )
            // Type 1: single item purchase
            collectionOption.type = 1
            // In debug mode the test product id is used
            if (isDebug) {
                collectionOption.productIdentifier = TEST_IDENTIFIER_FOR_PURCHASED
            }
            collectionOption.collectionOrContentItemID = collection.id
            // Index 0 places the single purchase ahead of the subscription options.
            options.add(0, collectionOption)
        }

        return options
    }


    /**
     * A paid item is offered on its own. A free item in a paid collection offers the whole
     * collection instead. When both are free, only the subscription options from the durations
     * remain.
     */
    override fun getPurchaseOptionsForContentItem(
        collection: TWXCollection,
        item: TWXContentItem,
        durations: List<TWXDuration>
    ): ArrayList<TWXNewPurchaseOption> {
        val options = ArrayList<TWXNewPurchaseOption>(getPurchaseOptionsForProject(collection, durations))


        if (!item.isFree) {
            val itemOption = TWXNewPurchaseOption.optionWithContentItem(
                item.title,
                item.productIdentifier,
                item.collectionId,
                item.purchaseTitle,
                item.purchaseInfo
            )

            itemOption.type = 1
            // The option stores the item's own id, while the factory above was given
            // item.collectionId.
            itemOption.collectionOrContentItemID = item.id
            // In debug mode the test product id is used
            if (isDebug) {
                itemOption.productIdentifier = TEST_IDENTIFIER_FOR_PURCHASED
            }
            options.add(0, itemOption)
        } else {
            if (!collection.isFree!!) {
                val collectionOption = TWXNewPurchaseOption.optionWithCollection(
                    collection.title,
                    collection.productIdentifier,
                    collection.id,
                    collection.purchaseTitle,
                    collection.purchaseInfo
                )

                collectionOption.type = 1
                // In debug mode the test product id is used
                if (isDebug) {
                    collectionOption.productIdentifier = TEST_IDENTIFIER_FOR_PURCHASED
                }
                collectionOption.collectionOrContentItemID = collection.id
                options.add(0, collectionOption)
            }
        }

        return options
    }


    /**
     * Every duration becomes one subscription option bound to collection.id, in list order; empty
     * durations give an empty list. Whether the collection is free is not checked here.
     */
    override fun getPurchaseOptionsForProject(
        collection: TWXCollection,
        durations: List<TWXDuration>
    ): ArrayList<TWXNewPurchaseOption> {
        val options = ArrayList<TWXNewPurchaseOption>()

        if (durations.isNotEmpty()) {
            for (duration in durations) {
                val option = TWXNewPurchaseOption.optionWithDuration(
                    duration.title,
                    duration.productIdentifier,
                    collection.id,
                    duration.summary
                )
                // Type 0: subscription
                option.type = 0
                option.collectionOrContentItemID = collection.id
                options.add(option)

                // In debug mode the test product id is used
                if (isDebug) {
                    option.productIdentifier = TEST_IDENTIFIER_FOR_PURCHASED
                }
            }
        }
        return options
    }

    /**
     * On a successful connection this runs once, after the store queries, and closes the client
     * and calls onBillingSuccess. A null details list means that kind was not queried or its query
     * failed, so every option of that kind counts as not found.
     */
    private fun checkItemsinStore(
        billingClient: BillingClient,
        billingCallback: PurchaseCallback,
        options: ArrayList<TWXNewPurchaseOption>,
        productDetailsSubs: MutableList<ProductDetails>?,
        productDetailsInApp: MutableList<ProductDetails>?,
        deleteWhenNotFound: Boolean,
        displayRestoreButton: Boolean
    ) {
        // Clean up the options list. Remove option from list OR set the type to disabled.
        // Type 0 is a subscription, type 1 an item; 4 and 3 mark them as missing from the store.
        if (options.size > 0) {
            // Walking backwards lets removeAt(i) drop an option without shifting the indices still
            // to be visited. Example: removing index 2 of [a, b, c] leaves indices 0 and 1
            // pointing at a and b.
            for (i in options.indices.reversed()) {
                var disabled = true
                val option = options[i]

                val productIdentifier = option.productIdentifier

                // Check if there are subscription details
                if (productDetailsSubs != null && option.type == 0) {
                    for (productDetail in productDetailsSubs) {
                        val tempPlanId = productDetail.productId
                        // If several details share the id, each match overwrites the price, so the
                        // last one wins.
                        if (productIdentifier == tempPlanId) {
                            TWXLogger.info("Found details for: %s", productIdentifier)
                            // When the product was found in the store
                            val subscriptionOfferDetails = productDetail.subscriptionOfferDetails
                            // The displayed subscription price comes from the first pricing phase
                            // of the first offer. When the offer details are null the price is
                            // null, but the option still counts as found.
                            val pricingPhaseList = subscriptionOfferDetails?.get(0)?.pricingPhases?.pricingPhaseList
                            val price = pricingPhaseList?.get(0)?.formattedPrice
                            option.price = price
                            disabled = false
                        }
                    }
                }

                // Check if there are in-app product details
                if (productDetailsInApp != null && option.type == 1) {
                    for (productDetail in productDetailsInApp) {
                        val tempPlanId = productDetail.productId
                        if (productIdentifier == tempPlanId) {
                            TWXLogger.info("Found details for: %s", productIdentifier)
                            // When the product was found in the store

                            val offerDetails = productDetail.oneTimePurchaseOfferDetails
                            // In-app products carry their price in the one-time offer. A null
                            // offer leaves the price null while the option stays enabled.
                            val price = offerDetails?.formattedPrice
                            option.price = price
                            disabled = false
                        }
                    }
                }

                // A product not found in the store is either removed, or kept as type 3 (missing
                // item) or type 4 (missing subscription). Options of any other type keep their
                // type.
                if (disabled) {
                    if (deleteWhenNotFound) {
                        options.removeAt(i)
                    } else {
                        if (option.type == 1) {
                            option.type = 3
                        } else if (option.type == 0) {
                            option.type = 4
                        }
                    }
                }
            }
        }

        // Closes the connection opened by checkItemsInStore, then returns the same list object,
        // changed in place, with the restore-button flag passed through unchanged.
        billingClient.endConnection()
        billingCallback.onBillingSuccess(options, displayRestoreButton)
    }

    /**
     * options is changed in place. The same list goes to onBillingSuccess after setup failure and
     * disconnection too, where it comes back unchecked.
     */
    override fun checkItemsInStore(
        context: Context,
        billingCallback: PurchaseCallback,
        options: ArrayList<TWXNewPurchaseOption>,
        deleteWhenNotFound: Boolean,
        displayRestoreButton: Boolean
    ) {

        // The purchases listener does nothing, because this client only reads product details.
        val billingClient = getBillingClient(context) { _: BillingResult, _: MutableList<com.android.billingclient.api.Purchase>? -> }

        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {

                    val productListInApp: MutableList<QueryProductDetailsParams.Product> = mutableListOf()
                    val productListSubscriptions: MutableList<QueryProductDetailsParams.Product> = mutableListOf()

                    if (options.size > 0) {
                        // Only types 0 and 1 are queried. Options already marked 3 or 4 are never
                        // matched and end up not found again in checkItemsinStore.
                        for (i in options.indices.reversed()) {
                            val option = options[i]

                            if (option.type == 1) {
                                val item = QueryProductDetailsParams.Product.newBuilder()
                                    .setProductId(option.productIdentifier)
                                    .setProductType(BillingClient.ProductType.INAPP)
                                    .build()
                                productListInApp.add(item)
                            } else if (option.type == 0) {
                                val item = QueryProductDetailsParams.Product.newBuilder()
                                    .setProductId(option.productIdentifier)
                                    .setProductType(BillingClient.ProductType.SUBS)
                                    .build()
                                productListSubscriptions.add(item)
                            }
                        }
                    }

                    // With both kinds present the two queries run one after the other, so both
                    // detail lists reach checkItemsinStore in a single call.
                    if (productListInApp.size > 0 && productListSubscriptions.size > 0) {
                        TWXLogger.info("Both in-app products and subscriptions found.")
                        // Query subscriptions first, the in-app query is nested inside it
                        val qPurchasesSubs =
                            QueryProductDetailsParams.newBuilder().setProductList(productListSubscriptions)
                                .build()
                        // If the subscription query fails, both lists are passed as null, so every
                        // option counts as not found, including in-app ones that were never
                        // queried.
                        billingClient.queryProductDetailsAsync(qPurchasesSubs) { billingResult2: BillingResult, detailsResultSubs: MutableList<ProductDetails>? ->
                            if (billingResult2.responseCode == BillingClient.BillingResponseCode.OK) {
                                if (detailsResultSubs != null) {
                                    if (detailsResultSubs.isNotEmpty()) {
                                        TWXLogger.info("%s subscription products found.", detailsResultSubs.size)
                                    } else {
                                        TWXLogger.error("No subscription products found.")
                                    }

                                    // Now query the in-app products with the subscription details at hand
                                    val inapp =
                                        QueryProductDetailsParams.newBuilder().setProductList(productListInApp)
                                            .build()

                                    // A failed in-app query still keeps the subscription details,
                                    // so only the in-app options count as not found.
                                    billingClient.queryProductDetailsAsync(inapp) { billingResult3: BillingResult, detailsResultInApp: MutableList<ProductDetails>? ->
                                        if (billingResult3.responseCode == BillingClient.BillingResponseCode.OK) {
                                            if (detailsResultInApp != null) {
                                                if (detailsResultInApp.isNotEmpty()) {
                                                    TWXLogger.info("%s in-app products found.", detailsResultInApp.size)
                                                } else {
                                                    TWXLogger.error("No in-app products found.")
                                                }
                                            }

                                            // Apply the store details to the options.
                                            checkItemsinStore(
                                                billingClient,
                                                billingCallback,
                                                options,
                                                detailsResultSubs,
                                                detailsResultInApp,
                                                deleteWhenNotFound,
                                                displayRestoreButton
                                            )
                                        } else checkItemsinStore(billingClient, billingCallback, options, detailsResultSubs, null, deleteWhenNotFound, displayRestoreButton)
                                    }
                                }
                            } else checkItemsinStore(billingClient, billingCallback, options, null, null, deleteWhenNotFound, displayRestoreButton)
                        }
                    } else if (productListInApp.size > 0) {
                        TWXLogger.info("In-app product found.")

                        val inapp = QueryProductDetailsParams.newBuilder().setProductList(productListInApp)
                            .build()

                        // Subscription details are passed as null because no subscription options
                        // were present.
                        billingClient.queryProductDetailsAsync(inapp) { billingResult4: BillingResult, detailsResultInApp: MutableList<ProductDetails>? ->
                            if (billingResult4.responseCode == BillingClient.BillingResponseCode.OK) {

                                if (detailsResultInApp != null) {
                                    if (detailsResultInApp.isNotEmpty()) {
                                        TWXLogger.info("%s in-app products found.", detailsResultInApp.size)
                                    } else {
                                        TWXLogger.error("No in-app products found.")
                                    }
                                }
                                checkItemsinStore( billingClient, billingCallback, options, null, detailsResultInApp, deleteWhenNotFound, displayRestoreButton)
                            } else checkItemsinStore(billingClient, billingCallback, options, null, null, deleteWhenNotFound, displayRestoreButton)
                        }
                    } else if (productListSubscriptions.size > 0) {
                        TWXLogger.info("Subscription product found.")
                        val subs =
                            QueryProductDetailsParams.newBuilder().setProductList(productListSubscriptions)
                                .build()
                        // In-app details are passed as null because no in-app options were
                        // present.
                        billingClient.queryProductDetailsAsync(subs) { billingResult4: BillingResult, detailsResultSubs: MutableList<ProductDetails>? ->
                            if (billingResult4.responseCode == BillingClient.BillingResponseCode.OK) {

                                if (detailsResultSubs != null) {
                                    if (detailsResultSubs.isNotEmpty()) {
                                        TWXLogger.info("%s subscription products found.", detailsResultSubs.size)
                                    } else {
                                        TWXLogger.error("No subscription products found.")
                                    }
                                }
                                checkItemsinStore(
                                    billingClient,
                                    billingCallback,
                                    options,
                                    detailsResultSubs,
                                    null,
                                    deleteWhenNotFound,
                                    displayRestoreButton
                                )
                            } else checkItemsinStore(billingClient, billingCallback, options, null, null, deleteWhenNotFound, displayRestoreButton)
                        }
                    } else {
                        TWXLogger.info("No products found.")
                        // With nothing to query, any remaining options are of other types and all
                        // count as not found.
                        checkItemsinStore( billingClient, billingCallback, options, null, null, deleteWhenNotFound, displayRestoreButton)
                    }
                } else {
                    // On setup failure the options come back unchecked, with no prices set and
                    // nothing removed.
                    TWXLogger.paywallLog("Google In-app Billing setup failed", billingResult.responseCode)

                    billingClient.endConnection()
                    billingCallback.onBillingSuccess(options,displayRestoreButton)
                }
            }

            // A dropped connection also returns the options unchanged, without closing the client.
            override fun onBillingServiceDisconnected() {
                billingCallback.onBillingSuccess(options,displayRestoreButton)
            }
        })
    }

    /**
     * With no purchase objects, the option is unlocked locally by marking its collection or item
     * free. Otherwise the purchases are consumed and each product is recorded. In both paths the
     * backend reply is ignored, and finishWithMessage(1, ...) runs right after the request is
     * started.
     */
    override fun itemWasBought(
        activity: Activity,
        purchases: List<Purchase>?,
        option: TWXNewPurchaseOption,
        project: TWXProject
    ) {

        if (purchases == null || purchases.isEmpty()) {
            TWXDatabaseHelper.executeTask(activity, object: RoomCallback<TWXDuration> {
                override fun executeQuery(database: TWXDatabase): TWXDuration? {
                    // The transaction keeps the collection and item writes of
                    // setCollectionContentItemFree together.
                    database.runInTransaction {
                        this@TWXPurchaseRepository.setCollectionContentItemFree(database, option)
                    }
                    return null
                }

                override fun onResult(result: Any?) {
                    PurchaseCalls.purchase(activity, project, option, object : TWXRetroCallback<Void>() {
                        override fun onResponse(code: Int, body: Void?) {
                        }

                        override fun onFailure(t: Throwable?) {
                        }
                    })
                    TWXActivityKit.finishWithMessage(1, activity, option.collectionOrContentItemID)
                }
            })
        } else {
            // Consumption uses its own client and connects asynchronously, while the database
            // tasks below are queued at once without waiting for it.
            val billingClient = getBillingClient(activity) { _: BillingResult, _: MutableList<com.android.billingclient.api.Purchase>? -> }

            billingClient.startConnection(object : BillingClientStateListener {
                override fun onBillingServiceDisconnected() {}

                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        for (purchase in purchases) {
                            // Only purchased entries are consumed; pending ones are skipped, and
                            // each consume result is ignored.
                            if (purchase.purchaseState == com.android.billingclient.api.Purchase.PurchaseState.PURCHASED) {
                                val consumeParams = ConsumeParams.newBuilder()
                                    .setPurchaseToken(purchase.purchaseToken)
                                    .build()
                                val listener =
                                    ConsumeResponseListener { _, _ -> }
                                billingClient.consumeAsync(consumeParams, listener)
                            }
                        }
                    }
                    // The connection is closed whether or not setup succeeded.
                    billingClient.endConnection()
                }
            })


            for(purchase in purchases) {
                for(sku in purchase.products) {
                    // One task runs per product of every purchase, so a purchase of two products
                    // is reported twice and finishWithMessage is called twice.
                    TWXDatabaseHelper.executeTask(activity, object : RoomCallback<TWXDuration> {
                        override fun executeQuery(database: TWXDatabase): TWXDuration? {
                            // For an item, the option takes the bought product id. For a
                            // subscription, the matching duration in this project, if any, gets
                            // NO_PRODUCT_IDENTIFIER and is written back. Other types change
                            // nothing.
                            when (option.type) {
                                1 -> option.productIdentifier = sku
                                0 -> {
                                    val item = database.durationsDao()!!.getDurationByProductIdentifier(sku, project.id)
                                    item?.productIdentifier = NO_PRODUCT_IDENTIFIER
                                    item?.let { database.durationsDao()!!.insert(it) }
                                }
                            }
                            return null
                        }

                        override fun onResult(result: Any?) {
                            var optionToken: String? = option.token

                            // The token is set once: the first task to reach here stores its
                            // purchase's original JSON, and later tasks keep that value.
                            if (optionToken == null) {
                                optionToken = purchase.originalJson
                                option.token = optionToken
                            }

                            // Each task reports only its own purchase, wrapped in a one-element
                            // list.
                            PurchaseCalls.purchase(activity, project, listOf(purchase), object : TWXRetroCallback<Void>() {
                                override fun onResponse(code: Int, body: Void?) {
                                }

                                override fun onFailure(t: Throwable?) {
                                }
                            })
                            TWXActivityKit.finishWithMessage(1, activity, option.collectionOrContentItemID)
                        }
                    })
                }
            }
        }
    }

    /**
     * The same id is looked up both as a collection and as a content item. Any row found is marked
     * free and written back, and a missing row is skipped. The caller runs this inside a
     * transaction.
     */
    private fun setCollectionContentItemFree(database: TWXDatabase, option: TWXNewPurchaseOption) {
        val collection = database.collectionsDao()!!.getById(option.collectionOrContentItemID)
        if (collection != null) {
            collection.isFree = true
            database.collectionsDao()!!.insert(collection)
        }

        val item = database.itemDao()!!.getById(option.collectionOrContentItemID)
        if (item != null) {
            item.isFree = true
            database.itemDao()!!.insert(item)
        }
    }

    /**
     * The store result does not come back from this method. The client's purchases listener
     * forwards every update, with its response code and this option, to
     * callback.onPurchasesUpdated.
     */
    override fun buyItem(activity: Activity, callback: PurchaseCallback, option: TWXNewPurchaseOption) {
        val billingClient = getBillingClient(activity) {
            billingResult: BillingResult, list: MutableList<com.android.billingclient.api.Purchase>? ->
            callback.onPurchasesUpdated(billingResult.responseCode, list, option)
        }
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingServiceDisconnected() {
            }

            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    val productList: MutableList<QueryProductDetailsParams.Product> = mutableListOf()
                    // Type 1 is queried as an in-app product; every other type, including 3 and 4,
                    // is queried as a subscription.
                    val productDetailsParams = if (option.type == 1) {
                        QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(option.productIdentifier)
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build()
                    } else {
                        QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(option.productIdentifier)
                            .setProductType(BillingClient.ProductType.SUBS)
                            .build()
                    }
                    productList.add(productDetailsParams)
                    val queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build()

                    billingClient.queryProductDetailsAsync(queryProductDetailsParams) { billingResult3: BillingResult, detailsResultList: MutableList<ProductDetails>? ->
                        if (billingResult3.responseCode == BillingClient.BillingResponseCode.OK) {

                            TWXLogger.info("Starting buy flow!")
                            // If the query fails or finds no details, no flow is launched.
                            if (!detailsResultList.isNullOrEmpty()) {
                                val detail = detailsResultList[0]
                                // Subscriptions need an offer token, which is taken from the first
                                // offer. In-app products have no subscription offers, so no token
                                // is set.
                                val prod = arrayOf(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(detail).apply { detail.subscriptionOfferDetails?.firstOrNull()?.let { setOfferToken(it.offerToken) } }.build());
                                val billingFlowParams =
                                    BillingFlowParams.newBuilder().setProductDetailsParamsList(prod.asList()).build()
                                val responseCode: BillingResult = billingClient.launchBillingFlow(activity, billingFlowParams)

                                TWXLogger.info("In App Purchase Result: $responseCode")

                                // Only a failed launch closes the connection. After a successful
                                // launch the connection stays open so the listener can still
                                // deliver the purchase.
                                if (responseCode.responseCode != BillingClient.BillingResponseCode.OK) {
                                    TWXLogger.error("Error with the in app store connection!")
                                    billingClient.endConnection()
                                }
                            }
                        }
                    }
                }
            }
        })
    }


    /**
     * A disconnection delivers an empty list to the callback. On success the store details come
     * back in the order the store returns them.
     */
    fun getPrices(
        activity: Activity,
        productDetails: List<QueryProductDetailsParams.Product> = mutableListOf(),
        callback: TWXCallbackWithResult<MutableList<ProductDetails>>
    ) {
        val billingClient = getBillingClient(activity) { _: BillingResult, _: MutableList<com.android.billingclient.api.Purchase>? -> }

        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingServiceDisconnected() {
                callback.callback(mutableListOf())
            }

            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    val queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                        .setProductList(productDetails)
                        .build()

                    billingClient.queryProductDetailsAsync(queryProductDetailsParams) { billingResult2: BillingResult, detailsResultList: MutableList<ProductDetails>? ->
                        if (billingResult2.responseCode == BillingClient.BillingResponseCode.OK) {
                            // The client is closed before the callback, and a null details list is
                            // replaced by an empty one.
                            billingClient.endConnection()
                            callback.callback(detailsResultList ?: mutableListOf())
                        }
                    }
                }
            }
        })
    }

    companion object {
        /**
         * The product id that replaces every option's store id when isDebug is true.
         */
        private const val TEST_IDENTIFIER_FOR_PURCHASED = "android.test.purchased"
    }
}
