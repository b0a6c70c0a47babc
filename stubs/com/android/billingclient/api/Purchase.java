// Stands in for Play Billing's API: the Play Store's billing service is absent here, so
// clients answer from BillingStore, which holds nothing until a test adds to it.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/** A purchase read from its original JSON ("orderId", "productId", "purchaseToken", ...). */
public class Purchase {
    private final String originalJson;
    private final JSONObject parsedJson;

    /**
     * The signature is ignored here, while the library keeps it for getSignature().
     */
    public Purchase(String originalJson, String signature) throws JSONException {
        this.originalJson = originalJson;
        this.parsedJson = new JSONObject(originalJson);
    }

    public String getOriginalJson() {
        return originalJson;
    }

    /** Null when the JSON has no (or an empty) "orderId". */
    public String getOrderId() {
        String orderId = parsedJson.optString("orderId");
        return orderId.isEmpty() ? null : orderId;
    }

    @Override
    public String toString() {
        return "Purchase. Json: " + originalJson;
    }
}
