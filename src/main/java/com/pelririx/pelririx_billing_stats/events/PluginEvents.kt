/*
 * Lists the method names the billing-stats code recognises, and each constant keeps its exact name
 * string in method. The from lookup turns an incoming name back into its constant.
 */
package com.pelririx.pelririx_billing_stats.events

enum class PluginEvents(val method: String) {
    INITIALIZE("initialize"),
    SET_APP_ID("setAppID"),
    SET_ACCOUNT_ID("setAccountID"),
    DISPATCH_EVENT("dispatchEvent"),
    DISPATCH_AD_VIEWED("dispatchAdViewedEvent"),
    DISPATCH_AD_CLICKED("dispatchAdClickedEvent"),
    DISPATCH_AD_IMPRESSION_APPLOVIN_EVENT("dispatchAdImpressionAppLovinEvent"),
    DISPATCH_AD_IMPRESSION_GOOGLE_EVENT("dispatchAdImpressionGoogleAdEvent"),
    DISPATCH_AD_IMPRESSION_CUSTOM_EVENT("dispatchAdImpressionCustomAdEvent"),
    DISPATCH_CUSTOM_REVENUE("dispatchCustomRevenueEvent"),
    DISPATCH_AD_IMPRESSION_VALUE("dispatchAdImpressionEventByValue"),
    DISPATCH_ATTRIBUTION_DATA("dispatchAttributionData"),
    REPORT_PURCHASE("reportPurchase"),
    GET_PLATFORM_VERSION("getPlatformVersion");

    companion object {
        /**
         * Scans the constants in declaration order and compares names exactly, so case matters. A
         * null or unknown name returns null instead of throwing, so callers must handle null.
         */
        fun from(value: String?): PluginEvents? {
            return PluginEvents.values().firstOrNull { it.method == value }
        }
    }
}
