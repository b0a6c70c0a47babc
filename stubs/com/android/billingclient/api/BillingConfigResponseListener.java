// Stands in for Play Billing's API: the Play Store's billing service is absent here, so
// clients answer from BillingStore, which holds nothing until a test adds to it.
package com.android.billingclient.api;

public interface BillingConfigResponseListener {
    /** The config is null when the result is not OK. */
    void onBillingConfigResponse(BillingResult billingResult, BillingConfig billingConfig);
}
