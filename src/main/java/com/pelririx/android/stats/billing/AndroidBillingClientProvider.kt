/*
 * Gives the params of the BILLING event stored by PelririxStats.dispatchBillingEvent. The price
 * stays a Long in micros, so 990000 means 0.99 of the currency.
 */
package com.pelririx.android.stats.billing

/**
 * A Play purchase or subscription as one billing event: its price in micros of its currency.
 */
class AndroidBillingClientProvider(
    val productId: String,
    val orderId: String,
    val priceAmountMicros: Long,
    val currency: String,
    val country: String,
    val action: BillingAction
) {
    fun asParams(): Map<String, Any?> = mapOf(
        "product_id" to productId,
        "order_id" to orderId,
        "price_micros" to priceAmountMicros,
        "currency" to currency,
        "country" to country,
        "action" to action.name
    )
}
