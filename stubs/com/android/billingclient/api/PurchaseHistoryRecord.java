// Stands in for Play Billing's API: the Play Store's billing service is absent here, so
// clients answer from BillingStore, which holds nothing until a test adds to it.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/** A past purchase read from its original JSON ("productId", "purchaseToken", ...). */
public class PurchaseHistoryRecord {
    private final String originalJson;

    /**
     * The signature is dropped, while the library keeps it for getSignature().
     */
    public PurchaseHistoryRecord(String originalJson, String signature) throws JSONException {
        new JSONObject(originalJson); // rejects text that is not a JSON object
        this.originalJson = originalJson;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    @Override
    public String toString() {
        return "PurchaseHistoryRecord. Json: " + originalJson;
    }
}
