/*
 * Initialises the stats SDK, then, once per process, adds the foreground observer and schedules
 * purchase polling.
 */
package com.pelririx.android.billing

import android.content.Context
import androidx.lifecycle.ProcessLifecycleOwner
import app.ApplicationLifecycleObserver
import billing.BillingPollScheduler
import com.pelririx.android.stats.PelririxStats

/**
 * The stats SDK with Play purchase tracking: billing connects each time the app comes to the
 * foreground, and a periodic worker polls purchases in between.
 */
object PelririxBillingStats {
    private var initialised = false

    fun initialise(context: Context) {
        // Runs on every call, outside the lock; PelririxStats.initialise guards itself.
        PelririxStats.initialise(context)
        // The flag is checked and set together, so two concurrent calls can never both register
        // the observer and the scheduler.
        synchronized(this) {
            if (initialised) return
            initialised = true
        }
        // An app already in the foreground gets onStart at once, which creates the billing prefs
        // that the scheduler reads.
        ProcessLifecycleOwner.get().lifecycle.addObserver(ApplicationLifecycleObserver(context))
        BillingPollScheduler.schedulePolling(context)
    }
}
