/*
 * Inserts a batch of events, then always runs RefreshEventsCoroutine on the main dispatcher,
 * whatever the SDK state.
 */
package app.stats.request

import android.content.Context
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.events.Event
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class InsertEventsCoroutine(
    private val context: Context,
    private val events: List<Event>
) {
    suspend operator fun invoke() {
        StatsUtils.insertEvents(context, events)

        withContext(Dispatchers.Main) {
            RefreshEventsCoroutine(context)()
        }
    }
}
