/*
 * Initialises the SDK. It stores a valid client id, marks the preferences as initialised, sets up
 * requests and sends the first stats request. The state becomes INITIALISED only as the last step,
 * so code that checks this state acts only after every earlier step has run.
 */
package app.stats.request

import android.content.Context
import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.logging.logd
import storage.LocalPrefs

class InitCoroutine(
    private val context: Context,
    private val prefs: LocalPrefs
) {
    suspend operator fun invoke() {
        val validCdoClientId: String = StatsUtils.getValidCdoClientId(context)
        logd { clientIdLogMessage(validCdoClientId) }
        prefs.saveClientId(validCdoClientId)
        prefs.onInitialised()
        StatsUtils.initRequests(context)
        StatsUtils.sendStatsRequest(context)
        PelririxStats.sdkState = SdkState.INITIALISED
    }

    companion object {
        fun clientIdLogMessage(validCdoClientId: String): String =
            "valid cdo clientID retrieved = $validCdoClientId"
    }
}
