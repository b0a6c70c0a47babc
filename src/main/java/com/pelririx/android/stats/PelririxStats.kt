/*
 * Builds events from a key and params and stores them on the shared IO scope, through
 * InsertEventCoroutine or StatsUtils.insertEvent. Uploads start only through SendStatsTask,
 * AdImpressionCoroutine or the init path. initialise moves sdkState from NOT_INITIALISED to
 * INITIALISING and launches InitCoroutine. Most members read appContext, which only initialise and
 * dispatchEvent set. Firebase events are fanned out to the registered listeners.
 */
package com.pelririx.android.stats

import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Bundle
import androidx.lifecycle.ProcessLifecycleOwner
import app.stats.request.AdImpressionCoroutine
import app.stats.request.InitCoroutine
import app.stats.request.InsertEventCoroutine
import app.stats.request.SdkState
import app.stats.request.SendStatsTask
import com.pelririx.android.stats.ads.AdFormat
import com.pelririx.android.stats.ads.AdImpressionProvider
import com.pelririx.android.stats.ads.AdPlatformMapper
import com.pelririx.android.stats.billing.AndroidBillingClientProvider
import com.pelririx.android.stats.events.Event
import com.pelririx.android.stats.events.InternalEventKey
import com.pelririx.android.stats.logging.StatsLogger
import com.pelririx.android.stats.logging.logd
import com.pelririx.android.stats.logging.loge
import adprovider.UnknownAdProvider
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONObject
import referrer.InstallReferrerFetcher
import stats.ApplicationObserver
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The stats SDK's entry point: stores each dispatched event, uploads the store once initialised,
 * and sends its Firebase events to the listeners.
 */
object PelririxStats {

    /**
     * Reading it before initialise or dispatchEvent has set it throws, and that includes the other
     * dispatch methods.
     */
    lateinit var appContext: Context

    /**
     * Written inside the lock in initialise and read without it from coroutine threads, such as
     * RefreshEventsCoroutine and StatsUtils.addDausIfMissing.
     */
    @Volatile
    var sdkState = SdkState.NOT_INITIALISED

    /**
     * Set by Dart with setAppID; sent with every upload.
     */
    @Volatile
    var apId: String? = null
        /**
         * Only setApId writes it. ConfigManager.createPayload reads it as the payload's appId.
         */
        private set

    /**
     * SupervisorJob keeps one failed launch from cancelling the others. The handler logs uncaught
     * exceptions, which includes failures rethrown by StatsUtils.sendStatsRequest.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO +
        CoroutineExceptionHandler { _, e -> loge(e) { e.message ?: "PelririxStats: exception" } })

    /**
     * Copy-on-write lets a listener be added while sendFirebaseEvent iterates on another thread.
     */
    private val firebaseListeners = CopyOnWriteArrayList<(String, Bundle) -> Unit>()

    enum class AttributionDataType {
        APPSFLYER,
        ADJUST
    }

    /**
     * Runs once: keeps the application context, fetches the install referrer, watches the app
     * coming to the foreground (DAU) and starts initialisation off the main thread.
     */
    fun initialise(context: Context) {
        synchronized(this) {
            // A second call returns here, whether initialisation is still running or finished.
            if (sdkState != SdkState.NOT_INITIALISED) return
            sdkState = SdkState.INITIALISING
        }
        appContext = context.applicationContext
        // Must come after appContext is set, because isDebug reads it.
        StatsLogger.isDebugEnabled = isDebug()
        InstallReferrerFetcher().fetchReferrer(appContext) { logd { "install referrer: $it" } }
        ProcessLifecycleOwner.get().lifecycle.addObserver(ApplicationObserver(appContext))
        scope.launch { InitCoroutine(appContext, StatsUtils.prefs(appContext))() }
    }

    /**
     * True when the app's debuggable flag is set, as in debug builds. This turns on logd output.
     */
    fun isDebug(): Boolean = appContext.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0

    fun listenToFirebaseEvents(listener: (String, Bundle) -> Unit) {
        firebaseListeners.add(listener)
    }

    fun sendFirebaseEvent(name: String, bundle: Bundle = Bundle()) {
        logd { "firebase event $name" }
        // Listeners run on the caller's thread in order of registration. If one throws, the rest
        // are skipped and the exception reaches the caller.
        firebaseListeners.forEach { it(name, bundle) }
    }

    fun onAdClicked() {
        logd { "event stored" }
    }

    fun dispatchEvent(
        context: Context,
        eventName: InternalEventKey,
        params: Map<String, Any?>?,
        shouldDispatchImmediately: Boolean = false
    ) {
        if (!::appContext.isInitialized) appContext = context.applicationContext
        val event = Event(eventName, params)
        scope.launch {
            // The insert finishes before the send within one coroutine, so an immediate upload
            // includes this event.
            InsertEventCoroutine(event)()
            if (shouldDispatchImmediately) SendStatsTask().send()
        }
    }

    /**
     * Never uploads. The event waits in the store for the next upload.
     */
    private fun store(eventName: InternalEventKey, params: Map<String, Any?>) {
        val event = Event(eventName, params)
        scope.launch { InsertEventCoroutine(event)() }
    }

    fun dispatchBillingEvent(provider: AndroidBillingClientProvider) =
        store(InternalEventKey.BILLING, provider.asParams())

    fun setAcId(context: Context, acId: String?) {
        // ConfigManager.createPayload reads this key back as accountId.
        StatsUtils.prefs(context).preferences.edit().putString("account_id", acId).apply()
    }

    fun setApId(apId: String?) {
        this.apId = apId
    }

    fun dispatchAdViewedEvent(adUnitId: String?) =
        store(InternalEventKey.AD_VIEWED, mapOf("ad_unit_id" to adUnitId))

    fun dispatchAdClickedEvent(adUnitId: String?) =
        store(InternalEventKey.AD_CLICKED, mapOf("ad_unit_id" to adUnitId))

    /**
     * Stores the impression, then uploads and sends its Firebase impression events.
     */
    fun dispatchAdImpressionEvent(provider: AdImpressionProvider) {
        val event = Event(InternalEventKey.AD_IMPRESSION, provider.asParams())
        scope.launch {
            StatsUtils.insertEvent(appContext, event)
            // Defaults to true until a saved config holds the key.
            val sendAdImpressions = StatsUtils.prefs(appContext).preferences.getBoolean("send_ad_impressions", true)
            AdImpressionCoroutine(sendAdImpressions, provider)()
        }
    }

    fun dispatchAdImpressionEvent(value: Double, currency: String) =
        dispatchAdImpressionEvent(value, currency, UnknownAdProvider.INSTANCE.name)

    /**
     * AdPlatformMapper matches the platform in any case. The format is "unknown", and source, unit
     * and precision stay null.
     */
    fun dispatchAdImpressionEvent(value: Double, currency: String, adPlatform: String) =
        dispatchAdImpressionEvent(
            AdImpressionProvider(
                AdPlatformMapper.providerOf(adPlatform), null, AdFormat.Custom("unknown"), null, value, null, currency
            )
        )

    fun dispatchCustomRevenueEvent(eventName: String?) =
        store(InternalEventKey.CUSTOM_REVENUE, mapOf("name" to eventName))

    fun dispatchCustomRevenueEvent(eventName: String?, value: Double, currency: String) =
        store(InternalEventKey.CUSTOM_REVENUE, mapOf("name" to eventName, "value" to value, "currency" to currency))

    fun dispatchAttributionData(context: Context, type: AttributionDataType, data: MutableMap<String, Any>) =
        dispatchEvent(context, InternalEventKey.ATTRIBUTION_DATA, mapOf("type" to type.name.lowercase(), "data" to data))

    /**
     * Stores a purchase Dart made, from its original JSON, as a purchase update.
     */
    fun reportPurchase(originalJson: String?) {
        if (originalJson == null) return
        try {
            // Malformed JSON throws here. It is logged and nothing is stored.
            store(InternalEventKey.PURCHASE_UPDATE, mapOf("purchase-update" to JSONObject(originalJson)))
        } catch (e: Exception) {
            loge(e) { e.message ?: "reportPurchase: exception" }
        }
    }
}
