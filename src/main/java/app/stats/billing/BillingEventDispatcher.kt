/*
 * Reports a completed billing action to PelririxStats as one event built from Play Billing product
 * details. A purchase uses the one-time offer's price, and a subscription uses the cheapest
 * pricing phase of its first offer. Product id, order id, country and action pass through
 * unchanged, and any other action kind sends nothing.
 */
package app.stats.billing

import com.android.billingclient.api.ProductDetails
import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.billing.AndroidBillingClientProvider
import com.pelririx.android.stats.billing.BillingAction

internal class BillingEventDispatcher(
    private val productDetails: ProductDetails?,
    private val orderId: String,
    private val country: String,
    private val action: BillingAction
) {

    fun dispatchBillingEvent() {
        // Because require is inline, the return in its lambda leaves the method, so null details
        // send nothing rather than throwing.
        require(productDetails != null) { return }
        if (action is BillingAction.Purchase) {
            val details = productDetails.oneTimePurchaseOfferDetails
            PelririxStats.dispatchBillingEvent(
                AndroidBillingClientProvider(
                    productDetails.productId,
                    orderId,
                    details?.priceAmountMicros ?: 0L,
                    details?.priceCurrencyCode ?: "",
                    country,
                    action
                )
            )
        } else if (action is BillingAction.Subscription) {
            // For example, phases priced at 0 and 4990000 micros yield the 0-micro phase.
            val pricingPhases = productDetails.subscriptionOfferDetails?.first()?.pricingPhases
            // lowest-priced phase of the first offer
            val lowestPricingPhase = pricingPhases?.pricingPhaseList?.minBy { it.priceAmountMicros }
            if (lowestPricingPhase != null) {
                PelririxStats.dispatchBillingEvent(
                    AndroidBillingClientProvider(
                        productDetails.productId,
                        orderId,
                        lowestPricingPhase.priceAmountMicros,
                        lowestPricingPhase.priceCurrencyCode,
                        country,
                        action
                    )
                )
            }
        }
    }
}
