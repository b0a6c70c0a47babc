/*
 * The constant's name is stored as the event name, so renaming one changes what is stored and
 * uploaded.
 */
package com.pelririx.android.stats.events

/**
 * The kinds of event the SDK stores and uploads; Dart names them by these constants.
 */
enum class InternalEventKey {
    PURCHASE_CURRENT,
    PURCHASE_UPDATE,
    PURCHASE_HISTORY,
    BILLING,
    DAU,
    AD_VIEWED,
    AD_CLICKED,
    AD_IMPRESSION,
    CUSTOM_REVENUE,
    ATTRIBUTION_DATA
}
