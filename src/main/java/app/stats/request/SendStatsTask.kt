/*
 * Starts a stats send by handing the application context held by PelririxStats to StatsUtils.
 */
package app.stats.request

import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.StatsUtils

class SendStatsTask {
    suspend fun send() {
        StatsUtils.sendStatsRequest(PelririxStats.appContext)
    }
}
