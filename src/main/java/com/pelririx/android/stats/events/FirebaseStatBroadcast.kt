/*
 * Listeners match these strings, so changing one changes what they receive. StatsUtils sends the
 * two config events with the HTTP status and message, or with the exception's message.
 */
package com.pelririx.android.stats.events

/**
 * Names of the SDK's own Firebase events, sent to the listeners of PelririxStats.
 */
object FirebaseStatBroadcast {
    const val EVENT_FIRST_CONFIG_RECEIVED = "pelririx_first_config_received"
    const val EVENT_CONFIG_BAD_RESPONSE = "pelririx_config_bad_response"
    const val EVENT_CONFIG_FAILURE = "pelririx_config_failure"
    const val EVENT_HTTP_FAILURE = "pelririx_http_failure"
    const val EVENT_DAU_CAUGHT = "pelririx_dau_caught"
    const val EVENT_REFERRAL_DEAD_OBJECT_CAUGHT = "pelririx_referral_dead_object_caught"
    const val EVENT_REFERRAL_FEATURE_NOT_SUPPORTED = "pelririx_referral_feature_not_supported"
    const val EVENT_REFERRAL_SERVICE_UNAVAILABLE = "pelririx_referral_service_unavailable"
    const val EVENT_REFERRAL_DISCONNECTED = "pelririx_referral_disconnected"
}
