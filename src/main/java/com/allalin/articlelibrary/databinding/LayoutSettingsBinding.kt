/*
 * Connects the settings screen to a TWXSettingsViewModel: assigning vm runs bind. bind registers
 * observers that recompute row visibility, texts and the analytics switch from the view model, and
 * wires the action rows' clicks to view model methods. Nothing is cached here beyond view
 * references; each refresh re-reads the getters.
 */
package com.allalin.articlelibrary.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.Switch
import android.widget.TextView
import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.ui.activities.dialog.viewmodel.TWXSettingsViewModel

/**
 * Binding of layout_settings (variable vm), written by hand. The disk usage, export and crash
 * rows are for reviewers only.
 */
class LayoutSettingsBinding private constructor(val root: View) {
    val subscriptions: TextView = root.findViewById(R.id.settings_subscriptions)
    val restorePurchases: TextView = root.findViewById(R.id.settings_restore_purchases)
    val simulatedPurchases: TextView = root.findViewById(R.id.settings_simulated_purchases)
    val privacyPolicy: TextView = root.findViewById(R.id.settings_privacy_policy)
    val support: TextView = root.findViewById(R.id.settings_support)
    val reportAProblem: TextView = root.findViewById(R.id.settings_report_a_problem)
    val analytics: Switch = root.findViewById(R.id.settings_analytics)
    val cleanCache: TextView = root.findViewById(R.id.settings_clean_cache)
    val registerTestDevice: TextView = root.findViewById(R.id.settings_register_test_device)
    val advancedFilterLog: TextView = root.findViewById(R.id.settings_advanced_filter_log)
    val diskUsage: TextView = root.findViewById(R.id.settings_disk_usage)
    val exportDatabase: TextView = root.findViewById(R.id.settings_export_database)
    val exportSearchDatabase: TextView = root.findViewById(R.id.settings_export_search_database)
    val exportCache: TextView = root.findViewById(R.id.settings_export_cache)
    val crash: TextView = root.findViewById(R.id.settings_crash)
    val version: TextView = root.findViewById(R.id.settings_version)
    val copyright: TextView = root.findViewById(R.id.settings_copyright)
    val loading: ProgressBar = root.findViewById(R.id.settings_loading)

    /**
     * Null only clears the field. A second non-null view model is bound on top, adding observers
     * and replacing the click and switch listeners.
     */
    var vm: TWXSettingsViewModel? = null
        set(value) {
            field = value
            value?.let { bind(it) }
        }

    private fun bind(vm: TWXSettingsViewModel) {
        // One flag controls both purchase rows, so subscriptions and restore are shown or hidden
        // together.
        vm.hasPurchases.observe {
            subscriptions.showIf(vm.hasPurchases.get())
            restorePurchases.showIf(vm.hasPurchases.get())
        }
        vm.isLoading.observe { loading.showIf(vm.isLoading.get()) }
        vm.observe {
            simulatedPurchases.showIf(vm.getShouldSimulateAppPurchases())
            privacyPolicy.text = vm.getPrivacyPolicyTitle()
            privacyPolicy.showIf(vm.getPrivacyPolicyTitle() != null)
            registerTestDevice.showIf(vm.isNotificationEnabled())
            advancedFilterLog.showIf(vm.getHasAdvancedFilterLog())
            analytics.isChecked = vm.getAnalyticsEnabled()
            version.text = vm.getVersionInfo()
            copyright.text = vm.getCopyrightInfo()
        }
        // These five rows read isReviewer once at bind time; a later change of reviewer mode is
        // not reflected until vm is assigned again.
        listOf(diskUsage, exportDatabase, exportSearchDatabase, exportCache, crash).forEach { it.showIf(vm.isReviewer()) }
        // Setting isChecked in the observer above also fires this listener when the state changes.
        // Comparing with getAnalyticsEnabled turns that echo into a no-op, so setAnalyticsEnabled
        // runs only when the switch and the view model disagree, as after a user toggle.
        analytics.setOnCheckedChangeListener { _, checked -> if (checked != vm.getAnalyticsEnabled()) vm.setAnalyticsEnabled(checked) }
        subscriptions.setOnClickListener { vm.goToSubscriptions() }
        restorePurchases.setOnClickListener { vm.restorePreviousPurchases() }
        privacyPolicy.setOnClickListener { vm.goToPrivacyPolicy() }
        support.setOnClickListener { vm.goToSupportSite() }
        reportAProblem.setOnClickListener { vm.goToReportAProblem() }
        cleanCache.setOnClickListener { vm.cleanUpCache() }
        registerTestDevice.setOnClickListener { vm.registerTestDevice() }
        advancedFilterLog.setOnClickListener { vm.showAdvancedFilterLog() }
        diskUsage.setOnClickListener { vm.calculateDiskUsage() }
        exportDatabase.setOnClickListener { vm.exportDatabase() }
        exportSearchDatabase.setOnClickListener { vm.exportSearchDatabase() }
        exportCache.setOnClickListener { vm.exportCache() }
        crash.setOnClickListener { vm.crashTheApp() }
    }

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): LayoutSettingsBinding {
            val binding = LayoutSettingsBinding(inflater.inflate(R.layout.layout_settings, parent, false))
            if (attachToParent) parent!!.addView(binding.root)
            return binding
        }
    }
}
