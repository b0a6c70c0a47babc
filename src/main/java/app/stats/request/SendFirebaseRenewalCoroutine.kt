/*
 * Always sends the subscription-renewed event. It sends a second event only for a non-null key,
 * and returns null when the key is null.
 */
package app.stats.request

import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.firebase.FirebaseKey

class SendFirebaseRenewalCoroutine(
    private val key: FirebaseKey?
) {
    suspend operator fun invoke(): Unit? {
        PelririxStats.sendFirebaseEvent(FirebaseKey.SubRenewed.key)
        return key?.let {
            PelririxStats.sendFirebaseEvent(it.key)
        }
    }
}
