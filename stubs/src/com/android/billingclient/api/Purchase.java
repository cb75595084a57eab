// Stand-in for Google Play Billing 7 (see BillingClient.java): a purchase read from its JSON.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    private final String originalJson;
    private final JSONObject json;
    final String productType;

    /**
     * Ignores the signature, which Play Billing keeps.
     */
    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        originalJson = jsonPurchaseInfo;
        json = new JSONObject(jsonPurchaseInfo);
        productType = json.optString("productType", BillingClient.ProductType.INAPP);
    }

    public List<String> getProducts() { return Collections.singletonList(json.optString("productId")); }

    public long getPurchaseTime() { return json.optLong("purchaseTime"); }

    public String getOriginalJson() { return originalJson; }

    public boolean isAutoRenewing() { return json.optBoolean("autoRenewing"); }

    public String getOrderId() { return json.has("orderId") ? json.optString("orderId") : null; }

    /**
     * Returns the raw field, or 0 when it is absent; Play Billing gives PENDING for a stored 4,
     * and PURCHASED otherwise.
     */
    public int getPurchaseState() { return json.optInt("purchaseState", PurchaseState.UNSPECIFIED_STATE); }

    public String getPurchaseToken() { return json.optString("token", json.optString("purchaseToken")); }
}
