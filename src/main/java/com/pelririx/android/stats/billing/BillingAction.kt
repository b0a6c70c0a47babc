/*
 * Whether a billing event is a purchase or a subscription; name is sent as action.
 */
package com.pelririx.android.stats.billing

sealed class BillingAction(val name: String) {
    object Purchase : BillingAction("purchase")
    object Subscription : BillingAction("subscription")
}
