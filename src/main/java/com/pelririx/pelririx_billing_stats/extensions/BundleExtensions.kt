/*
 * Copies every key of a Bundle and its value into a new map, keeping null values.
 */
package com.pelririx.pelririx_billing_stats.extensions

import android.os.Bundle

fun Bundle.toMap(): Map<String, Any?> {
    val map = mutableMapOf<String, Any?>()
    val keys = keySet()
    for (key in keys) {
        map[key] = this[key]
    }
    return map
}
