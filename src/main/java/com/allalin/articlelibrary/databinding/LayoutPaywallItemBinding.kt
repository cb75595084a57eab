/*
 * Fills one paywall option row from a TWXNewPurchaseOption: setting purchaseOption writes the
 * title, info and price straight into the three text views looked up at construction.
 */
package com.allalin.articlelibrary.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.data.purchase.models.TWXNewPurchaseOption

/**
 * Binding of layout_paywall_item (variable purchaseOption), written by hand.
 */
class LayoutPaywallItemBinding private constructor(val root: View) {
    val title: TextView = root.findViewById(R.id.paywall_item_title)
    val info: TextView = root.findViewById(R.id.paywall_item_info)
    val price: TextView = root.findViewById(R.id.paywall_item_price)

    var purchaseOption: TWXNewPurchaseOption? = null
        set(value) {
            field = value
            // purchaseTitle wins and title is the fallback. A null option leaves all three texts
            // null, and isNullOrEmpty on null makes info's showIf false.
            title.text = value?.purchaseTitle ?: value?.title
            info.text = value?.purchaseInfo
            info.showIf(!value?.purchaseInfo.isNullOrEmpty())
            price.text = value?.price
        }

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): LayoutPaywallItemBinding {
            val binding = LayoutPaywallItemBinding(inflater.inflate(R.layout.layout_paywall_item, parent, false))
            if (attachToParent) parent!!.addView(binding.root)
            return binding
        }
    }
}
