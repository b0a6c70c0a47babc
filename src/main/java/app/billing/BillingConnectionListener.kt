/*
 * Listens for billing connection events, allowing at most one reconnect attempt per chain. On a
 * successful setup it fetches the billing config and then refreshes purchases if due.
 */
package app.billing

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult

class BillingConnectionListener(private val retryOnDisconnect: Boolean) :
    BillingClientStateListener {

    override fun onBillingServiceDisconnected() {
        if (retryOnDisconnect) {
            // The replacement listener is built with false, so a second drop or failure does not
            // retry again.
            PurchaseTracker.billingClient?.startConnection(BillingConnectionListener(false))
        }
    }

    override fun onBillingSetupFinished(billingResult: BillingResult) {
        val responseCode = billingResult.responseCode
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            PurchaseTracker.fetchBillingConfig(PurchaseTracker.billingClient)
            PurchaseTracker.refreshPurchasesIfDue()
        } else if (retryOnDisconnect) {
            PurchaseTracker.billingClient?.startConnection(BillingConnectionListener(false))
        }
    }
}
