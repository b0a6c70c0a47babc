/*
 * Opens the encrypted "quick_stats" file, which other classes read and write by key through
 * preferences. StatsUtils.prefs reuses one instance per application context. Writes use apply, so
 * they are queued and return at once.
 */
package storage

import android.content.Context
import android.content.SharedPreferences

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/**
 * Wraps the encrypted "quick_stats" preferences: the client's ids, the install referrer and the
 * saved config.
 */
class LocalPrefs(context: Context) {

    val appContext: Context = context.applicationContext

    val preferences: SharedPreferences

    init {
        // MasterKey keeps its key in the Android Keystore; it is created on first use and reused
        // after that.
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        // Both key names and values are encrypted, so the file can only be read through this
        // SharedPreferences.
        preferences = EncryptedSharedPreferences.create(
            context,
            "quick_stats",
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    val clientId: String?
        get() = preferences.getString("client_id", null)

    fun saveClientId(value: String) {
        preferences.edit().putString("client_id", value).apply()
    }

    /**
     * Keeps the time of the first initialisation; later ones leave it.
     */
    fun onInitialised() {
        // The first time stays fixed. Later calls find the key and leave it unchanged.
        if (!preferences.contains("first_init_time")) {
            preferences.edit().putLong("first_init_time", System.currentTimeMillis()).apply()
        }
    }

    fun saveInstallReferrer(value: String?) {
        // A null value removes the key, so createPayload then reads null.
        preferences.edit().putString("install_referer", value).apply()
    }
}
