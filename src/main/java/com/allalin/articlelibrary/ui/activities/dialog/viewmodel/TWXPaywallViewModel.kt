/*
 * Backs the paywall screen: the constructor hands the collection, project, paywall type and this
 * view model to a database task, and onBillingSuccess later publishes the purchase options and
 * section flags that the layout binds to. The addItems binding adapter turns those options into
 * clickable rows whose clicks reach the callback from getOnPurchaseOptionsClicked. Store options
 * go to the purchase repository, whose outcome arrives in onPurchasesUpdated, where the purchase
 * is recorded and tracked. The same view model also handles entitlement login and logout,
 * restoring purchases, and moving to other screens through the switcher.
 */
package com.allalin.articlelibrary.ui.activities.dialog.viewmodel

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import androidx.databinding.Bindable
import androidx.databinding.BindingAdapter
import androidx.databinding.ObservableBoolean
import androidx.databinding.ObservableField
import androidx.fragment.app.Fragment
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.Purchase
import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.data.callbacks.TWXCallback
import com.allalin.articlelibrary.data.callbacks.TWXCallbackCompletion
import com.allalin.articlelibrary.data.callbacks.TWXCallbackWithResult
import com.allalin.articlelibrary.data.purchase.TWXIPurchaseRepository
import com.allalin.articlelibrary.data.purchase.TWXPurchaseRepository
import com.allalin.articlelibrary.data.purchase.TWXRestorePurchaseRepo
import com.allalin.articlelibrary.data.purchase.models.TWXNewPurchaseOption
import com.allalin.articlelibrary.data.room.TWXDatabaseHelper
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.data.userSettings.TWXReaderSettings
import com.allalin.articlelibrary.databinding.LayoutPaywallItemBinding
import com.allalin.articlelibrary.kits.TWXCacheKit
import com.allalin.articlelibrary.kits.TWXInAppPurchasesKit
import com.allalin.articlelibrary.kits.TWXActivityKit
import com.allalin.articlelibrary.kits.core.TWXLogger
import com.allalin.articlelibrary.ui.TWXAlerter
import com.allalin.articlelibrary.ui.viewmodel.TWXBaseFragmentViewModel
import com.allalin.articlelibrary.ui.viewmodel.TWXFragmentSwitcher
import com.allalin.articlelibrary.util.analytics.TWXNewAnalyticsService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class TWXPaywallViewModel(project: TWXProject, private val collection: TWXCollection?, private val item: TWXContentItem?, paywallType: Int, displayRestoreButton: Boolean, activity: Activity, switcher: TWXFragmentSwitcher) : TWXBaseFragmentViewModel<Fragment>(project, activity, switcher), TWXIPurchaseRepository.PurchaseCallback {

    /**
     * Holds every option from onBillingSuccess; addItems filters this one list by type, so all
     * sections share it.
     */
    var purchaseOptions: ObservableField<List<TWXNewPurchaseOption>> = ObservableField()
    /**
     * Holds the error text shown to the user; null clears it, as happens after a user cancel.
     */
    var purchaseError: ObservableField<String> = ObservableField()
    var isLoading = ObservableBoolean(false)
    /**
     * This flag and hasSubPurchases are only ever moved from false to true in this class, and only
     * when the restore button is enabled.
     */
    var hasBuyPurchases = ObservableBoolean(false)
    var hasSubPurchases = ObservableBoolean(false)
    /**
     * buyItem receives this view model as its PurchaseCallback.
     */
    private val repository: TWXIPurchaseRepository = TWXPurchaseRepository()

	init {
		// Runs during construction, so loading starts as soon as the view model exists; this is
		// passed twice, in two argument positions.
		TWXDatabaseHelper.executeTask(activity, PaywallRoomCallback(collection, project, paywallType, this, item, activity, this, displayRestoreButton))
	}

	/**
	 * Uses a fixed platform address when no project is loaded. If reading the project URL throws,
	 * the bundle has no URL, but the switch to the web view still happens.
	 */
	fun goToPrivacyPolicy() {
		val project: TWXProject? = project.get()
		val bundle = Bundle()
		try {
			if (project == null) {
				bundle.putString("url.webview", "https://platform.example/privacy?app=reader")
			} else {
				bundle.putString("url.webview", project.privacyPolicyUrl)
			}
		} catch (e: Exception) {
		}

		switcher.switchFragment(5, "to_webview", bundle)
	}

	fun goToSettings() {
		val bundle = Bundle()
		switcher.switchFragment(0, "to_settings", bundle)
	}

	@Bindable
	fun getPrivacyPolicyTitle(): String? {
        val project: TWXProject? = project.get()
		return project?.privacyPolicyButtonTitle
	}

	@Bindable
	fun getOnPurchaseOptionsClicked(): TWXCallbackWithResult<TWXNewPurchaseOption?> {
		return object : TWXCallbackWithResult<TWXNewPurchaseOption?> {
			override fun callback(result: TWXNewPurchaseOption?) {

				// types 3 and 4 are purchase options that are not in the store
				if(result?.type != 3 && result?.type != 4) {
					repository.buyItem(activity, this@TWXPaywallViewModel, result!!)
				} else {
					if(includePurchasesThatAreNotInStore() && isReviewer()) {
						// Only type 3 registers the product with TWXInAppPurchasesKit; both
						// not-in-store types then show the test-purchase alert.
						if (result.type == 3) {
							TWXInAppPurchasesKit.purchaseProductWithIdentifier(
								result.productIdentifier!!,
								activity
							)
						}
						TWXAlerter.showMessage(
							result.purchaseTitle,
							getString(R.string.paywall_test_purchase_message),
							getString(R.string.ok),
							activity,
							object : TWXCallback {
								override fun callback() {
									// With no paid collection id, the activity finishes carrying
									// the collection and item; otherwise it carries the option's
									// collectionOrContentItemID.
									if (collection?.paidCollectionId.isNullOrEmpty()) {
										TWXActivityKit.finishWithMessage(
											TWXActivityKit.MESSAGE_TEST_PAYMENT,
											activity,
											collection,
											item
										)
									} else {
										TWXActivityKit.finishWithMessage(
											TWXActivityKit.MESSAGE_TEST_PAYMENT,
											activity,
											result.collectionOrContentItemID
										)
									}
								}
							})
					}
				}
			}
		}
	}

	@Bindable
	fun getEntitlementsTitle(): String? {
		val project: TWXProject? = project.get()
		if (project != null && project.supportsEntitlements()) {
			val hasToken = project.hasEntitlementToken()
			if (hasToken) {
				if (project.entitlementsLogoutTitle != null && project.entitlementsLogoutTitle!!.isNotEmpty()) {
					return project.entitlementsLogoutTitle
				}
			} else {
				if (project.entitlementsLoginTitle != null && project.entitlementsLoginTitle!!.isNotEmpty()) {
					return project.entitlementsLoginTitle
				}
			}
		}
		return null
	}

	@Bindable
	fun getEntitlementsDescription(): String? {
		val project: TWXProject? = project.get()
		if (project != null && project.supportsEntitlements()) {
			val hasToken = project.hasEntitlementToken()
			if (hasToken) {
				if (project.entitlementsLogoutDescription != null && project.entitlementsLogoutDescription!!.isNotEmpty()) {
					return project.entitlementsLogoutDescription
				}
			} else {
				if (project.entitlementsLoginDescription != null && project.entitlementsLoginDescription!!.isNotEmpty()) {
					return project.entitlementsLoginDescription
				}
			}
		}
		return null
	}

	/**
	 * Toggles entitlement state based on whether a token is present, and does nothing when no
	 * project is loaded.
	 */
	fun onClickEntitlements(v: View?) {
		val project: TWXProject? = project.get()
		if (project != null) {
			if (project.hasEntitlementToken()) { //user logged in? So logout
				project.setEntitlementToken(null) //clear Entitlement token so user is logged out.
				// The token is cleared before the web cache is cleared, the logout is tracked and
				// the session is stopped, so every later step sees a logged-out project.
				TWXCacheKit.clearWebCache()
				TWXLogger.info("Entitlement LOGOUT succeed")
				val analyticsService = TWXNewAnalyticsService.getInstance(activity)
				analyticsService!!.trackEntitlementLogout(project)

				TWXNewAnalyticsService.getInstance(activity)!!.stopSessionForProject(project)

				// The database task receives the project with its token already set to null.
				TWXDatabaseHelper.executeTask(activity, EntitlementLogoutCallback(project, this))
			} else { //user not logged in? So show Entitlement Login page.
				switcher.switchFragment(2, "login", null)
			}
		}


	}

	fun onManageSubscriptions() {
		// Opens the store's subscription page with ACTION_VIEW; no result comes back to this view
		// model.
		activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/account/subscriptions")))
	}

    /**
     * In reviewer mode, no restore runs and the no-previous-purchases alert is shown at once.
     * Otherwise isLoading stays true until the restore completion runs.
     */
    fun onRestorePurchases() {
        if (!TWXReaderSettings.isReviewerMode()) {
            isLoading.set(true)
            val completion: TWXCallbackCompletion = object : TWXCallbackCompletion {
                override fun complete(error: String?) {
                    isLoading.set(false)
                    // The alerts and the dismissal are launched on Dispatchers.Main, so they run
                    // on the UI thread no matter which thread calls complete.
                    CoroutineScope(Dispatchers.Main).launch {
                        // This is checked before the general non-null case because the sentinel is
                        // itself a non-null value of error.
                        if (error == TWXRestorePurchaseRepo.NO_PURCHASES_RESTORED) {
                            TWXAlerter.showMessage(R.string.restore_previous_purchases, R.string.no_previous_purchases, R.string.ok, activity, null)
                        } else if (error != null) {
                            TWXAlerter.showMessage(
                                R.string.restore_purchases_failed_alert_message,
                                activity,
                                null
                            )
                        } else {
                            TWXAlerter.showMessage(
                                R.string.restore_purchases_succeed_alert_message,
                                activity,
                                null
                            )
                            // The paywall is dismissed only after a successful restore; on failure
                            // or on no purchases it stays open.
                            switcher.dismissSelf("restore_purchases")
                        }
                    }
                }

            }
            TWXRestorePurchaseRepo(completion, project.get()!!, activity as Context).start()
        } else {
            TWXAlerter.showMessage(
                R.string.restore_previous_purchases,
                R.string.no_previous_purchases,
                R.string.ok,
                activity,
                null
            )
        }
    }

	/**
	 * OK and ITEM_ALREADY_OWNED both fall through, so the purchase is recorded and tracked.
	 * USER_CANCELED clears the error and stops. Any other code sets purchaseError and stops; for
	 * example, SERVICE_UNAVAILABLE produces purchase_error formatted with the service-unavailable
	 * reason.
	 */
	override fun onPurchasesUpdated(
        responseCode: Int,
        purchases: List<Purchase>?,
        option: TWXNewPurchaseOption,
    ) {
        when (responseCode) {
            BillingClient.BillingResponseCode.OK -> { }
            BillingClient.BillingResponseCode.USER_CANCELED -> {
                TWXLogger.info("User Canceled")
                purchaseError.set(null)
                return
            }
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                TWXLogger.info("Item already owned. Purchase code: $responseCode")
            }
            else -> {
                purchaseError.set(getErrorMessage(activity, responseCode))
                TWXLogger.error("Purchase option not available: " + responseCode)
                return
            }
        }
        repository.itemWasBought(activity, purchases, option, project.get()!!)
        // type 0 is a subscription
        if (option.type == 0) {
            val analyticsService = TWXNewAnalyticsService.getInstance(activity)
            analyticsService?.trackPurchaseSubscription(
                project.get()!!,
                collection!!,
                item,
                option.productIdentifier.toString()
            )
        } else {
            val analyticsService = TWXNewAnalyticsService.getInstance(activity)
            analyticsService?.trackPurchaseItem(project.get()!!, collection!!, item)
        }
    }

	override fun onBillingError(responseCode: Int) {
        // The error is shown through purchaseError, the same field onPurchasesUpdated uses, so the
        // screen shows the latest failure from either path.
        purchaseError.set(getErrorMessage(activity, responseCode))
    }

    /**
     * The flags are not reset at the start, so values from an earlier call carry over. When
     * displayRestoreButton is false, no flag is set. For example, with types [1, 0, 3] and the
     * button enabled, the first option sets hasBuyPurchases, the second sets hasSubPurchases, and
     * the loop breaks before the third. The whole list is published no matter where the loop
     * stopped.
     */
    override fun onBillingSuccess(options: java.util.ArrayList<TWXNewPurchaseOption>, displayRestoreButton: Boolean) {
        // types: 0 subscribe, 1 buy, 3 not-in-store buy, 4 not-in-store subscribe
        for (option in options) {
            if (option.type == 1 && !hasBuyPurchases.get() && displayRestoreButton) {
                hasBuyPurchases.set(true)
            } else if (option.type == 0 && !hasSubPurchases.get() && displayRestoreButton) {
                hasSubPurchases.set(true)
            } else if (option.type == 3 && !hasBuyPurchases.get() && includePurchasesThatAreNotInStore() && displayRestoreButton) {
                hasBuyPurchases.set(true)
            } else if (option.type == 4 && !hasSubPurchases.get() && includePurchasesThatAreNotInStore() && displayRestoreButton) {
                hasSubPurchases.set(true)
            } else if(!hasSubPurchases.get()) {
                hasSubPurchases.set(false)
            }

            if (hasBuyPurchases.get() && hasSubPurchases.get()) {
                break
            }
        }
        purchaseOptions.set(options)
    }

    /**
     * Always returns true, so each not-in-store check depends only on its other conditions.
     */
    private fun includePurchasesThatAreNotInStore() = true

    companion object {

        /**
         * Wraps a reason string for the specific response code inside purchase_error. OK,
         * USER_CANCELED and ITEM_ALREADY_OWNED produce null, so callers show no error for them.
         * The message is built before the reviewer check below.
         */
        fun getErrorMessage(activity: Activity?, responseCode: Int): String? {
            val error = when (responseCode) {
                BillingResponseCode.SERVICE_DISCONNECTED -> {
                    getString(
                        activity,
                        R.string.purchase_error,
                        getString(activity, R.string.purchase_error_service_disconnected)
                    )
                }
                BillingResponseCode.SERVICE_UNAVAILABLE -> {
                    getString(
                        activity,
                        R.string.purchase_error,
                        getString(activity, R.string.purchase_error_service_unavailable)
                    )
                }
                BillingResponseCode.BILLING_UNAVAILABLE -> {
                    getString(
                        activity,
                        R.string.purchase_error,
                        getString(activity, R.string.purchase_error_billing_unavailable)
                    )
                }
                BillingResponseCode.ITEM_UNAVAILABLE -> {
                    getString(
                        activity,
                        R.string.purchase_error,
                        getString(activity, R.string.purchase_error_item_unavailable)
                    )
                }
                BillingResponseCode.DEVELOPER_ERROR -> {
                    getString(
                        activity,
                        R.string.purchase_error,
                        getString(activity, R.string.purchase_error_error)
                    )
                }
                BillingResponseCode.ERROR -> {
                    getString(
                        activity,
                        R.string.purchase_error,
                        getString(activity, R.string.purchase_error_error)
                    )
                }
                BillingResponseCode.ITEM_ALREADY_OWNED -> {
                    null //don't give error message non other than returning success
                }
                BillingResponseCode.ITEM_NOT_OWNED -> {
                    getString(
                        activity,
                        R.string.purchase_error,
                        getString(activity, R.string.purchase_error_item_not_owned)
                    )
                }
                BillingResponseCode.FEATURE_NOT_SUPPORTED -> {
                    getString(
                        activity,
                        R.string.purchase_error,
                        getString(activity, R.string.purchase_error_feature_not_supported)
                    )
                }
                BillingResponseCode.USER_CANCELED -> {
                    null //don't give error message non other than returning success
                }
                BillingResponseCode.OK -> {
                    null //don't give error message non other than returning success
                }
                else -> {
                    // Unknown codes pass the raw integer as the format argument, so the message
                    // shows the number instead of a reason text.
                    getString(activity, R.string.purchase_error, responseCode)
                }
            }
            // In reviewer mode a disconnected service is hidden, and null is returned instead of
            // the built message.
            if (responseCode == BillingResponseCode.SERVICE_DISCONNECTED && TWXReaderSettings.isReviewerMode()) {
                return null
            } else {
                return error
            }
        }
        /**
         * Rebuilds the row list on every binding update by removing all children first, so null
         * options leave the layout empty. A purchaseType string not in the mapping gives -1, which
         * matches no option. For example, "subscribe" shows only type 0 options. Each row's click
         * passes that row's option to result, and a null result makes the click do nothing.
         */
        @BindingAdapter("items", "onItemClicked", "purchaseType")
        @JvmStatic
        fun addItems(linearLayout: LinearLayout, options: List<TWXNewPurchaseOption>?, result: TWXCallbackWithResult<TWXNewPurchaseOption?>?, purchaseType: String) {
            linearLayout.removeAllViews()
            if (options == null) {
                return
            }

            val showType: Int = when (purchaseType) {
                "buy" -> 1
                "subscribe" -> 0
                "not-in-store-buy" -> 3
                "not-in-store-subscribe" -> 4
                else -> -1
            }

            for (option in options) {
                if (option.type == showType) {
                    val binding = LayoutPaywallItemBinding.inflate(
                        LayoutInflater.from(linearLayout.context),
                        linearLayout,
                        false
                    )
                    binding.purchaseOption = option
                    binding.root.setOnClickListener { view -> result?.callback(option) }
                    linearLayout.addView(binding.root)
                }
            }
        }

        /**
         * Lets the companion format resources from a nullable activity, spreading the vararg into
         * getString's format arguments.
         */
        fun getString(activity: Activity?, stringId: Int, vararg args: Any): String {
            return activity!!.getString(stringId, *args)
        }
    }
}
