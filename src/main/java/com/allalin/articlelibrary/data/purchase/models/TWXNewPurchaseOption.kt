/*
 * Builds paywall rows through three factories over one private constructor; type, price and token
 * are filled in afterwards.
 */
package com.allalin.articlelibrary.data.purchase.models

/**
 * One row of the paywall. type: 0 subscription, 1 single item, 3 item not in the store,
 * 4 subscription not in the store.
 */
class TWXNewPurchaseOption private constructor(
    val title: String?,
    var productIdentifier: String?,
    var collectionOrContentItemID: String?,
    val purchaseTitle: String?,
    val purchaseInfo: String?
) {
    /**
     * Starts at 0, a subscription, until set.
     */
    var type = 0
    var price: String? = null
    var token: String? = null

    companion object {
        fun optionWithCollection(title: String?, productIdentifier: String?, collectionId: String, purchaseTitle: String?, purchaseInfo: String?) =
            TWXNewPurchaseOption(title, productIdentifier, collectionId, purchaseTitle, purchaseInfo)

        /**
         * Same as optionWithCollection, but the collection id may be null.
         */
        fun optionWithContentItem(title: String?, productIdentifier: String?, collectionId: String?, purchaseTitle: String?, purchaseInfo: String?) =
            TWXNewPurchaseOption(title, productIdentifier, collectionId, purchaseTitle, purchaseInfo)

        /**
         * The title doubles as purchaseTitle and the summary becomes purchaseInfo.
         */
        fun optionWithDuration(title: String?, productIdentifier: String?, collectionId: String, summary: String?) =
            TWXNewPurchaseOption(title, productIdentifier, collectionId, title, summary)
    }
}
