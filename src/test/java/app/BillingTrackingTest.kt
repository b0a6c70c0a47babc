/*
 * Checks Play purchase tracking end to end. BillingStore is seeded with products, current
 * purchases and a history record. The app is then initialised with billing and uploads refused,
 * and a foreground start drives PurchaseTracker to poll, so the polled and updated purchases stay
 * in the local store to be asserted. Poll timing is steered through the last-fetch time in
 * BillingPrefs, where -1 stands for no earlier poll. The last tests check the reconnect rule with
 * a mocked BillingClient, and the WorkManager schedule and worker directly.
 */
package app

import androidx.lifecycle.ProcessLifecycleOwner
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import app.billing.BillingConnectionListener
import app.billing.PurchaseTracker
import app.util.BillingPrefs
import billing.BillingPollScheduler
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.ProductType
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingStore
import com.pelririx.android.billing.workers.BillingPollWorker
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.events.InternalEventKey
import com.pelririx.android.stats.events.SubEvent
import com.pelririx.android.stats.firebase.FirebaseKey
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.ArgumentMatchers.any
import org.mockito.Mockito.mock
import org.mockito.Mockito.never
import org.mockito.Mockito.times
import org.mockito.Mockito.verify
import org.robolectric.RobolectricTestRunner
import statsserver.StatsServer
import java.util.concurrent.CompletableFuture

/**
 * Play purchase tracking (PurchaseTracker over the Play Billing stand-in's store) and its
 * periodic poll.
 */
@RunWith(RobolectricTestRunner::class)
class BillingTrackingTest : AppTest() {

    /**
     * One current purchase per product type. Their order ids, GPA.1 and GPA.2, are what the stored
     * order sets are later expected to hold.
     */
    private val subPurchase = """{"orderId":"GPA.1","productId":"monthly","purchaseToken":"t1"}"""
    private val coinPurchase = """{"orderId":"GPA.2","productId":"coins","purchaseToken":"t2"}"""

    private fun seedStore() {
        BillingStore.setCountryCode("DE")
        // Prices are in micros, so 990 000 is 0.99 EUR, the price_micros later asserted for the
        // coins update. The subscription is given two values where the in-app product has one.
        BillingStore.addProduct("monthly", ProductType.SUBS, "EUR", 0L, 4_990_000L)
        BillingStore.addProduct("coins", ProductType.INAPP, "EUR", 990_000L)
        BillingStore.addPurchase(ProductType.SUBS, subPurchase)
        BillingStore.addPurchase(ProductType.INAPP, coinPurchase)
        // The history record's token t0 is not among the current purchases; it yields the single
        // PURCHASE_HISTORY event expected below.
        BillingStore.addHistoryRecord(ProductType.SUBS, """{"productId":"monthly","purchaseToken":"t0"}""")
    }

    /** The app comes to the foreground: the billing observer connects and polls when due. */
    private fun foreground() = ApplicationLifecycleObserver(context).onStart(ProcessLifecycleOwner.get())

    /** Foreground again with no earlier poll on record, after initialize's own (empty) poll. */
    private fun pollAgain() {
        BillingPrefs(context).setLastFetchedPurchases(-1L, true)
        foreground()
    }

    /**
     * Each helper reads one half of the returned pair: first holds the stored in-app order ids,
     * second the stored subscription order ids.
     */
    private fun storedIapOrders() = StatsUtils.extractCanceledPurchasesOrderIdSets(context, null, emptyList()).first
    private fun storedSubOrders() = StatsUtils.extractCanceledPurchasesOrderIdSets(context, emptyList(), emptyList()).second

    @Test
    fun foregroundStoresTheCountryAndPollsCurrentAndHistoricPurchases() {
        seedStore()
        // Refusing uploads keeps the polled events in the local store instead of sending them
        // away.
        initializeOffline(hasBilling = true)
        foreground()
        // Two current purchases and one history record are expected, matching what seedStore
        // added.
        waitFor("polled purchases") {
            stored(InternalEventKey.PURCHASE_CURRENT).size == 2 && stored(InternalEventKey.PURCHASE_HISTORY).size == 1
        }
        assertEquals("DE", BillingPrefs(context).countryCode)
        val current = stored(InternalEventKey.PURCHASE_CURRENT).map { it.params }
        assertEquals(setOf("monthly", "coins"),
            current.map { it.getJSONObject("purchase-current").getJSONObject("details").getString("productId") }.toSet())
        assertTrue(current.all { it.getString("gp-country") == "DE" })
        // Only GPA.1 is a subscription; the coin order GPA.2 belongs to the in-app set, not this
        // one.
        waitFor("sub recorded") { storedSubOrders() == setOf("GPA.1") }
    }

    @Test
    fun pollsOnlyWhenTheIntervalHasPassed() {
        seedStore()
        val prefs = BillingPrefs(context)
        // Two hours since the last poll is too recent, so the foreground below must not poll.
        prefs.setLastFetchedPurchases(System.currentTimeMillis() - 2 * HOUR, true)
        initializeOffline(hasBilling = true)
        foreground()
        idleFor(300)
        assertTrue(stored(InternalEventKey.PURCHASE_CURRENT).isEmpty())
        // After 26 hours the next foreground must poll. The poll interval therefore lies between
        // these two ages.
        prefs.setLastFetchedPurchases(System.currentTimeMillis() - 26 * HOUR, true)
        foreground()
        waitFor("poll after 26 hours") { stored(InternalEventKey.PURCHASE_CURRENT).size == 2 }
    }

    @Test
    fun purchaseUpdatesStoreTheUpdateTheBillingEventAndTheOrder() {
        seedStore()
        initializeOffline(hasBilling = true)
        foreground()
        // The updates carry only an order id and a product id. Price, currency and country come
        // from the seeded product and the store's country code.
        BillingStore.deliverPurchaseUpdate("""{"orderId":"GPA.7","productId":"coins"}""")
        BillingStore.deliverPurchaseUpdate("""{"orderId":"GPA.8","productId":"monthly"}""")
        waitFor("updates") { stored(InternalEventKey.PURCHASE_UPDATE).size == 2 && stored(InternalEventKey.BILLING).size == 2 }
        // Keyed by order_id to check each update: coins gives action purchase with its 990 000
        // micros, and monthly gives subscription.
        val billing = stored(InternalEventKey.BILLING).associateBy { it.params.getString("order_id") }
        assertEquals(990_000L, billing.getValue("GPA.7").params.getLong("price_micros"))
        assertEquals("EUR", billing.getValue("GPA.7").params.getString("currency"))
        assertEquals("DE", billing.getValue("GPA.7").params.getString("country"))
        assertEquals("purchase", billing.getValue("GPA.7").params.getString("action"))
        assertEquals("subscription", billing.getValue("GPA.8").params.getString("action"))
        waitFor("orders recorded") { "GPA.7" in storedIapOrders() && "GPA.8" in storedSubOrders() }
    }

    @Test
    fun anUpdateForAProductTheStoreDoesNotKnowStoresNothing() {
        initializeOffline(hasBilling = true)
        foreground()
        // Nothing was seeded, so the store knows no product named gone and the update is dropped
        // before anything is stored.
        BillingStore.deliverPurchaseUpdate("""{"orderId":"GPA.9","productId":"gone"}""")
        idleFor(300)
        assertTrue(stored(InternalEventKey.PURCHASE_UPDATE).isEmpty())
        assertTrue(storedIapOrders().isEmpty())
    }

    @Test
    fun inAppOrdersNoLongerActiveAreRemovedButActiveSubscriptionsStay() {
        initializeOffline(hasBilling = true)
        // Seeding after initialize means only the later pollAgain sees GPA.1 as active. GPA.old is
        // not among the store's purchases, so that poll counts it as cancelled.
        seedStore()
        StatsUtils.insertIapEventFromOrderId(context, "GPA.old")
        StatsUtils.insertSubEvent(context, SubEvent("GPA.1"))
        waitFor("old order stored") { "GPA.old" in storedIapOrders() }
        pollAgain()
        // IapCancelled reaching Dart marks the end of the cancel handling; after it, GPA.old must
        // be gone from the in-app set.
        waitFor("cancelled order removed") { dartEvents(FirebaseKey.IapCancelled.key).isNotEmpty() }
        assertTrue("GPA.old" !in storedIapOrders())
        // An absence cannot be waited for, so a fixed idle passes before checking that
        // SubCancelled never arrived.
        idleFor(300)
        assertTrue(dartEvents(FirebaseKey.SubCancelled.key).isEmpty())
        assertTrue("GPA.1" in storedSubOrders())
    }

    @Test
    fun aRenewalOfAKnownSubscriptionSendsSubRenewed() {
        initializeOffline(hasBilling = true)
        BillingStore.addProduct("monthly", ProductType.SUBS, "EUR", 4_990_000L)
        // The order id GPA.1..0 extends the stored GPA.1, and the poll is expected to report it as
        // SubRenewed and then record it.
        BillingStore.addPurchase(ProductType.SUBS, """{"orderId":"GPA.1..0","productId":"monthly"}""")
        StatsUtils.insertSubEvent(context, SubEvent("GPA.1"))
        pollAgain()
        waitFor("renewal") { dartEvents(FirebaseKey.SubRenewed.key).isNotEmpty() }
        waitFor("renewal recorded") { "GPA.1..0" in storedSubOrders() }
    }

    @Test
    fun aDisconnectedServiceIsRetriedOnce() {
        val client = mock(BillingClient::class.java)
        PurchaseTracker.billingClient = client
        // With true, a disconnect calls startConnection once more. With false it does not, so the
        // count is still one after the second disconnect.
        BillingConnectionListener(true).onBillingServiceDisconnected()
        verify(client, times(1)).startConnection(any(BillingClientStateListener::class.java))
        BillingConnectionListener(false).onBillingServiceDisconnected()
        verify(client, times(1)).startConnection(any(BillingClientStateListener::class.java))
        // Cleared so the mock does not carry into later tests through the shared field.
        PurchaseTracker.billingClient = null
    }

    @Test
    fun thePollIsScheduledWithTheSavedIntervalAndTheWorkerPolls() {
        // before any billing prefs exist the scheduler falls back to 8 hours
        BillingPollScheduler.schedulePolling(context)
        assertEquals(8 * HOUR, scheduledInterval())
        // The key is spelled as the code reads it. A value of 12 is taken as hours once initialize
        // saves the config.
        StatsServer.setConfig("""{"billig_poll_interval": 12}""")
        initializeOffline(hasBilling = true)
        foreground()
        BillingPollScheduler.schedulePolling(context)
        // single() in scheduledInterval holds only if this second schedule still leaves one entry
        // under the unique name.
        assertEquals(12 * HOUR, scheduledInterval())

        seedStore()
        // With no client and the last-fetch time at -1, the worker starts from scratch with a poll
        // that is due.
        PurchaseTracker.billingClient = null
        BillingPrefs(context).setLastFetchedPurchases(-1L, true)
        val request = OneTimeWorkRequestBuilder<BillingPollWorker>().build()
        val workManager = WorkManager.getInstance(context)
        workManager.enqueue(request)
        // get() blocks on the future; the state is read only once the work is known.
        waitFor("worker done") { workManager.getWorkInfoById(request.id).get()?.state == WorkInfo.State.SUCCEEDED }
        waitFor("worker polled") { stored(InternalEventKey.PURCHASE_CURRENT).size == 2 }
    }

    /** Read off the main thread, as WorkManager's database requires. */
    private fun scheduledInterval(): Long = CompletableFuture.supplyAsync {
        // The cast exposes the work database, whose spec holds intervalDuration in milliseconds.
        // For example, 8 hours compares as 28 800 000.
        val workManager = WorkManager.getInstance(context) as WorkManagerImpl
        val id = workManager.getWorkInfosForUniqueWork("quick_billing_polling").get().single().id
        workManager.workDatabase.workSpecDao().getWorkSpec(id.toString())!!.intervalDuration
    }.get()

    companion object {
        // One hour in milliseconds: 60 * 60 * 1000 = 3 600 000.
        const val HOUR = 60 * 60 * 1000L
    }
}
