package com.allalin.articlelibrary.ui.activities.dialog.viewmodel

import android.app.Activity
import com.allalin.articlelibrary.data.purchase.TWXIPurchaseRepository.PurchaseCallback
import com.allalin.articlelibrary.data.purchase.TWXPurchaseRepository
import com.allalin.articlelibrary.data.purchase.models.TWXNewPurchaseOption
import com.allalin.articlelibrary.data.room.RoomCallback
import com.allalin.articlelibrary.data.room.TWXDatabase
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXProject

/**
 * Builds the paywall's purchase options from the project's subscription durations and the item
 * (type 1), the collection (type 0) or the project alone (type 2), then asks the store for prices.
 * Options missing from the store are kept as types 3/4 for reviewers, who may test them, and
 * dropped for everyone else.
 */
class PaywallRoomCallback(
    private val collection: TWXCollection?,
    private val project: TWXProject,
    private val paywallType: Int,
    private val vm: TWXPaywallViewModel,
    private val item: TWXContentItem?,
    private val activity: Activity,
    private val callback: PurchaseCallback,
    private val displayRestoreButton: Boolean
) : RoomCallback<ArrayList<TWXNewPurchaseOption>> {
    private val repository = TWXPurchaseRepository()

    override fun executeQuery(database: TWXDatabase): ArrayList<TWXNewPurchaseOption> {
        // With no collection there are no options, whatever the paywall type.
        val durations = database.durationsDao()!!.getAllByProjectId(project.id)
        if (collection == null) return ArrayList()
        return when {
            // Type 1 without an item falls through to the project options, as does any type other
            // than 0 and 1.
            paywallType == 1 && item != null -> repository.getPurchaseOptionsForContentItem(collection, item, durations)
            paywallType == 0 -> repository.getPurchaseOptionsForCollection(collection, durations)
            else -> repository.getPurchaseOptionsForProject(collection, durations)
        }
    }

    @Suppress("UNCHECKED_CAST")
    override fun onResult(result: Any?) {
        // The fourth argument is true for non-reviewers, whose options missing from the store are
        // dropped.
        repository.checkItemsInStore(activity, callback, result as ArrayList<TWXNewPurchaseOption>, !vm.isReviewer(), displayRestoreButton)
    }
}

/**
 * Stores the project without its entitlement token, then lets the paywall show the login button.
 */
class EntitlementLogoutCallback(private val project: TWXProject, private val vm: TWXPaywallViewModel) : RoomCallback<Unit> {
    override fun executeQuery(database: TWXDatabase): Unit? {
        // The project is stored as passed in, so it must already be without its token.
        database.projectsDao()!!.insert(project)
        return null
    }

    override fun onResult(result: Any?) {
        // notifyChange rebinds every property of the view model, including the login button.
        vm.notifyChange()
    }
}
