/*
 * key is the sent name. StatsUtils.getRelevantAdImpressionEvents returns only AdImpression.
 */
package com.pelririx.android.stats.firebase

/**
 * Firebase event names the SDK sends for purchases, renewals and ad impressions.
 */
enum class FirebaseKey(val key: String) {
    IapCancelled("iap_cancelled"),
    SubCancelled("sub_cancelled"),
    SubRenewed("sub_renewed"),
    AdImpression("ad_impression")
}
