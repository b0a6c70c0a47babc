// Stands in for Play Billing's API: the Play Store's billing service is absent here, so
// clients answer from BillingStore, which holds nothing until a test adds to it.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    /**
     * The library marks purchases as nullable, for example when the result is not OK. This stub
     * only ever passes a non-null list with OK.
     */
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
