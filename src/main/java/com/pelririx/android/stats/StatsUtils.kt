/*
 * Keeps one LocalPrefs and one SQLite helper, rebuilt when the application context changes, over
 * three tables: events, iap and sub. Events are inserted in transactions, read back in id order
 * and deleted by id after an accepted upload. Order ids are kept so renewals and cancellations can
 * be told apart by SubEvent's original id. Config and upload requests are gated by ConfigManager's
 * flags. Most writes are launched on PelririxStats.scope.
 */
package com.pelririx.android.stats

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.os.Bundle
import adloader.ConfigManager
import adloader.HttpRequest
import adloader.HttpResponse
import app.stats.request.ConfigResponseCallback
import app.stats.request.DeleteCanceledPurchasesCoroutine
import app.stats.request.GenerateStatsRequest
import app.stats.request.InsertEventsCoroutine
import app.stats.request.SdkState
import app.stats.request.SendFirebaseRenewalCoroutine
import app.stats.request.SendStatsRequestCoroutine
import com.android.billingclient.api.Purchase
import com.pelririx.android.stats.events.Event
import com.pelririx.android.stats.events.FirebaseStatBroadcast
import com.pelririx.android.stats.events.InternalEventKey
import com.pelririx.android.stats.events.SubEvent
import com.pelririx.android.stats.firebase.FirebaseKey
import kotlinx.coroutines.launch
import org.json.JSONObject
import storage.LocalPrefs
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

/**
 * The SDK's local store (events, and the order ids of in-app purchases and subscriptions), its
 * preferences, and the requests that read them.
 */
object StatsUtils {
    const val BILLING_SDK_VERSION = "7.1.1"

    /**
     * Set only through prefs(). Reading it directly before any prefs() call throws.
     */
    lateinit var localPrefs: LocalPrefs
    private var database: StatsDatabase? = null

    /**
     * The lock stops two threads from each building a LocalPrefs.
     */
    fun prefs(context: Context): LocalPrefs = synchronized(this) {
        if (!::localPrefs.isInitialized || localPrefs.appContext != context.applicationContext) {
            localPrefs = LocalPrefs(context.applicationContext)
        }
        localPrefs
    }

    /**
     * Only the helper lookup is locked. writableDatabase opens the file, and on the first open
     * onCreate makes the tables.
     */
    private fun db(context: Context): SQLiteDatabase = synchronized(this) {
        database?.takeIf { it.appContext == context.applicationContext }
            ?: StatsDatabase(context.applicationContext).also { database = it }
    }.writableDatabase

    /**
     * The saved client id when it is a valid UUID, else a new one.
     */
    fun getValidCdoClientId(context: Context): String {
        val saved = prefs(context).clientId
        // UUID.fromString throws on text such as "abc", and runCatching turns that into a failure.
        // A new id is not saved here, so each call returns a different one until a caller saves
        // it.
        return if (saved != null && runCatching { UUID.fromString(saved) }.isSuccess) saved
        else UUID.randomUUID().toString()
    }

    fun initRequests(context: Context) {
        // Locking ConfigManager, as sendStatsRequest does, makes the check and the set one step.
        synchronized(ConfigManager) {
            if (ConfigManager.isRequesting) return
            ConfigManager.isRequesting = true
        }
        HttpRequest().send(ConfigResponseCallback(context.applicationContext))
    }

    /**
     * Starts one upload of the stored events unless one is under way.
     */
    fun sendStatsRequest(context: Context) {
        synchronized(ConfigManager) {
            if (ConfigManager.isSending) return
            ConfigManager.isSending = true
        }
        // The flag is cleared here only on an exception. That exception is then rethrown to the
        // scope's handler.
        PelririxStats.scope.launch {
            try {
                GenerateStatsRequest(context.applicationContext).generate()
            } catch (e: Exception) {
                // Cleared before the rethrow, so a later call can start a new upload.
                ConfigManager.isSending = false
                throw e
            }
        }
    }

    /**
     * Ordering by the AUTOINCREMENT id returns events in insertion order. The params text is
     * parsed back into JSON.
     */
    fun getEvents(context: Context): List<Event> =
        db(context).query("events", null, null, null, null, null, "id").use { cursor ->
            val events = mutableListOf<Event>()
            while (cursor.moveToNext()) {
                events.add(
                    Event(
                        name = cursor.getString(cursor.getColumnIndexOrThrow("name")),
                        params = JSONObject(cursor.getString(cursor.getColumnIndexOrThrow("params"))),
                        created = cursor.getLong(cursor.getColumnIndexOrThrow("created")),
                        id = cursor.getLong(cursor.getColumnIndexOrThrow("id"))
                    )
                )
            }
            events
        }

    fun insertEvent(context: Context, event: Event) = insertEvents(context, listOf(event))

    fun insertEvents(context: Context, events: List<Event>) {
        val db = db(context)
        // Either all the events are stored or none are. If insertOrThrow throws, endTransaction
        // runs without setTransactionSuccessful and rolls back.
        db.beginTransaction()
        try {
            for (event in events) {
                db.insertOrThrow("events", null, ContentValues().apply {
                    put("name", event.name)
                    put("params", event.params.toString())
                    put("created", event.created)
                })
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    fun deleteEvents(context: Context, ids: List<Long>) {
        val db = db(context)
        // Ids with no row delete nothing. An empty list commits an empty transaction.
        db.beginTransaction()
        try {
            for (id in ids) db.delete("events", "id = ?", arrayOf(id.toString()))
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Stores the day's DAU event unless this day already has one; either way, what is stored is
     * then uploaded once the SDK is initialised.
     */
    fun addDausIfMissing(context: Context) {
        // Locale.US keeps the yyyy-MM-dd digits ASCII. The day follows the device's default time
        // zone.
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        val preferences = prefs(context).preferences
        if (preferences.getString("last_dau_day", null) == today) {
            if (PelririxStats.sdkState == SdkState.INITIALISED) {
                PelririxStats.scope.launch { SendStatsRequestCoroutine()() }
            }
            return
        }
        // The day is saved before the insert is launched, so a second call on the same day never
        // stores a second DAU event.
        preferences.edit().putString("last_dau_day", today).apply()
        val dau = Event(InternalEventKey.DAU, mapOf("day" to today))
        PelririxStats.scope.launch {
            InsertEventsCoroutine(context.applicationContext, listOf(dau))()
        }
    }

    fun getRelevantAdImpressionEvents(): Iterable<FirebaseKey> = listOf(FirebaseKey.AdImpression)

    fun sendConfigBadResponseFirebaseEvents(response: HttpResponse) {
        PelririxStats.sendFirebaseEvent(FirebaseStatBroadcast.EVENT_CONFIG_BAD_RESPONSE, Bundle().apply {
            putInt("code", response.status)
            putString("message", response.message)
        })
    }

    fun sendConfigFailureFirebaseEvents(e: IOException) {
        PelririxStats.sendFirebaseEvent(FirebaseStatBroadcast.EVENT_CONFIG_FAILURE, Bundle().apply {
            putString("message", e.message)
        })
    }

    /**
     * Trimming makes ids that differ only in outer whitespace store as one.
     */
    fun makeSubEventFromOrderId(orderId: String): SubEvent = SubEvent(orderId.trim())

    fun insertSubEvent(context: Context, subEvent: SubEvent) = insertOrderId(context, "sub", subEvent.orderId)

    fun deleteSubEvent(context: Context, orderId: String) = deleteOrderId(context, "sub", orderId)

    fun insertIapEventFromOrderId(context: Context, orderId: String?) {
        if (orderId.isNullOrBlank()) return
        // Null or blank ids are dropped. The insert runs later on the scope.
        PelririxStats.scope.launch { insertOrderId(context, "iap", orderId) }
    }

    fun deleteIapEvent(context: Context, orderId: String) = deleteOrderId(context, "iap", orderId)

    /**
     * Records a subscription order seen active; a new renewal of a known order sends SubRenewed.
     */
    fun processSubEvent(context: Context, orderId: String?) {
        if (orderId.isNullOrBlank()) return
        PelririxStats.scope.launch {
            val subEvent = makeSubEventFromOrderId(orderId)
            // Read before the insert, so the new order is not counted among the known ones.
            val known = orderIds(context, "sub")
            if (subEvent.orderId !in known) {
                insertSubEvent(context, subEvent)
                // Example: with "A" stored, "A..0" arrives; it is a renewal, and the stored "A"
                // shares original "A", so the renewal coroutine runs. A renewal with no stored
                // relative is only stored.
                if (subEvent.isRenewal && known.any { SubEvent(it).originalOrderId == subEvent.originalOrderId }) {
                    SendFirebaseRenewalCoroutine(null)()
                }
            }
        }
    }

    /**
     * Removes the stored orders that are no longer active, given the active order ids.
     */
    fun processCanceledPurchases(context: Context, inAppOrderIds: ArrayList<String>, subOrderIds: ArrayList<String>) {
        PelririxStats.scope.launch {
            // Both lists go in as one list of active order ids.
            DeleteCanceledPurchasesCoroutine(context, null, inAppOrderIds + subOrderIds)()
        }
    }

    /**
     * Stored in-app orders missing from knownOrders, and stored subscriptions missing from the
     * active subscription purchases. With no purchases (subscriptions not queried), no
     * subscription is judged.
     */
    fun extractCanceledPurchasesOrderIdSets(
        context: Context,
        purchases: List<Purchase>?,
        knownOrders: List<String>
    ): Pair<Set<String?>, Set<String?>> {
        val iap = orderIds(context, "iap").filter { it !in knownOrders }.toSet()
        // A null list returns with no subscriptions judged. An empty list makes every stored
        // subscription count as gone. Purchases without an order id are skipped.
        val activeSubs = purchases?.mapNotNull { it.orderId?.let { id -> SubEvent(id).originalOrderId } }
            ?: return Pair(iap, emptySet())
        // Compared by original id, so an active "A..2" keeps the stored "A" and "A..1".
        val subs = orderIds(context, "sub").filter { SubEvent(it).originalOrderId !in activeSubs }.toSet()
        return Pair(iap, subs)
    }

    private fun orderIds(context: Context, table: String): List<String> =
        db(context).query(table, arrayOf("order_id"), null, null, null, null, null).use { cursor ->
            val ids = mutableListOf<String>()
            while (cursor.moveToNext()) ids.add(cursor.getString(0))
            ids
        }

    private fun insertOrderId(context: Context, table: String, orderId: String) {
        // order_id is the primary key, so inserting a duplicate does nothing.
        db(context).insertWithOnConflict(table, null, ContentValues().apply { put("order_id", orderId) },
            SQLiteDatabase.CONFLICT_IGNORE)
    }

    private fun deleteOrderId(context: Context, table: String, orderId: String) {
        db(context).delete(table, "order_id = ?", arrayOf(orderId))
    }

    private class StatsDatabase(val appContext: Context) :
        SQLiteOpenHelper(appContext, "pelririx_stats.db", null, 1) {

        override fun onCreate(db: SQLiteDatabase) {
            // AUTOINCREMENT means ids of deleted events are never reused, so a delete by id cannot
            // hit a newer event.
            db.execSQL("CREATE TABLE events (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, params TEXT NOT NULL, created INTEGER NOT NULL)")
            db.execSQL("CREATE TABLE iap (order_id TEXT PRIMARY KEY)")
            db.execSQL("CREATE TABLE sub (order_id TEXT PRIMARY KEY)")
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
    }
}
