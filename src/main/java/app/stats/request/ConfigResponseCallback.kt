/*
 * Handles the HTTP result of a config request. A successful call parses the body, saves it on a
 * 2xx status, or reports a bad-response event otherwise. A failed call logs and reports the
 * exception. Both paths end the request through ConfigManager. Success, even with a null response,
 * also clears the requesting flag and fires a one-time first-config event.
 */
package app.stats.request

import android.content.Context
import android.util.Log
import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.events.FirebaseStatBroadcast
import com.pelririx.android.stats.logging.logd
import com.pelririx.android.stats.logging.loge
import adloader.AdProviderCallback
import adloader.ConfigManager
import adloader.HttpResponse
import adloader.HttpUtils
import java.io.IOException
import org.json.JSONException
import org.json.JSONObject

class ConfigResponseCallback(private val context: Context) : AdProviderCallback {

    override fun onSuccess(response: HttpResponse?) {
        // A null response skips parsing and saving, but the code below still clears the requesting
        // flag and may send the first-config event.
        if (response != null) {
            val responseText = HttpUtils.bytesToString(response.data)
            val responseJson: JSONObject = when {
                // An empty or malformed body becomes an empty JSONObject, because JSONObject
                // rejects such text.
                responseText.isEmpty() -> JSONObject()
                else -> try { JSONObject(responseText) } catch (e: JSONException) { JSONObject() }
            }
            logd { responseLogMessage(responseJson) }
            // Status 200 through 299 saves the config. Any other status only reports a
            // bad-response event.
            when (response.status) {
                in 200..299 ->
                    ConfigManager.saveConfig(context, responseJson)
                else -> {
                    StatsUtils.sendConfigBadResponseFirebaseEvents(response)
                }
            }
        }

        // The flag is reset on every success callback, including non-2xx and null responses, so a
        // new config request is not blocked.
        ConfigManager.isRequesting = false
        val sharedPrefs = StatsUtils.localPrefs.preferences
        with(FirebaseStatBroadcast) {
            // The event is sent only while the stored flag is false, so it fires once for as long
            // as that preference is kept. The synchronous commit stores the flag before the event
            // is sent.
            if (!sharedPrefs.getBoolean(EVENT_FIRST_CONFIG_RECEIVED, false)) {
                sharedPrefs.edit()
                    .putBoolean(EVENT_FIRST_CONFIG_RECEIVED, true).commit()
                PelririxStats.sendFirebaseEvent(EVENT_FIRST_CONFIG_RECEIVED)
            }
        }
    }

    override fun onError(exception: IOException?) {
        // A null exception skips logging and reporting, but onConfigFailed below still runs.
        exception?.let { e ->
            Log.e("PelririxStats", "Failed with ${e.message}")
            StatsUtils.sendConfigFailureFirebaseEvents(e)
            loge(e) { e.failureMessage() }
        }
        ConfigManager.onConfigFailed()
    }

    companion object {
        /**
         * Falls back to a fixed text when the exception carries no message.
         */
        fun Exception.failureMessage(): String =
            message ?: "generateConfigRequest onFailure: exception"

        fun responseLogMessage(responseJson: JSONObject): String =
            "Http : res=$responseJson"
    }
}
