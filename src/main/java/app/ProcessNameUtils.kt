/*
 * Returns the current process name. API 28 and later use Application.getProcessName. Older
 * versions call ActivityThread's static currentProcessName through reflection and return null if
 * that fails.
 */
package app

import android.app.Application
import android.os.Build
import app.util.BillingPrefs
import com.pelririx.android.stats.logging.loge

object ProcessNameUtils {
    var localPrefs: BillingPrefs? = null

    @Suppress("KotlinConstantConditions")
    fun getProcessName(): String? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return Application.getProcessName()
        }

        // Using reflection since ActivityThread is an internal API
        return try {
            val activityThread = Class.forName("android.app.ActivityThread")

            val getProcessName = activityThread.getDeclaredMethod("currentProcessName")

            // invoke gets null because currentProcessName is a static method.
            getProcessName.invoke(null) as String
        } catch (e: Exception) {
            loge(e) { processNameErrorMessage(e) }
            null
        }
    }

    private fun processNameErrorMessage(e: Exception): String =
        e.message ?: "getProcessName: exception"
}
