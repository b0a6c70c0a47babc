/*
 * Sends a stats request if the SDK is already initialised, then, when ad impressions are enabled,
 * logs one Firebase event for each relevant key. Every event carries the same bundle of ad revenue
 * fields read from the provider. The two steps are independent, so impression events go out even
 * when the stats request was skipped.
 */
package app.stats.request

import android.os.Bundle
import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.ads.AdImpressionProvider
import com.pelririx.android.stats.firebase.FirebaseKey

class AdImpressionCoroutine(
    private val sendAdImpressions: Boolean,
    private val provider: AdImpressionProvider
) {
    suspend operator fun invoke() {
        // The state check keeps the stats request from running before InitCoroutine has marked the
        // SDK as initialised.
        if (PelririxStats.sdkState == SdkState.INITIALISED) {
            StatsUtils.sendStatsRequest(PelririxStats.appContext)
        }
        if (sendAdImpressions) {
            val relevantAdImpressionEvents: Iterable<FirebaseKey> =
                StatsUtils.getRelevantAdImpressionEvents()
            for (key in relevantAdImpressionEvents) {
                PelririxStats.sendFirebaseEvent(
                    key.key,
                    Bundle().apply {
                        putString("ad_platform", provider.adPlatform)
                        putString("ad_source", provider.adSource)
                        putString("ad_format", provider.adFormat.name)
                        putString("ad_unit_name", provider.adUnitId)
                        // The revenue figure goes under both "value" and "av_revenue", and the
                        // currency under both "av_currency" and "currency", so either key set can
                        // be read downstream.
                        putDouble("value", provider.value)
                        putString("precision", provider.precision)
                        putDouble("av_revenue", provider.value)
                        putString("av_currency", provider.currency)
                        putString("currency", provider.currency)
                        putString("pelririx_source", "stats_sdk")
                        putString("pelririx_version", "1.2.1.217-SNAPSHOT")
                    }
                )
            }
        }
    }
}
