// Stand-in for Google Play Billing 7 (com.android.billingclient:billing), which can't be had here.
// Only the members the program calls. The store answers unpaid: nothing is owned, a purchase flow
// ends without a purchase (USER_CANCELED). Product details come from the catalogue res/raw/billing_catalogue.json.
// Only a test's own call to completeNextPurchaseFlow() makes the next flow report a purchase;
// forgetPurchases() lets a test start with nothing owned.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONObject;

public class BillingClient {
    public static final class BillingResponseCode {
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    private static final List<Purchase> owned = new ArrayList<>();
    private static boolean completeNextFlow = false;

    private final Context context;
    private final PurchasesUpdatedListener listener;
    private boolean connected = false;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /** Test hook: the next launchBillingFlow completes with a purchase of its product. */
    public static synchronized void completeNextPurchaseFlow() {
        completeNextFlow = true;
    }

    /** Test hook: nothing is owned any more, as on a new account. */
    public static synchronized void forgetPurchases() {
        owned.clear();
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) { this.context = context; }

        /**
         * Ignores its argument, and build() below does not check that this was called; the Play
         * Billing library's build() throws when pending purchases were not enabled.
         */
        public Builder enablePendingPurchases(PendingPurchasesParams params) { return this; }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            if (listener == null) throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            return new BillingClient(context, listener);
        }
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    /**
     * Reports setup as finished synchronously, before startConnection returns. The library instead
     * binds to the Play service and calls the listener later.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        connected = true;
        stateListener.onBillingSetupFinished(result(BillingResponseCode.OK));
    }

    public void endConnection() {
        connected = false;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        if (!connected) {
            responseListener.onProductDetailsResponse(result(BillingResponseCode.SERVICE_DISCONNECTED), new ArrayList<>());
            return;
        }
        List<ProductDetails> found = new ArrayList<>();
        try {
            JSONArray catalogue = catalogue();
            for (QueryProductDetailsParams.Product product : params.products) {
                for (int i = 0; i < catalogue.length(); i++) {
                    JSONObject entry = catalogue.getJSONObject(i);
                    if (entry.getString("productId").equals(product.productId) && entry.getString("type").equals(product.productType)) {
                        found.add(new ProductDetails(entry));
                    }
                }
            }
        } catch (Exception e) {
            responseListener.onProductDetailsResponse(result(BillingResponseCode.ERROR), new ArrayList<>());
            return;
        }
        responseListener.onProductDetailsResponse(result(BillingResponseCode.OK), found);
    }

    private JSONArray catalogue() throws Exception {
        int id = context.getResources().getIdentifier("billing_catalogue", "raw", context.getPackageName());
        try (InputStream in = context.getResources().openRawResource(id); Scanner scanner = new Scanner(in, "UTF-8")) {
            return new JSONArray(scanner.useDelimiter("\\A").next());
        }
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        List<Purchase> purchases = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (Purchase purchase : owned) {
                if (purchase.productType.equals(params.productType)) purchases.add(purchase);
            }
        }
        responseListener.onQueryPurchasesResponse(result(connected ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED), purchases);
    }

    /**
     * Ignores the activity and shows no purchase screen, so the listener hears the outcome before
     * this returns. The library instead returns at once and reports through onPurchasesUpdated
     * only after the user acts.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!connected) return result(BillingResponseCode.SERVICE_DISCONNECTED);
        ProductDetails details = params.productDetailsParamsList.get(0).productDetails;
        Purchase purchase = null;
        synchronized (BillingClient.class) {
            if (completeNextFlow) {
                completeNextFlow = false;
                try {
                    JSONObject json = new JSONObject()
                            .put("orderId", "GPA.standin-" + UUID.randomUUID())
                            .put("packageName", context.getPackageName())
                            .put("productId", details.getProductId())
                            .put("productType", details.getProductType())
                            .put("purchaseTime", System.currentTimeMillis())
                            .put("purchaseState", Purchase.PurchaseState.PURCHASED)
                            .put("purchaseToken", UUID.randomUUID().toString())
                            .put("autoRenewing", ProductType.SUBS.equals(details.getProductType()));
                    purchase = new Purchase(json.toString(), "");
                    owned.add(purchase);
                } catch (Exception e) {
                    return result(BillingResponseCode.ERROR);
                }
            }
        }
        if (purchase == null) {
            listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
        } else {
            List<Purchase> bought = new ArrayList<>();
            bought.add(purchase);
            listener.onPurchasesUpdated(result(BillingResponseCode.OK), bought);
        }
        return result(BillingResponseCode.OK);
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        boolean removed;
        synchronized (BillingClient.class) {
            removed = false;
            for (int i = owned.size() - 1; i >= 0; i--) {
                // Only one-time products are consumed; subscriptions stay owned.
                if (owned.get(i).getPurchaseToken().equals(params.purchaseToken) && ProductType.INAPP.equals(owned.get(i).productType)) {
                    owned.remove(i);
                    removed = true;
                }
            }
        }
        responseListener.onConsumeResponse(result(removed ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED), params.purchaseToken);
    }
}
