/*
 * Drives each plug-in method through the engine's DartExecutor as Dart would. The result is
 * checked on the channel reply, in the local event store and in the events streamed back to Dart.
 * Most tests use initializeOffline so dispatched events stay in the store, then wait for the
 * background store write before asserting. Error cases check the reply's errorCode or errorMessage
 * and that nothing was stored. The last test finds the wallpaper receiver through the package
 * manager, as the manifest declares it, and runs it.
 */
package app

import android.content.BroadcastReceiver
import android.content.Intent
import android.os.Build
import androidx.work.WorkInfo
import androidx.work.WorkManager
import app.billing.PurchaseTracker
import app.stats.request.SdkState
import com.jalderex.backgroundanimewallpaperaiphoto.service.WallpaperBroadcast
import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.events.FirebaseStatBroadcast
import com.pelririx.android.stats.events.InternalEventKey
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Each plug-in method as Dart calls it through the engine stand-in, and the plug-in's own errors.
 */
@RunWith(RobolectricTestRunner::class)
class PluginJobsTest : AppTest() {

    @Test
    fun startRegistersThePluginAndDestroyDetachesIt() {
        // Before destroy the plug-in answers with success. Afterwards the channel has no handler,
        // so the reply kind is notImplemented.
        assertEquals("success", call("getPlatformVersion").kind)
        activity.pause().stop().destroy()
        assertEquals("notImplemented", call("getPlatformVersion").kind)
    }

    @Test
    fun initializeWithoutBillingInitialisesStatsAndStreamsFirebaseEvents() {
        // With hasBilling false, PurchaseTracker is never given a billing client, as the last
        // assert checks.
        initialize(hasBilling = false)
        assertEquals(SdkState.INITIALISED, PelririxStats.sdkState)
        // Exactly one first-config event, from the config request that initialize waits for.
        assertEquals(1, dartEvents(FirebaseStatBroadcast.EVENT_FIRST_CONFIG_RECEIVED).size)
        assertEquals(null, PurchaseTracker.billingClient)
    }

    @Test
    fun initializeWithBillingAlsoSchedulesThePurchasePoll() {
        initialize(hasBilling = true)
        // A billing initialise enqueues the purchase poll as unique work under
        // quick_billing_polling.
        val work = WorkManager.getInstance(context).getWorkInfosForUniqueWork("quick_billing_polling").get()
        assertEquals(WorkInfo.State.ENQUEUED, work.single().state)
        // a second initialize keeps one Firebase listener: each event reaches Dart once
        call("initialize", mapOf("hasBilling" to true))
        // A probe sent after the second initialize counts how many listeners forward to Dart: two
        // listeners would give two copies.
        PelririxStats.sendFirebaseEvent("probe")
        waitFor("probe event") { dartEvents("probe").isNotEmpty() }
        assertEquals(1, dartEvents("probe").size)
    }

    @Test
    fun accountAndAppIdsGoIntoThePayload() {
        initializeOffline()
        call("setAccountID", mapOf("acId" to "account-7"))
        call("setAppID", mapOf("apId" to "app-9"))
        // createPayload builds the upload body, and the ids set through the channel show up in it
        // as account_id and app_id.
        val payload = adloader.ConfigManager.createPayload(context, emptyList()).toString()
        assertTrue(payload, payload.contains("\"account_id\":\"account-7\""))
        assertTrue(payload, payload.contains("\"app_id\":\"app-9\""))
    }

    @Test
    fun dispatchEventStoresTheEventAndRejectsUnknownNames() {
        initializeOffline()
        // optionalParams become the stored event's params, so screen is read back from the stored
        // event.
        val ok = call("dispatchEvent", mapOf("eventName" to "AD_CLICKED", "optionalParams" to mapOf("screen" to "home")))
        assertEquals("success", ok.kind)
        waitFor("stored event") { stored(InternalEventKey.AD_CLICKED).isNotEmpty() }
        assertEquals("home", stored(InternalEventKey.AD_CLICKED).single().params.getString("screen"))

        val unknown = call("dispatchEvent", mapOf("eventName" to "NOT_A_KEY"))
        // A name that is not an InternalEventKey gets the error code and a message that repeats
        // the name.
        assertEquals("INVALID_EVENT_NAME", unknown.errorCode)
        assertEquals("Unknown InternalEventKey: NOT_A_KEY", unknown.errorMessage)
    }

    @Test
    fun adViewedAndClickedStoreTheirAdUnit() {
        initializeOffline()
        call("dispatchAdViewedEvent", mapOf("adUnitId" to "banner-1"))
        call("dispatchAdClickedEvent", mapOf("adUnitId" to "banner-2"))
        waitFor("ad events") { stored(InternalEventKey.AD_VIEWED).isNotEmpty() && stored(InternalEventKey.AD_CLICKED).isNotEmpty() }
        assertEquals("banner-1", stored(InternalEventKey.AD_VIEWED).single().params.getString("ad_unit_id"))
        assertEquals("banner-2", stored(InternalEventKey.AD_CLICKED).single().params.getString("ad_unit_id"))
    }

    @Test
    fun adImpressionsStoreTheirPlatformAndValueAndReachDart() {
        initializeOffline()
        // Four kinds of impression are sent with Dart-style doubles and ints. precisionType is an
        // int for the Google call and a string for the custom one.
        call("dispatchAdImpressionAppLovinEvent", mapOf("adUnitId" to "i1", "adRevenue" to 0.5, "adFormat" to "INTER",
            "precision" to "exact", "networkName" to "AppLovin"))
        call("dispatchAdImpressionGoogleAdEvent", mapOf("adUnitId" to "g1", "valueMicros" to 0.0025, "adFormat" to "BANNER",
            "currencyCode" to "EUR", "precisionType" to 3, "adSourceName" to "AdMob"))
        call("dispatchAdImpressionCustomAdEvent", mapOf("adUnitId" to "c1", "value" to 0.25, "adFormat" to "NATIVE",
            "currencyCode" to "GBP", "precisionType" to "estimated", "adSourceName" to "house"))
        call("dispatchAdImpressionEventByValue", mapOf("value" to 0.75, "currency" to "USD", "adPlatform" to "GAM"))
        // With no adPlatform given, this impression is stored under the platform unknown.
        call("dispatchAdImpressionEventByValue", mapOf("value" to 0.125, "currency" to "USD"))
        waitFor("five impressions") { stored(InternalEventKey.AD_IMPRESSION).size == 5 && dartEvents("ad_impression").size == 5 }

        // Impressions by value have no ad unit, so they are keyed by ad_platform instead, which
        // gives gam and unknown.
        val byUnit = stored(InternalEventKey.AD_IMPRESSION).map { it.params }
            .associateBy { if (it.isNull("ad_unit_id")) it.getString("ad_platform") else it.getString("ad_unit_id") }
        // The i1 impression was passed no currency, yet it is stored with USD.
        assertEquals("appLovin", byUnit.getValue("i1").getString("ad_platform"))
        assertEquals("USD", byUnit.getValue("i1").getString("currency"))
        assertEquals("admob", byUnit.getValue("g1").getString("ad_platform"))
        // valueMicros is stored unchanged as value, 0.0025 in and 0.0025 out. The int precision 3
        // is stored as PRECISE.
        assertEquals(0.0025, byUnit.getValue("g1").getDouble("value"), 0.0)
        assertEquals("PRECISE", byUnit.getValue("g1").getString("precision"))
        assertEquals("unknown", byUnit.getValue("c1").getString("ad_platform"))
        assertEquals(0.75, byUnit.getValue("gam").getDouble("value"), 0.0)
        assertEquals(0.125, byUnit.getValue("unknown").getDouble("value"), 0.0)
        // The Dart-side ad_impression event carries the ad unit as ad_unit_name and the value as
        // av_revenue.
        val google = dartEvents("ad_impression").single { it["ad_unit_name"] == "g1" }
        assertEquals(0.0025, google["av_revenue"])
        assertEquals("EUR", google["currency"])
    }

    @Test
    fun adImpressionsWithMissingArgumentsAnswerErrorsAndStoreNothing() {
        initializeOffline()
        val appLovin = call("dispatchAdImpressionAppLovinEvent", mapOf("adRevenue" to 0.5))
        // Each call leaves out one required argument, and the message names it in the plug-in's
        // own wording.
        assertEquals("Missing adUnitId", appLovin.errorMessage)
        val google = call("dispatchAdImpressionGoogleAdEvent", mapOf("adUnitId" to "g1"))
        assertEquals("Missing valueMicros", google.errorMessage)
        val custom = call("dispatchAdImpressionCustomAdEvent", mapOf("adUnitId" to "c1", "value" to 0.1, "adFormat" to "NATIVE",
            "currencyCode" to "GBP", "adSourceName" to "house"))
        assertEquals("Missing precision Type", custom.errorMessage)
        val byValue = call("dispatchAdImpressionEventByValue", mapOf("value" to 0.1))
        // The by-value impression without currency answers the code MISSING_PARAMS rather than a
        // specific message.
        assertEquals("MISSING_PARAMS", byValue.errorCode)
        // This is checked with no wait, since every call above was rejected before storing
        // anything.
        assertTrue(stored(InternalEventKey.AD_IMPRESSION).isEmpty())
    }

    @Test
    fun customRevenueStoresValueAndCurrencyOnlyWhenBothAreGiven() {
        initializeOffline()
        call("dispatchCustomRevenueEvent", mapOf("eventName" to "tip", "value" to 1.5, "currency" to "USD"))
        // Without currency the value is dropped from the stored params too, but the event itself
        // is still stored.
        call("dispatchCustomRevenueEvent", mapOf("eventName" to "tip_no_currency", "value" to 2.0))
        waitFor("two revenue events") { stored(InternalEventKey.CUSTOM_REVENUE).size == 2 }
        val byName = stored(InternalEventKey.CUSTOM_REVENUE).associateBy { it.params.getString("name") }
        assertEquals(1.5, byName.getValue("tip").params.getDouble("value"), 0.0)
        assertEquals("USD", byName.getValue("tip").params.getString("currency"))
        assertTrue(!byName.getValue("tip_no_currency").params.has("value"))
    }

    @Test
    fun attributionDataIsStoredByTypeAndBadInputAnswersErrors() {
        initializeOffline()
        assertEquals("success", call("dispatchAttributionData", mapOf("type" to "adjust", "data" to mapOf("campaign" to "x"))).kind)
        waitFor("attribution") { stored(InternalEventKey.ATTRIBUTION_DATA).isNotEmpty() }
        val params = stored(InternalEventKey.ATTRIBUTION_DATA).single().params
        assertEquals("adjust", params.getString("type"))
        assertEquals("x", params.getJSONObject("data").getString("campaign"))

        // A type outside the known attribution types answers INVALID_ATTRIBUTION_TYPE. A known
        // type with no data answers MISSING_PARAMS.
        val invalid = call("dispatchAttributionData", mapOf("type" to "nobody", "data" to mapOf("a" to 1)))
        assertEquals("INVALID_ATTRIBUTION_TYPE", invalid.errorCode)
        assertEquals("MISSING_PARAMS", call("dispatchAttributionData", mapOf("type" to "adjust")).errorCode)
    }

    @Test
    fun reportPurchaseStoresThePurchaseAsAnUpdate() {
        initializeOffline()
        // The purchase's original JSON is stored under purchase-update with its orderId kept.
        call("reportPurchase", mapOf("originalJson" to """{"orderId":"GPA.1","productId":"p1"}"""))
        waitFor("purchase update") { stored(InternalEventKey.PURCHASE_UPDATE).isNotEmpty() }
        val purchase = stored(InternalEventKey.PURCHASE_UPDATE).single().params.getJSONObject("purchase-update")
        assertEquals("GPA.1", purchase.getString("orderId"))
    }

    @Test
    fun platformVersionAndUnknownMethods() {
        // The reply value joins Android with the release string of the SDK that Robolectric runs.
        assertEquals("Android ${Build.VERSION.RELEASE}", call("getPlatformVersion").value)
        // A method the plug-in does not handle answers notImplemented rather than an error.
        assertEquals("notImplemented", call("openGallery").kind)
    }

    @Test
    fun wallpaperBroadcastIsDeclaredAndReceives() {
        val intent = Intent(context, WallpaperBroadcast::class.java)
        // single() requires that exactly one receiver declared in the manifest matches the
        // explicit intent.
        val info = context.packageManager.queryBroadcastReceivers(intent, 0).single().activityInfo
        // The receiver is built by its class name through reflection, which needs a no-argument
        // constructor.
        val receiver = Class.forName(info.name).getDeclaredConstructor().newInstance() as BroadcastReceiver
        receiver.onReceive(context, intent)
        // A null intent throws NullPointerException, which is what the test expects.
        val missing = runCatching { receiver.onReceive(context, null) }.exceptionOrNull()
        assertNotNull(missing)
        assertTrue(missing.toString(), missing is NullPointerException)
    }
}
