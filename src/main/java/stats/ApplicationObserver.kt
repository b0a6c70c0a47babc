/*
 * Watches the app lifecycle and, on each start, calls StatsUtils.addDausIfMissing with the
 * application context. That context is held weakly; if it has been cleared, nothing is sent and
 * only a debug line is logged. Any exception from the call is caught, logged and reported as a
 * Firebase event, so it never reaches the lifecycle dispatcher.
 */
package stats

import android.content.Context

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.events.FirebaseStatBroadcast
import com.pelririx.android.stats.logging.logd
import com.pelririx.android.stats.logging.loge

import java.lang.ref.WeakReference

class ApplicationObserver(context: Context) : DefaultLifecycleObserver {
    private val contextRef = WeakReference(context.applicationContext)

    override fun onStart(owner: LifecycleOwner) {
        super.onStart(owner)
        val context = contextRef.get()
        if (context != null) {
            try {
                StatsUtils.addDausIfMissing(context)
            } catch (e: Exception) {
                loge(e) { e.message ?: "ApplicationObserver onStart: exception" }
                PelririxStats.sendFirebaseEvent(FirebaseStatBroadcast.EVENT_DAU_CAUGHT)
            }
        } else {
            logd { "onStart: no context. Can't send DAU" }
        }
    }

    override fun onStop(owner: LifecycleOwner) {
        // Adds nothing beyond the default stop handling.
        super.onStop(owner)
    }
}
