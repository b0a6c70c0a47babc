/*
 * Ties the billing connection to the app's foreground state: onStart sets up the billing client
 * through PurchaseTracker and onStop ends its connection. Only a weak reference to the application
 * context is kept, so if that context is gone, onStart only logs and skips setup. Failures in
 * either step are logged and do not reach the lifecycle.
 */
package app

import android.content.Context
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import app.billing.PurchaseTracker
import com.pelririx.android.stats.logging.logd
import com.pelririx.android.stats.logging.loge
import java.lang.ref.WeakReference

class ApplicationLifecycleObserver(context: Context) : DefaultLifecycleObserver {

    /**
     * The application context is used instead of the passed one, and it is held weakly.
     */
    private val contextRef = WeakReference(context.applicationContext)

    override fun onStart(owner: LifecycleOwner) {
        super.onStart(owner)
        val context = contextRef.get()
        if (context != null) {
            try {
                // init billing client
                PurchaseTracker.initBillingClient(context, true)
            } catch (e: Exception) {
                loge(e) { startErrorMessage(e) }
            }
        } else {
            logd { noContextMessage() }
        }
    }

    override fun onStop(owner: LifecycleOwner) {
        try {
            // The connection is ended before super.onStop runs, and a null client is skipped.
            PurchaseTracker.billingClient?.endConnection()
        } catch (e: Exception) {
            loge(e) { stopErrorMessage(e) }
        }
        super.onStop(owner)
    }

    companion object {
        private fun startErrorMessage(e: Exception): String =
            e.message ?: "ApplicationObserver onStart: exception"

        private fun stopErrorMessage(e: Exception): String =
            e.message ?: "ApplicationObserver onStop: exception"

        private fun noContextMessage(): String =
            "onStart: no context. Not starting billingclient"
    }
}
