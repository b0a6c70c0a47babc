/*
 * Finds the order ids of canceled in-app purchases and subscriptions among the known orders and
 * the current purchase list. It then deletes the stored event for each id and sends one matching
 * cancel event per deletion.
 */
package app.stats.request

import android.content.Context
import com.android.billingclient.api.Purchase
import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.firebase.FirebaseKey

class DeleteCanceledPurchasesCoroutine(
    private val context: Context,
    private val purchases: List<Purchase>?,
    private val knownOrders: List<String>
) {
    suspend operator fun invoke() {
        val (iapDeletions, subDeletions) = StatsUtils.extractCanceledPurchasesOrderIdSets(
            context, purchases, knownOrders
        )
        // Null ids are skipped, so the Firebase count matches the number of deletions actually
        // made.
        iapDeletions.forEach {
            if (it != null) {
                StatsUtils.deleteIapEvent(context, it)
                PelririxStats.sendFirebaseEvent(FirebaseKey.IapCancelled.key)
            }
        }
        subDeletions.forEach {
            if (it != null) {
                StatsUtils.deleteSubEvent(context, it)
                PelririxStats.sendFirebaseEvent(FirebaseKey.SubCancelled.key)
            }
        }
    }
}
