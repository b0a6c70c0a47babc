/*
 * Base for the Robolectric app tests. Before each test it resets the SDK's process-wide state,
 * restarts StatsServer and brings up the app. After each test it waits until no config request or
 * upload is under way, so one test's background work never lands in the next. Subclasses drive the
 * plug-in through call, which sends a method over the channel as Dart does. They wait on results
 * with waitFor, which drains the main looper and polls a condition for up to 15 seconds.
 * dartEvents and stored read back what reached Dart and what sits in the local event store.
 */
package app

import android.content.Context
import android.os.Looper
import adloader.ConfigManager
import androidx.startup.InitializationProvider
import app.billing.PurchaseTracker
import app.stats.request.SdkState
import com.android.billingclient.api.BillingStore
import com.pelririx.android.billing.PelririxBillingStats
import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.events.Event
import com.pelririx.android.stats.events.InternalEventKey
import com.zaltatia.ai.wallpapers.art.background.anime_wallpaper.aiphoto.MainActivity
import io.flutter.embedding.engine.dart.DartExecutor
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import referrer.InstallReferrerFetcher
import statsserver.StatsServer

/**
 * Starts the app for each test as AppStart does (stats server stand-in, start-up provider,
 * MainActivity with its engine stand-in), after clearing the SDK's process-wide state.
 */
abstract class AppTest {
    protected lateinit var activity: ActivityController<MainActivity>
    protected lateinit var context: Context
    protected lateinit var dart: DartExecutor

    @Before
    fun startApp() {
        // These objects keep their state across tests run in one process, so each flag and
        // reference is put back to its start value before the app starts again.
        PelririxStats.sdkState = SdkState.NOT_INITIALISED
        // initialised is private, so it is reached through reflection. The null receiver works
        // only because it is a static field.
        PelririxBillingStats::class.java.getDeclaredField("initialised").apply { isAccessible = true }
            .setBoolean(null, false)
        ConfigManager.isSending = false
        ConfigManager.isRequesting = false
        PurchaseTracker.billingClient = null
        ProcessNameUtils.localPrefs = null
        InstallReferrerFetcher.retryCount = 0
        BillingStore.reset()
        StatsServer.start()
        // reset follows start, so whatever an earlier test left on the server is cleared before
        // this app talks to it.
        StatsServer.reset()
        Robolectric.setupContentProvider(InitializationProvider::class.java, AppStart.AUTHORITY)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        context = activity.get().applicationContext
        // appContext is pointed at the new activity's application context, replacing the one left
        // by the previous test's activity.
        PelririxStats.appContext = context
        dart = activity.get().flutterEngine.dartExecutor
    }

    @After
    fun stopUploads() {
        // Waiting on both flags keeps a request started by this test from running into the next
        // test's reset of those same flags.
        waitFor("no request under way") { !ConfigManager.isSending && !ConfigManager.isRequesting }
    }

    /**
     * The reply is returned as it is, so tests can read its kind, value, errorCode or
     * errorMessage.
     */
    protected fun call(method: String, arguments: Map<String, Any?>? = null): DartExecutor.Reply =
        dart.invokeMethod(AppStart.CHANNEL, method, arguments)

    /** initialize as Dart calls it, then waits until the first config request and upload end. */
    protected fun initialize(hasBilling: Boolean = false) {
        call("initialize", mapOf("hasBilling" to hasBilling))
        // The call returns before its background work ends. The wait therefore covers the state
        // change and also the first config request and upload clearing their flags.
        waitFor("initialised") {
            PelririxStats.sdkState == SdkState.INITIALISED && !ConfigManager.isSending && !ConfigManager.isRequesting
        }
    }

    /** initialize with uploads refused, so what a job stores stays in the local store to be read. */
    protected fun initializeOffline(hasBilling: Boolean = false) {
        // The 503 status is set before initialize, so even the very first upload is refused and
        // nothing leaves the store.
        StatsServer.setUploadStatus(503)
        initialize(hasBilling)
    }

    /** The events streamed to Dart so far, by name, with their payloads. */
    protected fun dartEvents(name: String): List<Map<*, *>> =
        dart.getEvents("${AppStart.CHANNEL}/events").map { it as Map<*, *> }
            .filter { it["eventName"] == name }.map { it["payload"] as Map<*, *> }

    /**
     * Matches the stored event's name against the enum constant's name.
     */
    protected fun stored(key: InternalEventKey): List<Event> =
        StatsUtils.getEvents(context).filter { it.name == key.name }

    /** Runs the main thread's posts for millis while background work goes on. */
    protected fun idleFor(millis: Long) {
        val end = System.currentTimeMillis() + millis
        // The delay runs through waitFor, so the main looper keeps draining meanwhile. A delay of
        // 15 seconds or more would hit waitFor's cap and fail as a timeout.
        waitFor("$millis ms") { System.currentTimeMillis() > end }
    }

    protected fun waitFor(what: String, condition: () -> Boolean) {
        // The condition is checked after each drain and before the timeout check, so a condition
        // that becomes true on the last pass still passes.
        val end = System.currentTimeMillis() + 15_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            Thread.sleep(20)
        }
    }
}
