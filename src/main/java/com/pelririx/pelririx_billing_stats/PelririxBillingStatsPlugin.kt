/*
 * Bridges a Flutter method channel to the PelririxStats and PelririxBillingStats libraries, and
 * streams Firebase events from those libraries back to Dart over a second event channel.
 * onAttachedToEngine wires both channels to one plugin instance. onMethodCall turns each method
 * name into a PluginEvents value and hands it to a handler, which reads named arguments, calls the
 * library and answers exactly once through the Result. Handlers share the application context, the
 * event sink set by the stream handler, and a flag that keeps the Firebase listener from being
 * registered twice. Firebase events reach Dart only after initialize has run and while Dart is
 * listening on the events channel; events that arrive otherwise are silently dropped.
 */
package com.pelririx.pelririx_billing_stats

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.pelririx.android.billing.PelririxBillingStats
import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.ads.AdFormat
import com.pelririx.android.stats.ads.ApplovinImpressionProvider
import com.pelririx.android.stats.ads.CustomImpressionProvider
import com.pelririx.android.stats.ads.GoogleAdImpressionProvider
import com.pelririx.android.stats.events.InternalEventKey
import com.pelririx.pelririx_billing_stats.events.PluginEvents
import com.pelririx.pelririx_billing_stats.extensions.toMap

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

import kotlin.math.roundToLong

/**
 * Bridges calls on the "pelririx_billing_stats" method channel to PelririxStats and
 * PelririxBillingStats. Firebase events are streamed back to Dart over the "/events" channel.
 */
class PelririxBillingStatsPlugin : FlutterPlugin, MethodCallHandler {
    /**
     * Used as the log tag and also as the error code for every missing-argument error in the ad
     * impression handlers.
     */
    private val TAG = "PelririxFlutterStats"
    private lateinit var methodChannel: MethodChannel
    private lateinit var eventChannel : EventChannel
    private lateinit var context: Context
    /**
     * Non-null only between onListen and onCancel, so a forwarded event is dropped through the
     * safe call when no Dart listener exists.
     */
    private var eventSink : EventChannel.EventSink? = null
    /**
     * Set once and never reset, so repeated initialize calls on the same instance register the
     * Firebase listener only the first time.
     */
    private var firebaseListenerRegistered = false

    /**
     * The application context is kept rather than an activity context, so it can be handed to the
     * libraries for the plugin's whole lifetime.
     */
    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.applicationContext
        methodChannel = MethodChannel(binding.binaryMessenger, "pelririx_billing_stats")
        methodChannel.setMethodCallHandler(this)
        eventChannel = EventChannel(binding.binaryMessenger, "pelririx_billing_stats/events")
        eventChannel.setStreamHandler(object: EventChannel.StreamHandler{
            override fun onListen(arguments: Any?, sink: EventChannel.EventSink?) {
                eventSink = sink
            }

            override fun onCancel(arguments: Any?) {
                eventSink = null
            }

        })
    }

    /**
     * Removing both handlers stops the engine from routing method calls or stream subscriptions to
     * this instance.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        methodChannel.setMethodCallHandler(null)
        eventChannel.setStreamHandler(null)
    }

    /**
     * Any PluginEvents value not listed here, including whatever from() yields for an unrecognised
     * name, is answered with notImplemented.
     */
    override fun onMethodCall(call: MethodCall, result: Result) {
        when (PluginEvents.from(call.method)) {
            PluginEvents.INITIALIZE -> handleInitialize(call,result)
            PluginEvents.SET_ACCOUNT_ID -> handleSetAccountID(call,result)
            PluginEvents.SET_APP_ID -> handleSetAppID(call,result)
            PluginEvents.DISPATCH_EVENT -> handleDispatchEvent(call,result)
            PluginEvents.DISPATCH_AD_VIEWED -> handleDispatchAdViewed(call,result)
            PluginEvents.DISPATCH_AD_IMPRESSION_APPLOVIN_EVENT -> handleDispatchAdImpressionAppLovinEvent(call,result)
            PluginEvents.DISPATCH_AD_IMPRESSION_GOOGLE_EVENT -> handleDispatchAdImpressionGoogleAdEvent(call,result)
            PluginEvents.DISPATCH_AD_IMPRESSION_CUSTOM_EVENT -> handleDispatchAdImpressionCustomAdEvent(call,result)
            PluginEvents.DISPATCH_AD_CLICKED -> handleDispatchAdClicked(call,result)
            PluginEvents.DISPATCH_CUSTOM_REVENUE -> handleDispatchCustomRevenue(call, result)
            PluginEvents.DISPATCH_AD_IMPRESSION_VALUE -> handleDispatchAdImpressionValue(call, result)
            PluginEvents.DISPATCH_ATTRIBUTION_DATA -> handleDispatchAttributionData(call,result)
            PluginEvents.REPORT_PURCHASE -> handleReportPurchase(call, result)
            PluginEvents.GET_PLATFORM_VERSION -> handleGetPlatformVersion(result)
            else -> result.notImplemented()
        }
    }

    private fun handleInitialize(call: MethodCall, result: Result) {
        // An absent hasBilling counts as true, so the billing-enabled initializer is the default
        // and the plain stats initializer runs only when Dart explicitly passes false.
        val hasBilling = call.argument<Boolean>("hasBilling") ?: true
        if (hasBilling) {
            PelririxBillingStats.initialise(context)
        } else {
            PelririxStats.initialise(context)
        }
        // The flag is set before registering, so a second initialize call never reaches
        // listenToFirebaseEvents.
        if (!firebaseListenerRegistered) {
            firebaseListenerRegistered = true
            PelririxStats.listenToFirebaseEvents { eventName, bundle ->
                // Entries with a null key or value are dropped before forwarding
                val payload = bundle.toMap()
                    .mapNotNull { (key, value) -> if (key != null && value != null) key to value else null }
                    .toMap()
                // Dart receives a map with exactly two keys: eventName and the filtered payload
                // map.
                val data = mapOf(
                    "eventName" to eventName,
                    "payload" to payload
                )
                // Channel messages must be sent on the platform thread, so the send is posted to
                // the main looper whatever thread the listener callback runs on.
                Handler(Looper.getMainLooper()).post {
                    eventSink?.success(data)
                }
            }
        }
        result.success(null)
    }

    private fun handleSetAccountID(call: MethodCall, result: Result) {
        // A missing acId is passed through as null; no validation happens here.
        val accountID = call.argument<String>("acId")
        PelririxStats.setAcId(context,accountID)
        result.success(null)
    }

    private fun handleSetAppID(call: MethodCall, result: Result) {
        val appId = call.argument<String>("apId")
        PelririxStats.setApId(appId)
        result.success(null)
    }


    private fun handleDispatchEvent(call: MethodCall, result: Result) {
        val eventNameStr = call.argument<String>("eventName")
        val optionalParams = call.argument<Map<String, Any>>("optionalParams")
        // Events are not sent immediately unless Dart passes true.
        val shouldDispatchImmediately = call.argument<Boolean>("shouldDispatchImmediately") ?: false
        try {
            // A null name becomes an empty string so valueOf throws IllegalArgumentException,
            // giving a missing name the same INVALID_EVENT_NAME error as an unknown one. An
            // IllegalArgumentException thrown by dispatchEvent itself is reported the same way.
            val eventName = InternalEventKey.valueOf(eventNameStr ?: "")
            PelririxStats.dispatchEvent(context = context, eventName = eventName, params = optionalParams, shouldDispatchImmediately = shouldDispatchImmediately)

            result.success(null)
        } catch (e: IllegalArgumentException) {
            Log.d(TAG, "event_disatch failed, Unknown InternalEventKey ")
            result.error("INVALID_EVENT_NAME", "Unknown InternalEventKey: ${eventNameStr}", null)
        }
    }

    private fun handleDispatchAdViewed(call: MethodCall, result: Result) {
        val adUnitId = call.argument<String>("adUnitId")
        PelririxStats.dispatchAdViewedEvent(adUnitId)
        result.success(null)
    }
    private fun handleDispatchAdImpressionAppLovinEvent(call: MethodCall, result: Result) {
        // Each required argument uses an elvis return, so the first missing one ends the call with
        // an error and nothing is dispatched.
        val adUnitId = call.argument<String>("adUnitId") ?: return result.error(TAG, "Missing adUnitId", null)
        val adRevenue = call.argument<Double>("adRevenue") ?: return result.error(TAG, "Missing adRevenue", null)
        val adFormat = call.argument<String>("adFormat") ?: return result.error(TAG, "Missing adFormat", null)
        val precision = call.argument<String>("precision") ?: return result.error(TAG, "Missing precision", null)
        val networkName = call.argument<String>("networkName") ?: return result.error(TAG, "Missing networkName", null)
        // The format string is not matched against known formats; it is always wrapped as
        // AdFormat.Custom.
        val applovinProvider = ApplovinImpressionProvider(
            adRevenue = adRevenue,
            adFormat = AdFormat.Custom(adFormat),
            adUnitId = adUnitId,
            precision = precision,
            networkName = networkName
        )
        PelririxStats.dispatchAdImpressionEvent(applovinProvider)
        result.success(null)
    }

    private fun handleDispatchAdImpressionGoogleAdEvent(call: MethodCall, result: Result) {
        val adUnitId = call.argument<String>("adUnitId") ?: return result.error(TAG, "Missing adUnitId", null)
        // Dart sends revenue in currency units, and it is scaled to whole micros. For example,
        // 0.0015 becomes 1500, and 0.0000025 becomes 2.5, which roundToLong rounds to 3.
        val valueMicros = call.argument<Double>("valueMicros")?.let { (it * 1_000_000).roundToLong() }
            ?: return result.error(TAG, "Missing valueMicros", null)
        val adFormat = call.argument<String>("adFormat") ?: return result.error(TAG, "Missing adFormat", null)
        val currencyCode = call.argument<String>("currencyCode") ?: return result.error(TAG, "Missing adFormat", null)
        // Here precisionType is read as an Int, whereas the custom impression handler reads it as
        // a String.
        val precisionType = call.argument<Int>("precisionType") ?: return result.error(TAG, "Missing precision Type", null)
        val adSourceName = call.argument<String>("adSourceName") ?: return result.error(TAG, "Missing networkName", null)
        val googleAdvProvider = GoogleAdImpressionProvider(
            valueMicros = valueMicros ,
            currencyCode = currencyCode,
            adFormat = AdFormat.Custom(adFormat),
            adUnitId = adUnitId,
            precisionType = precisionType,
            adSourceName = adSourceName
        )
        PelririxStats.dispatchAdImpressionEvent(googleAdvProvider)
        Log.d(TAG, "ad_impression google successful")
        result.success(null)
    }

    private fun handleDispatchAdImpressionCustomAdEvent(call: MethodCall, result: Result) {

        val adUnitId = call.argument<String>("adUnitId") ?: return result.error(TAG, "Missing adUnitId", null)
        // Unlike the Google handler, the value is passed in the units Dart sent, with no micros
        // conversion.
        val value = call.argument<Double>("value")
            ?: return result.error(TAG, "Missing adRevenue", null)
        val adFormat = call.argument<String>("adFormat") ?: return result.error(TAG, "Missing adFormat", null)
        val currencyCode = call.argument<String>("currencyCode") ?: return result.error(TAG, "Missing adFormat", null)
        val precisionType = call.argument<String>("precisionType") ?: return result.error(TAG, "Missing precision Type", null)
        val adSourceName = call.argument<String>("adSourceName") ?: return result.error(TAG, "Missing networkName", null)

        val genericProvider = CustomImpressionProvider(
            value = value,
            currencyCode = currencyCode,
            adFormat = AdFormat.Custom(adFormat),
            adUnitId = adUnitId,
            precisionType = precisionType,
            adSourceName = adSourceName
        )
        PelririxStats.dispatchAdImpressionEvent(genericProvider)
        result.success(null)
    }

    private fun handleDispatchAdClicked(call: MethodCall, result: Result) {
        val adUnitId = call.argument<String>("adUnitId")
        PelririxStats.dispatchAdClickedEvent(adUnitId)
        result.success(null)
    }

    private fun handleDispatchCustomRevenue(call: MethodCall, result: Result) {
        val eventName = call.argument<String>("eventName")
        val value = call.argument<Double>("value")
        val currency = call.argument<String>("currency")
        // The value-carrying overload is used only when both value and currency are present; if
        // either is missing, only the event name is sent and the other argument is discarded.
        // eventName itself may be null.
        when {
            value != null && currency != null -> {
                PelririxStats.dispatchCustomRevenueEvent(eventName, value, currency)
            }
            else -> {
                PelririxStats.dispatchCustomRevenueEvent(eventName)
            }
        }
        result.success(null)
    }

    private fun handleDispatchAdImpressionValue(call: MethodCall, result: Result) {
        val value = call.argument<Double>("value")
        val currency = call.argument<String>("currency")
        val adPlatform = call.argument<String>("adPlatform")
        // value and currency are both required; adPlatform is optional and only selects which
        // overload runs.
        if (value != null && currency != null) {
            try {
                if (adPlatform != null) {
                    PelririxStats.dispatchAdImpressionEvent(value, currency, adPlatform)
                } else {
                    PelririxStats.dispatchAdImpressionEvent(value, currency)
                }
                result.success(null)
            } catch (e: Exception) {
                result.error("DISPATCH_FAILED", e.localizedMessage, null)
            }
        } else {
            result.error("MISSING_PARAMS", "value and currency are required", null)
        }
    }

    private fun handleDispatchAttributionData(call: MethodCall, result: Result) {
        val typeStr = call.argument<String>("type")
        val dataMap = call.argument<Map<String, Any>>("data")

        if (typeStr != null && dataMap != null) {
            try {
                // The type is upper-cased before lookup, so a lowercase name from Dart matches an
                // upper-case enum constant. Because IllegalArgumentException is caught first, an
                // unknown type becomes INVALID_ATTRIBUTION_TYPE, while other failures become
                // DISPATCH_FAILED.
                val type = PelririxStats.AttributionDataType.valueOf(typeStr.uppercase())
                // The library receives a mutable copy of the channel map rather than the map
                // decoded from the call.
                PelririxStats.dispatchAttributionData(context, type, dataMap.toMutableMap())
                result.success(null)
            } catch (e: IllegalArgumentException) {
                result.error("INVALID_ATTRIBUTION_TYPE", "Invalid AttributionDataType: $typeStr", null)
            } catch (e: Exception) {
                result.error("DISPATCH_FAILED", e.localizedMessage, null)
            }
        } else {
            result.error("MISSING_PARAMS", "Missing type or data map", null)
        }
    }

    private fun handleReportPurchase(call: MethodCall, result: Result) {
        // The purchase JSON string is forwarded as received, and may be null if Dart omitted it.
        val originalJson = call.argument<String>("originalJson")
        PelririxStats.reportPurchase(originalJson)
        result.success(null)
    }
    private fun handleGetPlatformVersion(result: Result) {
        // Returns the OS release string with an "Android " prefix, for example "Android 14".
        result.success("Android ${Build.VERSION.RELEASE}")
    }
}
