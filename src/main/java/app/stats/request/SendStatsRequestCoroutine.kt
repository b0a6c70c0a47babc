package app.stats.request

import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.StatsUtils

/**
 * Sends a stats request with the application context held by PelririxStats.
 */
class SendStatsRequestCoroutine {
    suspend operator fun invoke() {
        StatsUtils.sendStatsRequest(PelririxStats.appContext)
    }
}
