/*
 * Starts an upload only in the INITIALISED state. In any other state the call does nothing and the
 * events stay stored.
 */
package app.stats.request

import android.content.Context
import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.StatsUtils

/**
 * Uploads newly stored events once the SDK is initialised; before that InitCoroutine sends them.
 */
class RefreshEventsCoroutine(private val context: Context) {
    suspend operator fun invoke() {
        if (PelririxStats.sdkState == SdkState.INITIALISED) {
            StatsUtils.sendStatsRequest(context)
        }
    }
}
