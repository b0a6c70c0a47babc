package com.meltato.android.sdk.billing

import android.app.Activity
import android.content.Context
import billingsupport.FeatureSupportResult
import com.meltato.android.sdk.billing.dto.IkSdkBillingConst
import com.meltato.android.sdk.billing.dto.PurchaseInfo
import com.meltato.android.sdk.billing.dto.SDKOnQueryHistoryListener
import com.meltato.android.sdk.billing.dto.SdkProductDetails
import com.meltato.android.sdk.listener.SDKBillingDetailListener
import com.meltato.android.sdk.listener.SDKBillingListener
import com.meltato.android.sdk.listener.SDKBillingPurchaseListener
import com.meltato.android.sdk.listener.SDKBillingValueListener
import com.meltato.android.sdk.model.dto.SdkIapPackageDto
import com.google.sdk_bmik.CheckFailedPurchaseBlock
import com.google.sdk_bmik.CheckIapBlock
import com.google.sdk_bmik.ConsumeListener
import com.google.sdk_bmik.InitListener
import com.google.sdk_bmik.OwnedPurchasesListener
import com.google.sdk_bmik.PricePurchaseListener
import com.google.sdk_bmik.PriceSubscribeListener
import com.google.sdk_bmik.PurchaseAfterConsumeListener
import com.google.sdk_bmik.PurchaseDetailListener
import com.google.sdk_bmik.SubscriptionDetailListener
import com.google.sdk_bmik.SubscriptionDetailsListener
import com.google.sdk_bmik.TrackingCoroutine
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import sdkcore.SdkInstance

class BillingHelper {

    /**
     * Both checkIAP and trackingIAP launch their coroutines under this job on the main dispatcher.
     */
    private val mBillingJob = Job()
    val mBillingUiScope =
        CoroutineScope(Dispatchers.Main + mBillingJob)

    /**
     * Stays null until initBilling, and every operation below treats null as "not available".
     */
    var mBillingProcess: BillingProcessor? = null
    private var mListener: SDKBillingHandler? = null
    var mFirstIapStatusListener: SDKBillingListener ? = null

    /**
     * Checks if the billing service is available on the device.
     *
     * @param context The application context.
     * @return True if the billing service is available; otherwise, false.
     */
    fun isIabServiceAvailable(context: Context?): Boolean {
        if (context == null) {
            return false
        }
        return BillingProcessor.isIabServiceAvailable(context)
    }

    /**
     * Initializes the billing process.
     *
     * @param context The application context.
     */
    fun initBilling(context: Context) {
        // A processor that is still connected is kept as is. A missing or disconnected one is
        // replaced by a new instance below.
        mBillingProcess?.let {
            if (it.isConnected) return
        }
        mBillingProcess = BillingProcessor(context,
            "YOUR_BASE64_LICENSE_KEY", InitListener(this))
        // Any exception from initialize is discarded, so this method returns normally even when
        // initialization throws.
        kotlin.runCatching {
            if (mBillingProcess?.isInitialized == false) {
                mBillingProcess?.initialize()
            }
        }
    }

    fun purchase(
        activity: Activity?,
        productId: String,
        billingHandler: SDKBillingPurchaseListener? = null
    ) {
        // 401 means there is no processor yet or no activity, and 405 means the product is already
        // owned. Either way the handler is called synchronously and no purchase flow starts.
        if (mBillingProcess == null || activity == null) {
            billingHandler?.onBillingFail(productId, 401)
            return
        }

        if (mBillingProcess!!.isPurchased(productId)) {
            billingHandler?.onBillingFail(productId, 405)
            return
        }

        mBillingProcess?.purchase(activity, productId, billingHandler)
    }

    fun purchase(
        activity: Activity?,
        productId: String,
        billingHandler: SDKBillingPurchaseListener? = null,
        isConsumable: Boolean
    ) {
        if (mBillingProcess == null || activity == null) {
            billingHandler?.onBillingFail(productId, 401)
            return
        }

        // If a consumable is already owned, it is consumed first and ConsumeListener takes over
        // with the activity and handler. An owned non-consumable returns with no callback, unlike
        // the three-argument overload, which reports 405.
        if (mBillingProcess!!.isPurchased(productId)) {
            if (isConsumable) {
                mBillingProcess?.consumePurchaseAsync(
                    productId,
                    ConsumeListener(this, activity, productId, billingHandler)
                )
            }
            return
        }


        // Consumable purchases go through PurchaseAfterConsumeListener, which wraps the caller's
        // handler. Non-consumables pass the handler straight to the processor.
        if (isConsumable) {
            val purchaseListener = PurchaseAfterConsumeListener(billingHandler,this@BillingHelper)
            mBillingProcess?.purchase(activity, productId, purchaseListener)
        } else {
            mBillingProcess?.purchase(activity, productId, billingHandler)
        }
    }

    fun subscribe(
        activity: Activity?,
        productId: String,
        billingHandler: SDKBillingPurchaseListener? = null
    ) {
        if (mBillingProcess == null || activity == null) {
            billingHandler?.onBillingFail(productId, 401)
            return
        }

        if (mBillingProcess!!.isSubscribed(productId)) {
            billingHandler?.onBillingFail(productId, 405)
            return
        }
        mBillingProcess?.subscribe(activity, productId, billingHandler)
    }


    fun updateSubscription(
        activity: Activity?,
        oldProductId:String,
        productId: String,
        billingHandler: SDKBillingPurchaseListener? = null
    ) {
        if (mBillingProcess == null || activity == null) {
            billingHandler?.onBillingFail(productId, 401)
            return
        }

        // Only the target productId is checked. Being subscribed to it gives 405, while
        // oldProductId is passed through unchecked.
        if (mBillingProcess!!.isSubscribed(productId)) {
            billingHandler?.onBillingFail(productId, 405)
            return
        }
        mBillingProcess?.updateSubscription(activity,oldProductId, productId, billingHandler)
    }
    fun updateSubscription(
        activity: Activity?,
        oldProductId:String,
        productId: String,
        replacementMode : Int= IkSdkBillingConst.ReplacementMode.CHARGE_FULL_PRICE,
        billingHandler: SDKBillingPurchaseListener? = null
    ) {
        if (mBillingProcess == null || activity == null) {
            billingHandler?.onBillingFail(productId, 401)
            return
        }

        if (mBillingProcess!!.isSubscribed(productId)) {
            billingHandler?.onBillingFail(productId, 405)
            return
        }
        mBillingProcess?.updateSubscription(activity,oldProductId, productId,replacementMode, billingHandler)
    }

    /**
     * Same history query as querySubHistoryAsync, but with product type "inapp" instead of "subs".
     */
    fun queryPurchaseHistoryAsync(listener: SDKOnQueryHistoryListener) {
        mBillingProcess?.querySubHistoryAsync(
            listener,"inapp")
    }



    fun querySubHistoryAsync(listener: SDKOnQueryHistoryListener) {
        mBillingProcess?.querySubHistoryAsync(
            listener,"subs")
    }

    /**
     * Returns false when no processor exists.
     */
    fun isProductPurchased(productId: String): Boolean =
        mBillingProcess?.isPurchased(productId) ?: false


    /**
     * Returns null rather than false before initBilling, so callers can tell "no processor" apart
     * from "disconnected".
     */
    fun isConnected(): Boolean? {
        return mBillingProcess?.isConnected
    }

    /**
     * Checks if the specified feature is supported.
     *
     * @param summary The feature to check.
     * @return [FeatureSupportResult] from the billing process, or null if it is not created yet.
     */
    fun isFeatureSupported(summary: String): FeatureSupportResult? {
        return mBillingProcess?.isFeatureSupported(summary)
    }

    fun isProductSubscribed(productId: String): Boolean =
        mBillingProcess?.isSubscribed(productId) ?: false

    /**
     * Returns true, not false, when no processor has been created yet.
     */
    fun checkInitialized(): Boolean {
        return mBillingProcess?.isInitialized ?: true
    }

    fun release() {
        mBillingProcess?.release()
    }

    /**
     * Checks the stored user billing records against the given ids on a background dispatcher.
     */
    suspend fun checkFailedPurchase(
        activeIapIds:java.util.ArrayList<String>?,
        activeSubIds:java.util.ArrayList<String>?
    ): ArrayList<SdkIapPackageDto> {
        // Locale.US fixes the digits and month handling, so parsing the stored dates does not
        // depend on the device locale.
        val sdf =  SimpleDateFormat("dd/MM/yyyy", Locale.US)
        val failedBuggedPurchase = arrayListOf<SdkIapPackageDto>()
        val allIap = SdkInstance.sdkCache.getListUserBilling()
        // With an empty cache this returns at once and never switches to Dispatchers.Default.
        if (allIap.isEmpty()) return arrayListOf()
        // The result is whatever CheckFailedPurchaseBlock returns. The empty list and the date
        // format are handed to it as inputs.
        return withContext(Dispatchers.Default,
            CheckFailedPurchaseBlock(allIap,failedBuggedPurchase,sdf,activeSubIds,activeIapIds,this,null)
        )
    }

    /**
     * Launches the IAP status check on the main dispatcher.
     *
     * @param billingHandler The listener that receives the IAP status.
     */
    fun checkIAP(
        billingHandler: SDKBillingListener?,
        _isSubscribe : Boolean = false){
        mBillingUiScope.launch(Dispatchers.Main,
            block = CheckIapBlock(this,  billingHandler,  _isSubscribe,null))
    }
    fun reCheckIAP(
        _listener: SDKBillingListener?,
        subscribed : Boolean = false)
    {
        // Exceptions thrown while starting the load are discarded, and the listener is then never
        // called.
        try {
            mBillingProcess?.loadOwnedPurchasesFromGoogleAsync(
                OwnedPurchasesListener(
                    this,
                    _listener, subscribed
                )
            );
        }
        catch (e : Throwable) {

        }
    }

    /**
     * Sets the billing handler listener.
     *
     * @param billingProcess The billing handler to set.
     */
    fun setBillingListener(billingProcess: SDKBillingHandler?) {
        mListener = billingProcess
    }

    /**
     * Sets the first IAP status listener.
     *
     * @param listener The first IAP status listener to set.
     */
    fun setFirstIapStatusListeners(listener: SDKBillingListener?) {
        mFirstIapStatusListener = listener
    }

    /**
     * Adds a handler listener.
     *
     * @param listener The handler listener to add.
     */
    fun addHandlerListener(listener : SDKBillingHandler){
        setBillingListener(listener)
    }

    /**
     * Removes the handler listener.
     *
     * @param handler The handler listener to remove.
     */
    fun removeHandlerListener(handler : SDKBillingHandler?){
        mListener = null
    }



    /**
     * Gets the purchase details for the specified product ID.
     *
     * @param productId The ID of the product.
     * @param listener The listener to handle the result.
     */
    fun getPurchaseDetail(
        productId: String,
        listener:SDKBillingDetailListener<SdkProductDetails>?
    ){
        mBillingProcess?.getPurchaseListingDetailsAsync(productId,
            PurchaseDetailListener(listener)
        )
    }

    /**
     * Gets the subscription details for the specified product ID.
     *
     * @param productId The ID of the product.
     * @param listener The listener to handle the result.
     */
    fun getSubscriptionDetail(
        productId: String,
        listener:SDKBillingDetailListener<SdkProductDetails>?
    ){
        mBillingProcess?.getSubscriptionListingDetailsAsync(productId,
            SubscriptionDetailListener(listener))
    }

    fun getSubscriptionDetails(
        productId: String,
        listener:SDKBillingDetailListener<List<SdkProductDetails>>?
    ){
        mBillingProcess?.getSubscriptionListingDetailsAsync(productId,
            SubscriptionDetailsListener(listener))
    }


    /**
     * Gets the purchase price for the specified product ID.
     *
     * @param productId The ID of the product.
     * @param listener The listener to handle the result.
     */
    @JvmOverloads
    fun getPricePurchase(
        productId: String,
        withoutPriceCode : Int = 0,
        listener: SDKBillingValueListener?
    ) {
        // The price comes from the purchase details. withoutPriceCode defaults to 0 and is passed
        // unchanged to PricePurchaseListener.
        getPurchaseDetail(productId, PricePurchaseListener(withoutPriceCode, listener , this))
    }

    /**
     * Gets the subscription price for the specified product ID.
     *
     * @param productId The ID of the product.
     * @param listener The listener to handle the result.
     */
    @JvmOverloads
    fun getPriceSubscribe(
        productId: String,
        withoutPriceCode: Int = 0,
        listener: SDKBillingValueListener?
    ) {
        getSubscriptionDetail(productId, PriceSubscribeListener(withoutPriceCode, listener, this))
    }


    /**
     * Rounds to a whole number with comma grouping, for example 1234567.6 becomes "1,234,568".
     * Locale.US keeps the separators fixed. If formatting fails, it falls back to Double.toString.
     */
    fun formatValue(l: Double): String {
        return try {
            val decimalFormat = DecimalFormat("#,##0", DecimalFormatSymbols(Locale.US))
            decimalFormat.format(l)
        } catch (e: Exception) {
            l.toString()
        }
    }


    /**
     * Removes the handler listener.
     */
    fun removeHandlerListener(){
        mListener = null
    }

    /**
     * Splits a token into chunks of 90 characters.
     *
     * @param token The token to split.
     * @return A list of token chunks.
     */
    fun splitToken(token: String?): List<String> {
        // Null, empty or whitespace-only tokens give an empty list. A 200-character token gives
        // chunks of 90, 90 and 20.
        if (token == null || token.isBlank()) return arrayListOf()
        return kotlin.runCatching {
            token.chunked(90)
        }.getOrNull() ?: arrayListOf()
    }


    /**
     * Tracks the purchase information.
     *
     * @param productId The ID of the product.
     * @param purchaseInfo The purchase information to track.
     */
    fun trackingIAP(productId: String?, purchaseInfo: PurchaseInfo?) {
        mBillingUiScope.launch(block = TrackingCoroutine(this, purchaseInfo, productId, null))
    }

    fun getMListener(): SDKBillingHandler? {
        return mListener
    }

    companion object {
        const val TAG: String = "BillingHelper:"

        private var instance: BillingHelper? = null
        @JvmStatic
        @Synchronized
        fun getInstance(): BillingHelper {
            return instance ?: BillingHelper().also {
                instance = it
            }
        }
    }
}
