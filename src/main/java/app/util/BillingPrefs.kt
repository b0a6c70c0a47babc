/*
 * Keeps billing values in an encrypted preferences file named quick_billing, opened in the
 * constructor with an AES-256-GCM master key. Every read and write below goes through that single
 * preferences instance.
 */
package app.util

import android.content.Context
import android.content.SharedPreferences

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

import java.lang.ref.WeakReference

class BillingPrefs(context: Context) {
    /**
     * Holds the application context only weakly, so keeping this object does not keep the context
     * alive; callers must handle a cleared reference.
     */
    val contextRef = WeakReference<Context>(context.applicationContext)

    val preferences: SharedPreferences

    init {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        preferences = EncryptedSharedPreferences.create(
            context,
            "quick_billing",
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    /**
     * Never null: a missing key yields the empty-string default, and orEmpty covers a null return.
     */
    val countryCode: String
        get() = preferences.getString("user_billing_country_code", "").orEmpty()

    fun setCountryCode(value: String) {
        preferences.edit().putString("user_billing_country_code", value).apply()
    }

    /**
     * Stores the time of the last fetched purchases, synchronously if [sync] is set.
     */
    fun setLastFetchedPurchases(now: Long, sync: Boolean) {
        // commit blocks until the write is stored and its success flag is dropped here; apply
        // returns at once and writes in the background.
        if (sync) preferences.edit().putLong("last_fetched_purchases", now).commit()
        else preferences.edit().putLong("last_fetched_purchases", now).apply()
    }
}
