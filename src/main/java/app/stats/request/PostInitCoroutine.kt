/*
 * Uploads the store through StatsUtils.sendStatsRequest. PelririxStats.appContext must already be
 * set, or reading it throws.
 */
package app.stats.request

import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.StatsUtils

/**
 * Runs after an event is stored once the SDK is initialised: uploads the store.
 */
class PostInitCoroutine {
    suspend operator fun invoke() {
        StatsUtils.sendStatsRequest(PelririxStats.appContext)
    }
}
