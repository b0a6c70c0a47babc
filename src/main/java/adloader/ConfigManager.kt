/*
 * Holds the flags that StatsUtils checks and sets while locking this object, so only one config
 * request and one upload can start at a time. saveConfig copies a config JSON into the encrypted
 * preferences, createPayload reads the stored ids back into a StatsPayload, and saveResponse
 * records an accepted upload.
 */
package adloader

import android.content.Context
import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.StatsUtils
import org.json.JSONObject

/**
 * The request flags that keep one config request and one upload running at a time, the saved
 * config, and the upload payload.
 */
object ConfigManager {
    /**
     * Volatile, so a reset made on a coroutine thread is seen by the next locked check.
     */
    @Volatile
    var isSending = false

    /**
     * Cleared by onConfigFailed, which lets StatsUtils.initRequests start another request.
     */
    @Volatile
    var isRequesting = false

    @Volatile
    var requestStartTime = 0L

    /**
     * Saves each config value under its own key in "quick_stats", where the SDK reads it.
     */
    fun saveConfig(context: Context, config: JSONObject) {
        val editor = StatsUtils.prefs(context).preferences.edit()
        for (key in config.keys()) {
            // Int and Long are tested before Number because they are Numbers too. Otherwise a
            // large Long would be stored as a Float and lose digits. JSONObject.NULL is stored as
            // its text.
            when (val value = config.get(key)) {
                is Int -> editor.putInt(key, value)
                is Long -> editor.putLong(key, value)
                is Boolean -> editor.putBoolean(key, value)
                is Number -> editor.putFloat(key, value.toFloat())
                else -> editor.putString(key, value.toString())
            }
        }
        editor.apply()
    }

    fun onConfigFailed() {
        isRequesting = false
    }

    fun createPayload(context: Context, eventDataList: List<JSONObject>): StatsPayload {
        val prefs = StatsUtils.prefs(context).preferences
        // Missing keys give null, and firstInitTime is 0 until LocalPrefs.onInitialised has run.
        // The "install_referer" key must match LocalPrefs.saveInstallReferrer.
        return StatsPayload(
            clientId = prefs.getString("client_id", null),
            appId = PelririxStats.apId,
            accountId = prefs.getString("account_id", null),
            installReferrer = prefs.getString("install_referer", null),
            firstInitTime = prefs.getLong("first_init_time", 0L),
            events = eventDataList
        )
    }

    /**
     * Keeps the time of the last accepted upload; true when the server accepted it.
     */
    fun saveResponse(context: Context, response: JSONObject): Boolean {
        // optBoolean gives false when "success" is absent, so no upload time is saved.
        val success = response.optBoolean("success")
        if (success) {
            StatsUtils.prefs(context).preferences.edit()
                .putLong("last_upload_time", System.currentTimeMillis()).apply()
        }
        return success
    }
}
