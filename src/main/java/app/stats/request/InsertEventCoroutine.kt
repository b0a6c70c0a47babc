/*
 * Stores one event and calls the ad-click hook. Once the SDK is initialised, it also runs
 * PostInitCoroutine on the main dispatcher. Before initialisation, the event is only stored.
 */
package app.stats.request

import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.events.Event
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class InsertEventCoroutine(
    private val event: Event
) {
    suspend operator fun invoke() {
        StatsUtils.insertEvent(PelririxStats.appContext, event)
        PelririxStats.onAdClicked()

        if (PelririxStats.sdkState == SdkState.INITIALISED) {
            withContext(Dispatchers.Main) {
                PostInitCoroutine()()
            }
        }
    }
}
