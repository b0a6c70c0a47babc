/*
 * Reacts to the outcome of an install referrer connection started by InstallReferrerFetcher. On
 * success, the referrer string is read, saved through StatsUtils and passed on. Failure codes are
 * logged, sent as Firebase events where one exists, and answered with null. A lost service
 * triggers one refetch through the fetcher; after that, disconnects only report null.
 */
package referrer

import android.content.Context
import android.os.DeadObjectException

import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.events.FirebaseStatBroadcast
import com.pelririx.android.stats.logging.logd
import com.pelririx.android.stats.logging.loge

/**
 * Turns each connection outcome into one callback call carrying the referrer string or null, then
 * ends the connection.
 */
class InstallReferrerListener(
    private val client: InstallReferrerClient,
    private val context: Context,
    private val callback: (String?) -> Unit,
    private val fetcher: InstallReferrerFetcher
) : InstallReferrerStateListener {

    override fun onInstallReferrerSetupFinished(responseCode: Int) {
        when (responseCode) {
            InstallReferrerClient.InstallReferrerResponse.OK -> {
                try {
                    // This read goes to the remote referrer service, which may have died after
                    // setup. Catching DeadObjectException lets the callback still run, with null.
                    val referrerUrl = client.installReferrer.installReferrer
                    StatsUtils.prefs(context).saveInstallReferrer(referrerUrl)
                    logd { "onInstallReferrerSetupFinished: $referrerUrl" }
                    callback(referrerUrl)
                } catch (e: DeadObjectException) {
                    loge(e) { e.message ?: "onInstallReferrerSetupFinished: DeadObjectException" }
                    PelririxStats.sendFirebaseEvent(FirebaseStatBroadcast.EVENT_REFERRAL_DEAD_OBJECT_CAUGHT)
                    callback(null)
                }
            }

            InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED -> {
                logd { "onInstallReferrerSetupFinished: FEATURE_NOT_SUPPORTED" }
                PelririxStats.sendFirebaseEvent(FirebaseStatBroadcast.EVENT_REFERRAL_FEATURE_NOT_SUPPORTED)
                callback(null)
            }

            InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE -> {
                logd { "onInstallReferrerSetupFinished: SERVICE_UNAVAILABLE" }
                PelririxStats.sendFirebaseEvent(FirebaseStatBroadcast.EVENT_REFERRAL_SERVICE_UNAVAILABLE)
                callback(null)
            }

            // A developer error or a service lost during setup gives no referrer either.
            else -> callback(null)
        }
        // Reached after every branch, including the caught exception, so the connection is closed
        // once the callback has run.
        client.endConnection()
    }

    override fun onInstallReferrerServiceDisconnected() {
        // retryCount lives in the companion object and is not reset here. So only the first
        // disconnect in the process retries, and any later one, even from another fetch, goes
        // straight to null. The retry may also return a value saved meanwhile without
        // reconnecting.
        if (InstallReferrerFetcher.retryCount == 0) {
            InstallReferrerFetcher.retryCount++
            fetcher.fetchReferrer(context) { callback(it) }
        } else {
            PelririxStats.sendFirebaseEvent(FirebaseStatBroadcast.EVENT_REFERRAL_DISCONNECTED)
            callback(null)
        }
    }
}
