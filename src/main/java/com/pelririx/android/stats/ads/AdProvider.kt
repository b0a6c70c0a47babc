/*
 * AdProvider pairs a platform name with an optional SDK version. AdPlatformMapper keys the known
 * platforms by lower-cased name, so any casing of a known name finds its provider.
 */
package com.pelririx.android.stats.ads

import adprovider.AdMobProvider
import adprovider.AppLovinAdProvider
import adprovider.GamAdProvider
import adprovider.UnknownAdProvider
import stats.ValueMapper

/**
 * An ad platform, by the name sent with its impressions.
 */
open class AdProvider(val name: String, val sdkVersion: String?)

/**
 * Finds a platform by its name, in any case; UnknownAdProvider when none matches.
 */
object AdPlatformMapper : ValueMapper(
    linkedMapOf<Any, Any>(
        AdMobProvider.INSTANCE.name.lowercase() to AdMobProvider.INSTANCE,
        AppLovinAdProvider.INSTANCE.name.lowercase() to AppLovinAdProvider.INSTANCE,
        GamAdProvider.INSTANCE.name.lowercase() to GamAdProvider.INSTANCE
    )
) {
    /**
     * as? turns a miss, or a value that is not an AdProvider, into UnknownAdProvider.
     */
    fun providerOf(adPlatform: String): AdProvider =
        fromString(adPlatform.lowercase()) as? AdProvider ?: UnknownAdProvider.INSTANCE
}
