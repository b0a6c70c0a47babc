/*
 * Handles the outcome of the stats upload. A 2xx reply has its JSON stored through
 * ConfigManager.saveResponse, and only when that returns true is the sent payload persisted to the
 * database on the IO dispatcher. Any other status is reported as a Firebase failure event with the
 * code and message. Both callbacks clear ConfigManager.isSending so that a later send can start.
 */
package app.stats.request

import android.content.Context
import android.os.Bundle
import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.events.FirebaseStatBroadcast
import com.pelririx.android.stats.logging.loge
import com.pelririx.android.stats.logging.logd
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import adloader.AdProviderCallback
import adloader.ConfigManager
import adloader.HttpResponse
import adloader.HttpUtils
import adloader.StatsPayload

internal class StatsResponseHandler(
    private val context: Context,
    private val payload: StatsPayload
) : AdProviderCallback {

    override fun onSuccess(response: HttpResponse?) {
        if (response != null) {
            val body = HttpUtils.bytesToString(response.data)
            // JSONObject throws on empty or malformed text, so such a body becomes an empty object.
            val resJson = if (body.isEmpty()) JSONObject() else try { JSONObject(body) } catch (e: JSONException) { JSONObject() }
            logd { "Http : res=$resJson" }
            // Accepts 200 through 299.
            if (response.status in 200..299) {
                if (ConfigManager.saveResponse(context, resJson)) {
                    // The launch is not awaited, so the sending flag is cleared before persistence
                    // finishes.
                    CoroutineScope(Dispatchers.IO).launch {
                        payload.persistToDb(context)
                    }
                } else {
                    logd {
                        "Server JSON response not successful"
                    }
                }
            } else {
                // A 503 reply, for example, produces an event with code 503 and the response
                // message.
                PelririxStats.sendFirebaseEvent(
                    FirebaseStatBroadcast.EVENT_HTTP_FAILURE, Bundle().apply {
                        putInt("code", response.status)
                        putString("message", response.message)
                    }
                )
            }
        }
        // Runs on every path, including a null response, which skips parsing and reporting.
        ConfigManager.isSending = false
    }

    override fun onError(exception: IOException?) {
        exception?.let {
            loge(it) {
                it.message ?: "generateStatsRequest onFailure: exception"
            }
        }
        ConfigManager.isSending = false
    }
}
