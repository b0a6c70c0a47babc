/*
 * Collects stored stat events and turns each into JSON. When there is at least one, they are sent
 * through SendStatsRequest on the main dispatcher.
 */
package app.stats.request

import android.content.Context
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.logging.logd
import adloader.ConfigManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal class GenerateStatsRequest(private val context: Context) {

    suspend fun generate() {
        val eventList = StatsUtils.getEvents(context)

        val payloads = mutableListOf<JSONObject>()

        eventList.forEach { stat ->
            payloads.add(stat.asJson())
        }

        if (payloads.isNotEmpty()) {
            withContext(Dispatchers.Main) {
                SendStatsRequest(context, payloads).send()
            }

        } else {
            // No request starts on this path, so nothing else would clear the sending flag, and it
            // is reset here.
            ConfigManager.isSending = false
            logd { "generateStatsRequest: Not sending stats as DB is empty" }
        }
    }
}
