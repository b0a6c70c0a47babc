/*
 * Runs the whole app once under Robolectric and prints what the stats pipeline ended with; it
 * asserts nothing. start brings up StatsServer, then the start-up provider, then MainActivity, and
 * replays the recorded Dart calls on the plug-in channel. The main looper is drained between calls
 * so the work each call posts runs. idle mixes real sleeps with looper drains because uploads and
 * the config request run on other threads and post their callbacks to the main thread.
 */
package app

import android.os.Looper
import androidx.startup.InitializationProvider
import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.StatsUtils
import com.zaltatia.ai.wallpapers.art.background.anime_wallpaper.aiphoto.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import statsserver.StatsServer

/**
 * Starts the app as a device would: the stats server stand-in, the manifest's start-up provider,
 * then MainActivity, whose engine stand-in plays the Dart calls of the file named by -Dcalls.
 * Run it with `mvn -q test -Dtest=AppStart -Dcalls=<file>`; the plain test run skips it.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {

    @Test
    fun start() {
        StatsServer.start()
        // The provider is set up before the activity is built, the same order a device follows, so
        // start-up work has run before MainActivity is created.
        Robolectric.setupContentProvider(InitializationProvider::class.java, AUTHORITY)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dart = activity.flutterEngine.dartExecutor
        // With no -Dcalls property, the run falls back to examples/calls.json.
        val calls = System.getProperty("calls") ?: "examples/calls.json"
        println("playing $calls")
        dart.playCalls(CHANNEL, calls) { idle(200) }
        // A longer final idle gives the uploads and the config request time to end before the SDK
        // state and the server's log are read.
        idle(4000)
        val context = activity.applicationContext
        println("sdk state: ${PelririxStats.sdkState}, events left in the local store: ${StatsUtils.getEvents(context).size}")
        StatsServer.received().forEach { println("stats server received: $it") }
        StatsServer.stop()
    }

    /** Runs the main thread's posts for millis while the uploads and the config request go on. */
    private fun idle(millis: Long) {
        val end = System.currentTimeMillis() + millis
        do {
            // Each pass drains the main looper and then sleeps 20 ms, so callbacks that worker
            // threads post during the sleep run on the next pass.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        } while (System.currentTimeMillis() < end)
        // One last drain after the deadline runs anything posted during the final sleep.
        shadowOf(Looper.getMainLooper()).idle()
    }

    companion object {
        const val CHANNEL = "pelririx_billing_stats"
        const val AUTHORITY = "com.zaltatia.ai.wallpapers.art.background.anime_wallpaper.aiphoto.androidx-startup"
    }
}
