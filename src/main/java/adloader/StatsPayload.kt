/*
 * Built by ConfigManager.createPayload. toString gives the JSON body, and once the server accepts
 * it, persistToDb deletes the carried events from the store.
 */
package adloader

import android.content.Context
import com.pelririx.android.stats.StatsUtils
import org.json.JSONArray
import org.json.JSONObject

/**
 * One upload: the client's ids and the stored events it carries. toString() is the JSON sent.
 */
class StatsPayload(
    private val clientId: String?,
    private val appId: String?,
    private val accountId: String?,
    private val installReferrer: String?,
    private val firstInitTime: Long,
    private val events: List<JSONObject>
) {
    /**
     * Records the accepted upload: its events leave the local store.
     */
    fun persistToDb(context: Context) {
        // Each event JSON must carry a numeric "id", as Event.asJson gives it. Otherwise getLong
        // throws.
        StatsUtils.deleteEvents(context, events.map { it.getLong("id") })
    }

    /**
     * A null value passed to put leaves the key out of the JSON instead of sending null.
     */
    override fun toString(): String = JSONObject()
        .put("client_id", clientId)
        .put("app_id", appId)
        .put("account_id", accountId)
        .put("install_referrer", installReferrer)
        .put("first_init_time", firstInitTime)
        .put("platform", "android")
        .put("events", JSONArray(events))
        .toString()
}
