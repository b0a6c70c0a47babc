/*
 * Wraps the given event payloads in a ConfigManager payload and sends it as a JSON text body with
 * a version header. StatsResponseHandler handles the reply and receives the same payload object.
 */
package app.stats.request

import android.content.Context
import com.pelririx.android.stats.logging.loge
import org.json.JSONObject
import adloader.ConfigManager
import adloader.HttpRequest

internal class SendStatsRequest(
    private val context: Context,
    private val payloads: List<JSONObject>
) {

    suspend fun send() {
        try {
            val sdkVersion = "stats-apk-1.2.1.217-SNAPSHOT".replace("-SNAPSHOT", "")
            val payload = ConfigManager.createPayload(context = context, eventDataList = payloads)

            val httpReq = HttpRequest().apply {
                url = "https://stats.service.example/stats"
                headers["Content-Encoding"] = "gzip"
                headers["Pelririx-Stats-Version"] = sdkVersion
                setTextBody(payload.toString())
                headers["Content-Type"] = "application/json"
            }

            httpReq.send(
                StatsResponseHandler(
                    context = context,
                    payload = payload
                )
            )
        } catch (e: Exception) {
            // A throw here means no callback will run, so the sending flag must be cleared on this
            // path.
            ConfigManager.isSending = false
            loge(e) {
                e.message ?: "generateStatsRequest: exception"
            }
        }
    }
}
