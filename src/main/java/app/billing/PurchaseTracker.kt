/*
 * Reports Play Billing purchases to a stats event pipeline, both as they happen and by periodic
 * polling. initBillingClient creates or reuses the shared BillingClient; when an existing client
 * is ready or connected, it stores the Play country code and polls if the interval from
 * getItemPollInterval has passed. Polling runs two chains that each start with subscriptions and
 * move on to in-app items: one over current purchases and one over purchase history, tracked by
 * currentInProgress and historyInProgress. Every purchase or record is enriched through
 * fetchProductDetails, which turns each ProductDetails into a JSONObject, before an event is
 * dispatched with the country code. Live updates arrive through onPurchasesUpdated, which tries a
 * subscription lookup first and falls back to in-app when that comes back empty.
 */
package app.billing

import android.content.Context
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import app.ProcessNameUtils
import app.json.JsonBuilder
import app.stats.billing.BillingEventDispatcher
import app.util.BillingPrefs
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingConfig
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.GetBillingConfigParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchaseHistoryParams
import com.android.billingclient.api.QueryPurchasesParams
import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.billing.BillingAction
import com.pelririx.android.stats.events.InternalEventKey
import com.pelririx.android.stats.logging.logd
import com.pelririx.android.stats.logging.loge
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * As a Kotlin object, one instance holds the client, prefs and flags for the whole process. It
 * serves as the purchases listener only when createBillingClient is told to register it.
 */
internal object PurchaseTracker : PurchasesUpdatedListener {

    private val purchaseTypes = listOf("subs", "inapp")

    /**
     * Public and mutable, and every query reads it at call time, so replacing it through
     * createBillingClient redirects later queries, and while it is null those calls do nothing.
     */
    var billingClient: BillingClient? = null
    /**
     * Set only on the first initBillingClient call; fetchBillingConfig's callback and
     * refreshPurchasesIfDue read it, so calling them earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var localPrefs: BillingPrefs

    /**
     * Set at the start of each history level until a detail callback clears it;
     * refreshPurchasesIfDue skips a poll only when this flag and currentInProgress are both set.
     */
    private var historyInProgress = false
    /**
     * Plays the same role for the current-purchases chain and also feeds the broadcast decision
     * for in-app current purchases.
     */
    private var currentInProgress = false

    /**
     * Query parameters are built once when the object initializes and are reused on every poll,
     * one for each product type and query kind.
     */
    private val inAppHistoryParams = QueryPurchaseHistoryParams.newBuilder()
        .setProductType(BillingClient.ProductType.INAPP).build()
    private val subsHistoryParams = QueryPurchaseHistoryParams.newBuilder()
        .setProductType(BillingClient.ProductType.SUBS).build()
    private val inAppPurchasesParams = QueryPurchasesParams.newBuilder()
        .setProductType(BillingClient.ProductType.INAPP).build()
    private val subsPurchasesParams = QueryPurchasesParams.newBuilder()
        .setProductType(BillingClient.ProductType.SUBS).build()

    /**
     * The Billing client calls this only when createBillingClient registered this object; non-OK
     * results and null lists are ignored, and each purchase is handled on its own.
     */
    override fun onPurchasesUpdated(
        billingResult: BillingResult,
        purchases: MutableList<Purchase>?
    ) {
        logd { "onPurchasesUpdated" }
        if (billingResult.responseCode == BillingResponseCode.OK) {
            purchases?.forEach { purchase -> handlePurchase(purchase) }
        }
    }

    /**
     * With no client yet, it creates the prefs and a client. With a ready or CONNECTED client, it
     * refreshes the country code and polls if due. DISCONNECTED, CLOSED and any other state get a
     * new client, while CONNECTING is left alone, so a pending connection is not replaced.
     */
    fun initBillingClient(context: Context, becomeListener: Boolean) {
        if (billingClient == null) {
            // Shares the prefs with ProcessNameUtils, from which getItemPollInterval takes its
            // Context.
            localPrefs = BillingPrefs(context).also { ProcessNameUtils.localPrefs = it }
            createBillingClient(context, becomeListener)
        } else {
            // isReady is checked before the state switch, so a ready client never reaches the
            // rebuild branches.
            if (billingClient?.isReady == true) {
                fetchBillingConfig(billingClient)
                refreshPurchasesIfDue()
            } else when (billingClient?.connectionState) {
                BillingClient.ConnectionState.DISCONNECTED -> {
                    logd { "initBillingClient: disconnected from client" }
                    createBillingClient(context, becomeListener)
                }

                BillingClient.ConnectionState.CONNECTED -> {
                    fetchBillingConfig(billingClient)
                    refreshPurchasesIfDue()
                }

                BillingClient.ConnectionState.CONNECTING -> logd { "initBillingClient: connecting to client" }
                BillingClient.ConnectionState.CLOSED -> {
                    logd { "initBillingClient: client closed" }
                    createBillingClient(context, becomeListener)
                }

                else -> {
                    logd { "initBillingClient: unknown state" }
                    createBillingClient(context, becomeListener)
                }
            }
        }
    }

    // stores the Play country code once the billing config is available
    fun fetchBillingConfig(client: BillingClient?) {
        if (client == null) {
            return
        }
        val params = GetBillingConfigParams.newBuilder().build()
        client.getBillingConfigAsync(params) { billingResult: BillingResult, billingConfig: BillingConfig? ->
            if (billingResult.responseCode == BillingResponseCode.OK && billingConfig != null) {
                // Only an OK result that carries a config updates the stored code; otherwise the
                // stored value stays as it was, and later events send it as gp-country.
                localPrefs.setCountryCode(billingConfig.countryCode)
            }
        }
    }


    /**
     * Gate for the polling chains: it compares whole hours since the stored last-fetch time with
     * the poll interval and starts both subscription queries when they are due.
     */
    fun refreshPurchasesIfDue() {
        val lastFetchedPurchases = localPrefs.preferences.getLong("last_fetched_purchases", -1L)
        val elapsedMillis = System.currentTimeMillis() - lastFetchedPurchases
        // Whole hours since the last fetch. With no earlier fetch (-1) that is the whole epoch, so
        // the first poll always runs; 26 hours elapsed is past the default interval of 8.
        val hours = elapsedMillis / (1000 * 60 * 60)
        // The interval is read on every call, so a changed value in the encrypted prefs applies at
        // the next check.
        val interval = getItemPollInterval()
        // Integer division floors the hours: 7 h 59 min is 28,740,000 ms, which gives 7, so the
        // poll is skipped against the default of 8.
        if (hours >= interval) {
            // The timestamp is written before the queries, even when the skip branch follows, so
            // the next poll waits a full interval from now either way.
            localPrefs.setLastFetchedPurchases(System.currentTimeMillis(), false)
            // Skips only when both chains are marked running; if just one is running, both chains
            // are started again.
            if (historyInProgress && currentInProgress) {
                logd { "Currently fetching purchase items, skipping" }
            } else {
                // Both chains start with subscriptions, and each moves itself on to in-app items
                // from inside its callbacks.
                queryPurchaseHistory("subs")
                queryCurrentPurchases("subs")
            }
        } else {
            logd { "Currently not time to fetch current & historic purchases, skipping" }
        }
    }

    /**
     * One level of the current-purchases chain: "subs" lists active subscriptions and then calls
     * itself with "inapp", while "inapp" reconciles active order ids and reports each purchase.
     * Each purchase is enriched by fetchProductDetails before an event with its purchase JSON,
     * details and country code is dispatched.
     */
    private fun queryCurrentPurchases(purchaseType: String) {

        // Set at every level; only a detail callback or an empty in-app list clears it.
        currentInProgress = true

        // PURCHASE_CURRENT is used for every event of this chain, subscription and in-app alike.
        val statsTrackType = InternalEventKey.PURCHASE_CURRENT

        if (purchaseType == "subs") {
            billingClient?.queryPurchasesAsync(subsPurchasesParams) { billingResult, purchaseActive ->
                logd { "queryPurchasesAsync, billingResult.responseCode = ${billingResult.responseCode}" }
                logd { "queryPurchasesAsync, purchaseActive list = $purchaseActive" }
                // A non-OK result dispatches nothing and leaves currentInProgress set.
                if (billingResult.responseCode == BillingResponseCode.OK) {
                    // With no active subscription, no detail callback will run, so the in-app step
                    // is started right here.
                    if (purchaseActive.isEmpty()) {
                        queryCurrentPurchases("inapp")
                    } else {
                        // if mutableList not blank, we do have subs
                        purchaseActive.forEach { purchase ->
                            // get product json from purchase
                            val purchaseJsonObject = JSONObject(purchase.originalJson)
                            // getString throws JSONException when the purchase JSON has no
                            // productId.
                            val productId = purchaseJsonObject.getString("productId")
                            // fetch product info from store
                            fetchProductDetails(productId, purchaseType) { detailsList, _ ->
                                val json = JsonBuilder {
                                    put(
                                        "billing-sdk", StatsUtils.BILLING_SDK_VERSION
                                    )
                                    put("purchase", purchaseJsonObject)
                                    // One unique entry is put as that JSONObject, two or more as a
                                    // JSONArray, and a failed lookup (a null list) gives null.
                                    put("details", detailsList?.let {
                                        if (it.size > 1) {
                                            JSONArray(it.distinct())
                                        } else it.distinct().first()
                                    })
                                }
                                // checks if current run is at the end of product id list, if so query for in app purchases
                                val isLastRun =
                                    purchaseActive.lastIndexOf(purchase) == purchaseActive.size - 1
                                // The flag follows the purchase's position in the list, not the
                                // order in which detail callbacks return. With subscriptions A, B
                                // and C, only C's callback starts the in-app step, while A's and
                                // B's clear currentInProgress.
                                if (purchaseType == "subs" && isLastRun) {
                                    queryCurrentPurchases("inapp")
                                } else {
                                    // if last subscription has been handled, currentInProgress ends
                                    currentInProgress = false
                                }
                                // do not dispatch internal purchase-current event if running subs and history
                                val dispatchBroadCast =
                                    purchaseType == "inapp" && isLastRun && (!historyInProgress || !currentInProgress)

                                // The context comes from a reference held by the prefs; if it is
                                // gone, both the event and the subscription bookkeeping are
                                // skipped.
                                localPrefs.contextRef.get()?.let {
                                    // In this branch purchaseType is always "subs", so
                                    // dispatchBroadCast is false and subscription events go out
                                    // without a broadcast.
                                    PelririxStats.dispatchEvent(
                                        it,
                                        statsTrackType,
                                        mapOf(
                                            "purchase-current" to json,
                                            "gp-country" to localPrefs.countryCode
                                        ),
                                        dispatchBroadCast
                                    )
                                    // Each subscription's orderId, which may be null, is handed to
                                    // StatsUtils.processSubEvent after its event is dispatched.
                                    if (purchaseType == "subs") {
                                        StatsUtils.processSubEvent(it, purchase.orderId)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } else if (purchaseType == "inapp") {

            // The last level of the current chain: active in-app purchases are first reconciled by
            // order id, then each one is looked up and reported.
            billingClient?.queryPurchasesAsync(inAppPurchasesParams) { billingResult, purchaseActive ->

                logd { "queryPurchasesAsync, billingResult.responseCode = ${billingResult.responseCode}" }
                logd { "queryPurchasesAsync, purchaseActive list = $purchaseActive" }

                if (billingResult.responseCode == BillingResponseCode.OK) {
                    // With no in-app purchase no detail callback ends the chain, so it ends here.
                    if (purchaseActive.isEmpty()) currentInProgress = false
                    // Runs before any detail lookup, and also when the list is empty, so whenever
                    // the context is present processCanceledPurchases receives every active in-app
                    // order id from this query.
                    localPrefs.contextRef.get()?.let { context ->

                        val inAppList = mutableListOf<String>()
                        val subList = mutableListOf<String>()

                        // Purchases whose orderId is null are left out of the lists.
                        purchaseActive.forEach { purchase ->
                            purchase.orderId?.let { purchaseId ->
                                if (purchaseType == "inapp") {
                                    inAppList.add(purchaseId)
                                } else if (purchaseType == "subs") {
                                    val subEvent = StatsUtils.makeSubEventFromOrderId(purchaseId)
                                    subList.add(subEvent.orderId)
                                }
                            }
                        }
                        // Passes new ArrayList copies rather than the working lists.
                        StatsUtils.processCanceledPurchases(context, ArrayList(inAppList), ArrayList(subList))
                    }
                    // Each purchase is then looked up and dispatched on its own.
                    purchaseActive.forEach { purchase ->
                        val purchaseJsonObject = JSONObject(purchase.originalJson)
                        val productId = purchaseJsonObject.getString("productId")
                        fetchProductDetails(productId, purchaseType) { detailsList, _ ->
                            val json = JsonBuilder {
                                put(
                                    "billing-sdk", StatsUtils.BILLING_SDK_VERSION
                                )
                                put("purchase", purchaseJsonObject)
                                put("details", detailsList?.let {
                                    if (it.size > 1) {
                                        JSONArray(it.distinct())
                                    } else it.distinct().first()
                                })
                            }
                            val isLastRun =
                                purchaseActive.lastIndexOf(purchase) == purchaseActive.size - 1
                            if (purchaseType == "subs" && isLastRun) {
                                queryCurrentPurchases("inapp")
                            } else {

                                // Cleared after each in-app detail callback, so the chain counts
                                // as done once any one of them returns.
                                currentInProgress = false
                            }

                            // Because currentInProgress was just cleared, this reduces to
                            // isLastRun: only the callback for the purchase at the final index is
                            // broadcast.
                            val dispatchBroadCast =
                                purchaseType == "inapp" && isLastRun && (!historyInProgress || !currentInProgress)

                            localPrefs.contextRef.get()?.let {
                                // The billing-sdk version travels inside the purchase-current JSON
                                // here, not as a separate map entry.
                                PelririxStats.dispatchEvent(
                                    it,
                                    statsTrackType,
                                    mapOf(
                                        "purchase-current" to json,
                                        "gp-country" to localPrefs.countryCode
                                    ),
                                    dispatchBroadCast,
                                )

                                if (purchaseType == "subs") {
                                    StatsUtils.processSubEvent(it, purchase.orderId)
                                }
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Mirrors the current-purchases chain: subscription history first, then in-app history, with
     * each record enriched and sent as a PURCHASE_HISTORY event under the key "record". No
     * order-id reconciliation happens on this path.
     */
    private fun queryPurchaseHistory(purchaseType: String) {

        historyInProgress = true
        val statsTrackType = InternalEventKey.PURCHASE_HISTORY

        if (purchaseType == "subs") {
            billingClient?.queryPurchaseHistoryAsync(subsHistoryParams) { billingResult, purchaseHistoryRecord ->

                logd { "queryPurchaseHistoryAsync, billingResult.responseCode = ${billingResult.responseCode}" }
                logd { "queryPurchaseHistoryAsync, purchaseHistoryRecord list = $purchaseHistoryRecord" }

                // A non-OK result dispatches nothing and leaves historyInProgress set.
                if (billingResult.responseCode == BillingResponseCode.OK) {
                    // if the list is not blank, we do have subs
                    if (purchaseHistoryRecord?.isEmpty() == true) {
                        // An empty subscription history goes straight to the in-app history query.
                        // A null list takes the else branch instead, where forEach does nothing
                        // and no in-app query follows.
                        queryPurchaseHistory("inapp")
                    } else {

                        purchaseHistoryRecord?.forEach { record ->
                            // get product json from purchase
                            val productJsonObject = JSONObject(record.originalJson)
                            val productId = productJsonObject.getString("productId")

                            // fetch product info from store
                            fetchProductDetails(productId, purchaseType) { detailsList, _ ->
                                val json = JsonBuilder {
                                    put(
                                        "billing-sdk", StatsUtils.BILLING_SDK_VERSION
                                    )
                                    put("purchase", productJsonObject)
                                    put("details", detailsList?.let {
                                        if (it.size > 1) {
                                            JSONArray(it.distinct())
                                        } else it.distinct().first()
                                    })
                                }

                                /**
                                 * Position-based as in the current chain: with records at indexes
                                 * 0 to 2, only the callback for index 2 starts the in-app history
                                 * query.
                                 */
                                val isLastRun =
                                    purchaseHistoryRecord.lastIndexOf(record) == purchaseHistoryRecord.size - 1
                                // broadcast only for the last in app record
                                val dispatchBroadCast = purchaseType == "inapp" && isLastRun
                                /**
                                 * For subscription records dispatchBroadCast is false, since
                                 * purchaseType is "subs" here.
                                 */
                                localPrefs.contextRef.get()?.let {
                                    PelririxStats.dispatchEvent(
                                        it,
                                        statsTrackType,
                                        mapOf(
                                            "record" to json,
                                            "gp-country" to localPrefs.countryCode
                                        ),
                                        dispatchBroadCast,
                                    )
                                }
                                /**
                                 * Cleared by every subscription detail callback, then set again at
                                 * once when the last one starts the in-app query.
                                 */
                                historyInProgress = false
                                if (purchaseType == "subs" && isLastRun) {
                                    queryPurchaseHistory("inapp")
                                }
                            }
                        }
                    }
                }
            }
        } else if (purchaseType == "inapp") {

            // The in-app history step finishes the chain, and a broadcast is requested only for
            // the record at the last index.
            billingClient?.queryPurchaseHistoryAsync(inAppHistoryParams) { billingResult, purchaseHistoryRecord ->

                logd { "queryPurchaseHistoryAsync, billingResult.responseCode = ${billingResult.responseCode}" }
                logd { "queryPurchaseHistoryAsync, purchaseHistoryRecord list = $purchaseHistoryRecord" }

                if (billingResult.responseCode == BillingResponseCode.OK) {
                    // With no in-app record no detail callback ends the chain, so it ends here.
                    if (purchaseHistoryRecord.isNullOrEmpty()) historyInProgress = false
                    // Records are looked up one by one, and each detail callback clears
                    // historyInProgress.
                    purchaseHistoryRecord?.forEach { record ->
                        // get product json from purchase
                        val productJsonObject = JSONObject(record.originalJson)
                        val productId = productJsonObject.getString("productId")

                        // fetch product info from store
                        fetchProductDetails(productId, purchaseType) { detailsList, _ ->
                            val json = JsonBuilder {
                                put(
                                    "billing-sdk", StatsUtils.BILLING_SDK_VERSION
                                )
                                put("purchase", productJsonObject)
                                put("details", detailsList?.let {
                                    if (it.size > 1) {
                                        JSONArray(it.distinct())
                                    } else it.distinct().first()
                                })
                            }

                            /**
                             * With a single record, index 0 equals size - 1, so that record is
                             * both the first and the broadcast one.
                             */
                            val isLastRun =
                                purchaseHistoryRecord.lastIndexOf(record) == purchaseHistoryRecord.size - 1
                            // broadcast only for the last in app record
                            val dispatchBroadCast = purchaseType == "inapp" && isLastRun
                            localPrefs.contextRef.get()?.let {
                                PelririxStats.dispatchEvent(
                                    it,
                                    statsTrackType,
                                    mapOf(
                                        "record" to json,
                                        "gp-country" to localPrefs.countryCode
                                    ),
                                    dispatchBroadCast,
                                )
                            }
                            historyInProgress = false
                            if (purchaseType == "subs" && isLastRun) {
                                queryPurchaseHistory("inapp")
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the poll interval in hours: 8, unless the encrypted prefs hold another value under
     * the key billig_poll_interval, which is used as spelled.
     */
    private fun getItemPollInterval(): Int {
        var pollInterval = 8
        // Without shared prefs or a live Context, the default of 8 is returned without opening the
        // encrypted file.
        ProcessNameUtils.localPrefs?.contextRef?.get()?.let {

            // name of the encrypted preferences file
            val prefsFileName = "quick_stats"

            // create a new MasterKey with the new MasterKey.Builder
            val masterKey =
                MasterKey.Builder(it).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()

            // create an instance of EncryptedSharedPreferences and pass it your MasterKey, file name, and encryption schemes.
            val sharedPreferences = EncryptedSharedPreferences.create(
                it,
                prefsFileName,
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
            // get poll interval from encrypted shared preferences with key
            pollInterval =
                sharedPreferences.getInt("billig_poll_interval", pollInterval)
        }// check if encrypted shared prefs has poll interval, use default if not
        return pollInterval
    }

    /**
     * The product is first looked up as a subscription. An empty result triggers an in-app lookup,
     * and a null result (a failed query or blank id) ends with nothing dispatched. Each match
     * sends a PURCHASE_UPDATE stats event, then a BillingEventDispatcher event, then records the
     * order.
     */
    private fun handlePurchase(purchase: Purchase) {

        // The catch covers parsing originalJson, reading productId and starting the lookup; code
        // in the lookup callbacks runs when the query returns, outside this try.
        try {
            val statsTrackType = InternalEventKey.PURCHASE_UPDATE
            val jsonObject = JSONObject(purchase.originalJson)
            val productId = jsonObject.getString("productId")
            // check against sub list of product id list
            fetchProductDetails(productId, BillingClient.ProductType.SUBS) { subsDetailsList, productDetails ->

                if (subsDetailsList?.isEmpty() == true) {
                    // if subs list does not contain the product id, lookup in app purchases
                    fetchProductDetails(productId, BillingClient.ProductType.INAPP) {
                        // A null inAppDetailsList means the in-app lookup failed, so nothing is
                        // sent.
                        inAppDetailsList, inAppProductDetails ->

                        inAppDetailsList?.let { detailsList ->
                            val details = detailsList.let {
                                // Same shape rule as the polling chains: one entry becomes a
                                // JSONObject, several become a JSONArray.
                                if (it.size > 1) JSONArray(it.distinct())
                                else it.distinct().first()
                            }
                            // Unlike the polling events, billing-sdk goes in the outer event map
                            // rather than in this JSON.
                            val json = JsonBuilder {
                                put("purchase", jsonObject)
                                put("details", details)
                            }
                            localPrefs.contextRef.get()?.let {
                                logd { "onPurchasesUpdated: in app purchase" }
                                PelririxStats.dispatchEvent(
                                    it,
                                    statsTrackType,
                                    mapOf(
                                        "billing-sdk" to StatsUtils.BILLING_SDK_VERSION,
                                        "gp-country" to localPrefs.countryCode,
                                        "purchase-update" to json
                                    ),
                                )
                                // A missing orderId becomes an empty string for the dispatcher;
                                // inAppProductDetails is null when no returned product matched the
                                // id.
                                BillingEventDispatcher(
                                    inAppProductDetails,
                                    purchase.orderId ?: "",
                                    localPrefs.countryCode,
                                    BillingAction.Purchase
                                ).dispatchBillingEvent()
                                // Stores the in-app order through StatsUtils after both events.
                                StatsUtils.insertIapEventFromOrderId(it, purchase.orderId)
                            }
                        }
                    }
                } else if (subsDetailsList != null) {
                    val detailsArray = subsDetailsList.let {
                        if (it.size > 1) JSONArray(it.distinct())
                        else it.distinct().first()
                    }
                    val json = JsonBuilder {
                        put("purchase", jsonObject)
                        put("details", detailsArray)
                    }
                    localPrefs.contextRef.get()?.let {
                        logd { "onPurchasesUpdated: sub purchased" }
                        PelririxStats.dispatchEvent(
                            it,
                            statsTrackType,
                            mapOf(
                                "billing-sdk" to StatsUtils.BILLING_SDK_VERSION,
                                "gp-country" to localPrefs.countryCode,
                                "purchase-update" to json
                            ),
                        )

                        // productDetails is the last matching entry from the subscription lookup.
                        BillingEventDispatcher(
                            productDetails,
                            purchase.orderId ?: "",
                            localPrefs.countryCode,
                            BillingAction.Subscription
                        ).dispatchBillingEvent()


                        // add purchases-current sub event to stats
                        purchase.orderId?.let { orderId ->
                            if (orderId.isNotBlank()) {

                                // A null or blank order id skips this step.
                                val event = StatsUtils.makeSubEventFromOrderId(orderId)
                                // A new IO scope is made for each purchase, so the save runs off
                                // the callback thread, and the shown code neither awaits nor
                                // cancels it.
                                CoroutineScope(Dispatchers.IO).launch {
                                    SubEventSaver(it, event).save()
                                }
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            loge(e) { e.message ?: "onPurchasesUpdated: exception" }
        }
    }

    /**
     * Each call builds a fresh client and assigns it to billingClient, with pending purchases
     * enabled. This object becomes the purchase listener only when becomeListener is true, and the
     * connection starts at once.
     */
    private fun createBillingClient(context: Context, becomeListener: Boolean) {
        val billingClientBuilder = BillingClient.newBuilder(context).enablePendingPurchases()
        if(becomeListener) {
            billingClientBuilder.setListener(this)
        }
        billingClient = billingClientBuilder.build()
        billingClient?.startConnection(BillingConnectionListener(true))
    }

    /**
     * Looks up one product and returns two results through onResult. The first is a distinct list
     * of JSONObjects for returned products whose JSON carries the same productId; the second is
     * the last ProductDetails whose productId matches. A non-OK result or a blank argument gives
     * (null, null), and an OK result with no match gives an empty list and null.
     */
    private fun fetchProductDetails(
        productId: String,
        productType: String,
        onResult: (List<JSONObject>?, ProductDetails?) -> Unit
    ) {
        if (productId.isNotBlank() && productType.isNotBlank()) {

            val detailsList = mutableListOf<JSONObject>()
            var matchingDetails: ProductDetails? = null

            // When billingClient is null, onResult is never called, so a caller's chain stops at
            // this lookup.
            billingClient?.let {
                val params =
                    QueryProductDetailsParams.newBuilder().setProductList(
                        listOf(
                            QueryProductDetailsParams.Product.newBuilder().setProductId(
                                    productId
                                ).setProductType(
                                    productType
                                ).build()
                        )
                    ).build()
                it.queryProductDetailsAsync(params) { billingResult, listOfProductDetails ->

                    if (billingResult.responseCode == BillingResponseCode.OK) {
                        listOfProductDetails.forEach { productDetails ->
                            logd { "fetchProductsItems: listOfProductDetails ${listOfProductDetails}" }
                            // If several products match, the last one wins.
                            if (productDetails.productId == productId) {
                                matchingDetails = productDetails
                            }
                            // Parse errors are caught per product: the entry is logged and left
                            // out of the list, while matchingDetails may already have been set
                            // from it.
                            try {
                                // the raw product json is only reachable through toString()
                                val productDetailsString = productDetails.toString()
                                val productDetailsJsonString = productDetailsString.substringAfter(
                                    "', parsedJson="
                                ).substringBefore(", productId='").replace("\u00a0", "")

                                val productDetailObject = JSONObject(productDetailsJsonString)
                                val productDetailObjectProductId =
                                    productDetailObject.getString("productId")
                                // The productId is checked again on the parsed JSON, so
                                // detailsList holds only entries for the requested product.
                                if (productDetailObjectProductId == productId) {
                                    detailsList.add(productDetailObject)
                                }
                            } catch (e: Exception) {
                                loge(e) { e.message ?: "fetchProductDetails: exception" }
                            }
                        }
                        onResult(detailsList.distinct(), matchingDetails)
                    } else {
                        onResult(null, null)
                    }
                }
            }
        } else {
            logd { "fetchProductsItems product id or type is blank" }
            onResult(null, null)
        }
    }
}
