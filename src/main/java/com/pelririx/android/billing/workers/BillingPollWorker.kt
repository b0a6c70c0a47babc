/*
 * Lets WorkManager run a purchase check by starting PurchaseTracker's billing client. Each run
 * reports success, so WorkManager never retries it.
 */
package com.pelririx.android.billing.workers

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.billing.PurchaseTracker

/**
 * Polls current and historic purchases between foregrounds, without becoming the purchase
 * listener.
 */
class BillingPollWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        PurchaseTracker.initBillingClient(applicationContext, false)
        return Result.success()
    }
}
