/*
 * The base class holds one impression, and asParams gives the params of its AD_IMPRESSION event.
 * ApplovinImpressionProvider fixes the currency to "USD". GoogleAdImpressionProvider divides
 * micros, so 1_500_000 becomes 1.5, and maps precision codes to names. CustomImpressionProvider
 * passes its values through under UnknownAdProvider.
 */
package com.pelririx.android.stats.ads

import adprovider.AdMobProvider
import adprovider.AppLovinAdProvider
import adprovider.UnknownAdProvider

/**
 * One ad impression and the revenue it earned, in whole units of its currency.
 */
open class AdImpressionProvider(
    adProvider: AdProvider,
    val adSource: String?,
    val adFormat: AdFormat,
    val adUnitId: String?,
    val value: Double,
    val precision: String?,
    val currency: String?
) {
    /**
     * Only the provider's name is kept.
     */
    val adPlatform: String = adProvider.name

    fun asParams(): Map<String, Any?> = mapOf(
        "ad_platform" to adPlatform,
        "ad_source" to adSource,
        "ad_format" to adFormat.name,
        "ad_unit_id" to adUnitId,
        "value" to value,
        "precision" to precision,
        "currency" to currency
    )
}

/**
 * AppLovin reports revenue in US dollars.
 */
class ApplovinImpressionProvider(
    adRevenue: Double,
    adFormat: AdFormat,
    adUnitId: String,
    precision: String,
    networkName: String
) : AdImpressionProvider(AppLovinAdProvider.INSTANCE, networkName, adFormat, adUnitId, adRevenue, precision, "USD")

/**
 * Google reports the value in micros and the precision as AdValue's type number.
 */
class GoogleAdImpressionProvider(
    valueMicros: Long,
    currencyCode: String,
    adFormat: AdFormat,
    adUnitId: String,
    precisionType: Int,
    adSourceName: String
) : AdImpressionProvider(
    AdMobProvider.INSTANCE, adSourceName, adFormat, adUnitId, valueMicros / 1_000_000.0,
    when (precisionType) {
        /**
         * Codes other than 1 to 3, such as 0, become "UNKNOWN".
         */
        1 -> "ESTIMATED"
        2 -> "PUBLISHER_PROVIDED"
        3 -> "PRECISE"
        else -> "UNKNOWN"
    },
    currencyCode
)

/**
 * The precision string is stored exactly as given.
 */
class CustomImpressionProvider(
    value: Double,
    currencyCode: String,
    adFormat: AdFormat,
    adUnitId: String,
    precisionType: String,
    adSourceName: String
) : AdImpressionProvider(UnknownAdProvider.INSTANCE, adSourceName, adFormat, adUnitId, value, precisionType, currencyCode)
