/*
 * Enqueues one periodic job that runs BillingPollWorker, kept unique under the name
 * quick_billing_polling. The repeat period is read in hours from an encrypted file named
 * quick_stats, using the context held by ProcessNameUtils.localPrefs. When PelririxStats.isDebug()
 * returns true, that value is ignored and the job repeats every 15 minutes instead. Each request
 * uses its period as its initial delay too, so the first run waits one full period.
 */
package billing

import android.content.Context

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager

import com.pelririx.android.billing.workers.BillingPollWorker
import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.logging.logd

import app.ProcessNameUtils

import java.util.concurrent.TimeUnit

object BillingPollScheduler {
    fun schedulePolling(context: Context) {
        val workManager = WorkManager.getInstance(context)
        // The polling interval in hours is read from the encrypted stats preferences, 8 if no context is left
        val interval = ProcessNameUtils.localPrefs?.contextRef?.get()?.let {
            val masterKey = MasterKey.Builder(it)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()
            // The key is spelled billig_poll_interval, and an absent key gives the default 8. So a
            // stored value, a missing value and a cleared context give that value, 8 and 8 hours
            // respectively.
            EncryptedSharedPreferences.create(
                it,
                "quick_stats",
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            ).getInt("billig_poll_interval", 8).toLong()
        } ?: 8L

        logd { describeInterval(interval) }

        val billingRequest = if (PelririxStats.isDebug())
            // Fifteen minutes is the shortest period WorkManager accepts for periodic work.
            PeriodicWorkRequestBuilder<BillingPollWorker>(15, TimeUnit.MINUTES)
                .addTag("quick_billing_polling")
                .setInitialDelay(15, TimeUnit.MINUTES).build()
        else
            PeriodicWorkRequestBuilder<BillingPollWorker>(interval, TimeUnit.HOURS)
                .addTag("quick_billing_polling")
                .setInitialDelay(interval, TimeUnit.HOURS).build()

        // UPDATE changes an already enqueued job of this name in place instead of adding a second
        // one, so calling this again only swaps the period and delay.
        workManager.enqueueUniquePeriodicWork(
            "quick_billing_polling",
            ExistingPeriodicWorkPolicy.UPDATE,
            billingRequest
        )
    }

    /**
     * For an interval of 8, this yields a message ending in "is 8 hours".
     */
    fun describeInterval(interval: Long) = "Interval that polling (billing-poll-worker) is running is $interval hours"
}
