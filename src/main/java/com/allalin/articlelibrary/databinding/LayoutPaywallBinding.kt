/*
 * Connects the paywall layout to a TWXPaywallViewModel without generated binding code. The
 * constructor looks up the views, and assigning vm calls bind. bind registers observers that
 * re-read the view model's observable fields and refresh texts and visibility, then routes button
 * clicks back to the view model. The view model holds all state; the binding keeps only view
 * references and the last vm.
 */
package com.allalin.articlelibrary.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.ui.activities.dialog.viewmodel.TWXPaywallViewModel

/**
 * Binding of layout_paywall (variable vm), written by hand.
 */
class LayoutPaywallBinding private constructor(val root: View) {
    val paywallError: TextView = root.findViewById(R.id.paywall_error)
    val subscribeOptions: LinearLayout = root.findViewById(R.id.paywall_subscribe_options)
    val buyOptions: LinearLayout = root.findViewById(R.id.paywall_buy_options)
    val notInStoreSubscribeOptions: LinearLayout = root.findViewById(R.id.paywall_not_in_store_subscribe_options)
    val notInStoreBuyOptions: LinearLayout = root.findViewById(R.id.paywall_not_in_store_buy_options)
    val restorePurchases: Button = root.findViewById(R.id.paywall_restore_purchases)
    val manageSubscriptions: Button = root.findViewById(R.id.paywall_manage_subscriptions)
    val entitlementsDescription: TextView = root.findViewById(R.id.paywall_entitlements_description)
    val entitlements: Button = root.findViewById(R.id.paywall_entitlements)
    val privacyPolicy: Button = root.findViewById(R.id.paywall_privacy_policy)
    val loading: ProgressBar = root.findViewById(R.id.paywall_loading)

    /**
     * Assigning null only stores it and undoes nothing an earlier bind registered. Each non-null
     * assignment adds a fresh set of observers and replaces the click listeners.
     */
    var vm: TWXPaywallViewModel? = null
        set(value) {
            field = value
            value?.let { bind(it) }
        }

    private fun bind(vm: TWXPaywallViewModel) {
        val lists = mapOf(subscribeOptions to "subscribe", buyOptions to "buy",
            notInStoreSubscribeOptions to "not-in-store-subscribe", notInStoreBuyOptions to "not-in-store-buy")
        vm.purchaseOptions.observe {
            // Whenever the options change, all four containers receive the same full option list
            // and click handler; only the type string paired with each in lists differs.
            lists.forEach { (layout, type) -> TWXPaywallViewModel.addItems(layout, vm.purchaseOptions.get(), vm.getOnPurchaseOptionsClicked(), type) }
        }
        vm.purchaseError.observe {
            paywallError.text = vm.purchaseError.get()
            paywallError.showIf(vm.purchaseError.get() != null)
        }
        vm.isLoading.observe { loading.showIf(vm.isLoading.get()) }
        // The restore button depends on both flags, so both observers recompute the same OR. With
        // buy true and sub false it is still shown, while manageSubscriptions follows
        // hasSubPurchases alone.
        vm.hasBuyPurchases.observe { restorePurchases.showIf(vm.hasBuyPurchases.get() || vm.hasSubPurchases.get()) }
        vm.hasSubPurchases.observe {
            restorePurchases.showIf(vm.hasBuyPurchases.get() || vm.hasSubPurchases.get())
            manageSubscriptions.showIf(vm.hasSubPurchases.get())
        }
        // Entitlements, its description and the privacy link take their text from getters on the
        // view model itself, and showIf receives false for any of them whose getter gives null.
        vm.observe {
            entitlements.text = vm.getEntitlementsTitle()
            entitlements.showIf(vm.getEntitlementsTitle() != null)
            entitlementsDescription.text = vm.getEntitlementsDescription()
            entitlementsDescription.showIf(vm.getEntitlementsDescription() != null)
            privacyPolicy.text = vm.getPrivacyPolicyTitle()
            privacyPolicy.showIf(vm.getPrivacyPolicyTitle() != null)
        }
        restorePurchases.setOnClickListener { vm.onRestorePurchases() }
        manageSubscriptions.setOnClickListener { vm.onManageSubscriptions() }
        entitlements.setOnClickListener { vm.onClickEntitlements(it) }
        privacyPolicy.setOnClickListener { vm.goToPrivacyPolicy() }
    }

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): LayoutPaywallBinding {
            val binding = LayoutPaywallBinding(inflater.inflate(R.layout.layout_paywall, parent, false))
            if (attachToParent) parent!!.addView(binding.root)
            return binding
        }
    }
}
