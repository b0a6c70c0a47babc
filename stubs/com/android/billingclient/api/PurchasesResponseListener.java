// Stands in for Play Billing's API: the Play Store's billing service is absent here, so
// clients answer from BillingStore, which holds nothing until a test adds to it.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener {
    /** The list is never null; it is empty when the result is not OK. */
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
