/*
 * Supplies the install referrer to a callback. A non-blank value already saved in the stats
 * preferences is returned at once. Otherwise a referrer client is connected from an IO coroutine,
 * and InstallReferrerListener delivers the result and makes at most one reconnect, counted in the
 * shared retryCount.
 */
package referrer

import android.content.Context

import com.android.installreferrer.api.InstallReferrerClient
import com.pelririx.android.stats.StatsUtils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class InstallReferrerFetcher {

    fun fetchReferrer(context: Context, onCompleteListener: (String?) -> Unit) {
        val alreadySaved = StatsUtils.prefs(context).preferences
            .getString("install_referer", null)
        // A null or blank saved value counts as missing and starts a new lookup.
        if (!alreadySaved.isNullOrBlank()) {
            onCompleteListener(alreadySaved)
            return
        }

        val client = InstallReferrerClient.newBuilder(context).build()
        CoroutineScope(Dispatchers.IO).launch {
            client.startConnection(
                InstallReferrerListener(client, context, onCompleteListener, this@InstallReferrerFetcher)
            )
        }
    }

    companion object {
        // Number of reconnect attempts made after the referrer service disconnected
        var retryCount = 0
    }
}
