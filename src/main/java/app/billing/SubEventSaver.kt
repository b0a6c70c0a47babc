/*
 * Pairs a context with one SubEvent and saves it via StatsUtils.insertSubEvent when suspended.
 */
package app.billing

import android.content.Context
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.events.SubEvent

class SubEventSaver(
    private val context: Context,
    private val subEvent: SubEvent
) {
    suspend fun save() {
        StatsUtils.insertSubEvent(context, subEvent)
    }
}
