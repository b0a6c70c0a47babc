/*
 * For "A..3", originalOrderId is "A" and isRenewal is true. An id without ".." is its own
 * original.
 */
package com.pelririx.android.stats.events

/**
 * A subscription order as stored; a renewal's order id is the first order's id plus "..N".
 */
class SubEvent(val orderId: String) {
    val originalOrderId: String get() = orderId.substringBefore("..")
    val isRenewal: Boolean get() = orderId != originalOrderId
}
