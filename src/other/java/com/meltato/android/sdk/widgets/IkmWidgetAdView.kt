/*
 * Hosts ad content inside a FrameLayout and drives loading it in two stages. The instance entry
 * methods (showBannerAds, loadFullScreenAd, loadNativeWithAdView) reset per-request state and run
 * guard checks: a live activity or context, visibility, and IkmSdkUtils.canShowAds unless the SDK
 * forces ads. They then wrap the caller's listener in an AdsLoadCallback and ask SdkInstance for
 * ad data through a banner or native detail callback. The static companion loaders form the show
 * stage: each records a PRE_SHOW tracking event, prepares shimmer placeholders, and hands this
 * view plus callbacks to the native or banner controller. Fields such as layoutResId,
 * shimmerLayoutResId, adLayout, enableShimmer and screenName are shared state that the loaders and
 * callbacks read, so they must be set before the loaders run.
 */
package com.meltato.android.sdk.widgets

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.annotation.LayoutRes
import callbacks.AdsFailureHandler
import callbacks.AdsLoadCallback
import callbacks.AdsShowCallback
import callbacks.BannerAdsCallback
import callbacks.BannerAdsCoroutine
import callbacks.BannerShowCallback
import callbacks.NativeAdsDetailCallback
import callbacks.NativeAdsListener
import callbacks.NativeAdsShowCallback
import callbacks.NativeAdsViewCallback
import callbacks.ViewShowCallback
import com.meltato.android.sdk.R
import com.meltato.android.sdk.core.SDKDataHolder
import com.meltato.android.sdk.listener.CustomSDKAdsListenerAdapter
import com.meltato.android.sdk.model.dto.ActionAdsName
import com.meltato.android.sdk.model.dto.ActionWithAds
import com.meltato.android.sdk.model.dto.AdsDetail
import com.meltato.android.sdk.model.dto.AdsLayoutType
import com.meltato.android.sdk.model.dto.AdsName
import com.meltato.android.sdk.model.dto.AdsType
import com.meltato.android.sdk.model.dto.BannerAdsDto
import com.meltato.android.sdk.model.dto.BaseLoadedAdsDto
import com.meltato.android.sdk.model.dto.StatusAdsResult
import com.meltato.android.sdk.utils.IkmSdkUtils
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.google.sdk_bmik.AdsLogger
import com.jalderex.backgroundanimewallpaperaiphoto.MainActivity
import core.ActivityTracker
import core.SdkInstance
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import tracking.AdsUtils
import java.lang.ref.WeakReference

/**
 * Both constructors take an AttributeSet, so the view is built from XML or with explicit
 * attributes, and each one runs the attribute inflation. The class is open so subclasses can
 * override enableShimmer.
 */
open class IkmWidgetAdView : FrameLayout {

    /**
     * The default is replaced by setupAdLayout with a fixed id and by loadFullScreenAd with the
     * splash layout, so its value depends on which entry method ran last.
     */
    @LayoutRes
    var layoutResId: Int = R.layout.ikmsdk_native_ad_custom_layout
    /**
     * A value of 0 tells the custom native loaders to hide the placeholder instead of inflating a
     * shimmer. loadFullScreenAd sets it to 0 and setupAdLayout restores the default.
     */
    @LayoutRes
    var shimmerLayoutResId: Int = R.layout.ikmsdk_shimmer_placeholder

    @LayoutRes
    val defaultLayoutResId = R.layout.ikmsdk_banner
    var container: ViewGroup? = null
    /**
     * Written only by setCcAdView, which ignores DTOs without a loaded ad. destroyCurrentAds
     * destroys its loadedAd when that is a NativeAd.
     */
    var loadedAdsDto: BaseLoadedAdsDto<*>? = null
    var adLayout: IkmWidgetAdLayout? = null

    /**
     * Typed as Any, so destroyCurrentAds checks it for NativeAd before destroying it.
     */
    var currentAdViewItem: Any? = null
    /**
     * showBannerAds stores the tracking screen here, but the native entry methods store the screen
     * argument. loadFullScreenAd then uses this field as the fetch key.
     */
    var screenName = ""

    /**
     * Every entry method resets this to false before its guard checks, so a new request never
     * starts out marked as showing.
     */
    var adShowing = false
    /**
     * The static loaders read this: false hides the placeholder groups entirely, and true lets
     * shimmerLayoutResId decide.
     */
    open var enableShimmer = true

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        inflateAttributeLayout(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        inflateAttributeLayout(context, attrs)
    }

    /**
     * Inflation happens only when attributes are present and define layoutOfAd. A missing resource
     * id comes back as the -1 default and falls back to a fixed layout id. The layout is attached
     * to this view, so it becomes child 0, which destroyNativeAds later searches.
     */
    private fun inflateAttributeLayout(context: Context, attrs: AttributeSet?) {
        if (attrs != null) {
            val typedArray: TypedArray = context.obtainStyledAttributes(attrs, R.styleable.IkmWidgetAdView)
            if (typedArray.hasValue(R.styleable.IkmWidgetAdView_layoutOfAd)) {
                var layoutId = typedArray.getResourceId(
                    R.styleable.IkmWidgetAdView_layoutOfAd, -1
                )
                if (layoutId != -1) {
                    LayoutInflater.from(context).inflate(
                        layoutId, this, true
                    )
                } else {
                    LayoutInflater.from(context).inflate(
                        2131558589, this, true
                    )
                }
            }
            // Recycled on every path that obtained the TypedArray, including when layoutOfAd is
            // absent.
            typedArray.recycle()
        }
    }

    /**
     * Acts only on NativeAd instances. It destroys the ad, then looks for a NativeAdView either
     * directly under the first child or one level deeper, covering both nesting depths. Any
     * Throwable is swallowed so teardown never propagates, but an exception from ad.destroy skips
     * the view cleanup.
     */
    private fun destroyNativeAds(ad: Any?) {
        if (ad is NativeAd) {
            try {
                ad.destroy()
                val firstChild = getChildAt(0) as? ViewGroup
                (firstChild?.getChildAt(0) as? NativeAdView)?.destroy()
                (((firstChild?.getChildAt(0) as? ViewGroup)?.getChildAt(0)) as? NativeAdView)?.destroy()
            } catch (_: Throwable) {
            }
        }
    }

    /**
     * Both the loaded DTO's ad and the current view item are passed, and non-native values are
     * ignored by destroyNativeAds.
     */
    public fun destroyCurrentAds() {
        destroyNativeAds(loadedAdsDto?.loadedAd)
        destroyNativeAds(currentAdViewItem)
    }

    /**
     * The guards run in order: no current activity, then a GONE view, then canShowAds with the
     * force-show override. Each failure calls onAdsLoadFail synchronously and returns before any
     * fetch. For example, canShowAds false with isForceShowAds true still proceeds to
     * getBannerAdsDto. The value 0 passed to AdsLoadCallback distinguishes this path from
     * loadFullScreenAd (1) and loadNativeWithAdView (2).
     */
    fun showBannerAds(trackingScreen: String, screen: String?, adCallback: CustomSDKAdsListenerAdapter?) {
        ActivityTracker.currentActivity()
        val container = ActivityTracker.currentActivity()
        // screenName is assigned before the guards, so it is updated even when the request fails
        // immediately.
        screenName = trackingScreen
        adShowing = false
        val callback = AdsLoadCallback(adCallback, this, 0)

        if (container == null) {
            AdsLogger.logDebug("IkmWidgetAdView handleShowBannerAdsType viewGroup not active")
            callback.onAdsLoadFail()
            return
        }

        // Only GONE is rejected; an INVISIBLE view passes and continues to fetch.
        if (visibility == View.GONE) {
            AdsLogger.logDebug("IkmWidgetAdView handleShowBannerAdsType viewGroup not active")
            callback.onAdsLoadFail()
            return
        }

        if (!IkmSdkUtils.canShowAds()) {
            AdsLogger.logDebug("IkmWidgetAdView can not show")
            if (! SdkInstance.holder.getInstance().isForceShowAds()) {
                callback.onAdsLoadFail()
                return
            }
        }

        // The current activity is passed as the container, together with a normal layout type, and
        // the fetch is keyed by the tracking screen.
        val bannerCallback = BannerAdsCallback(
            callback,  this, container, trackingScreen, screen, AdsLayoutType.NORMAL_LAYOUT
        )

        SdkInstance.holder.getInstance().getBannerAdsDto(trackingScreen, bannerCallback)
    }



    /**
     * Resetting shimmerLayoutResId here undoes the 0 that loadFullScreenAd leaves behind, so later
     * custom native loads show a shimmer again.
     */
    fun setupAdLayout(layout : IkmWidgetAdLayout?) {
        layoutResId = 2131558598
        adLayout = layout
        shimmerLayoutResId = R.layout.ikmsdk_shimmer_placeholder
    }

    /**
     * Prepares a full-screen native load using the splash layout and no shimmer. Unlike the other
     * entry methods it checks only that the context is non-null and skips the visibility check. It
     * builds a preset AdsDetail for the callback and fetches native detail keyed by screen.
     */
    fun loadFullScreenAd(
        context: Context?,
        layout: IkmWALF?,
        screen: String,
        trackingScreen: String,
        adCallback: CustomSDKAdsListenerAdapter?
    ) {
        layoutResId = R.layout.ikmsdk_splash
        adLayout = layout
        // Zero makes loadNativeAdsCustom hide the placeholder instead of inflating a shimmer.
        shimmerLayoutResId = 0 // 0 hides the shimmer placeholder
        screenName = screen
        adShowing = false

        val callback = AdsLoadCallback(adCallback, this, 1)
        if (context == null) {
            AdsLogger.logDebug("IkmWidgetAdView loadAdFS viewGroup not active")
            callback.onAdsLoadFail()
            return
        }

        if (!IkmSdkUtils.canShowAds()) {
            AdsLogger.logDebug("IkmWidgetAdView loadAdFS can not show")
            if (! SdkInstance.holder.getInstance().isForceShowAds()) {
                callback.onAdsLoadFail()
                return
            }
        }

        // The preset detail is wrapped in a mutable Ref holder shared with the callback. Note that
        // the callback receives trackingScreen before screen in its argument order.
        val bannerCallback = NativeAdsDetailCallback(
            this, Ref.ObjectRef<AdsDetail>().apply {
                // The preset marks the ad as AdMob-mediated, of native type, and from the
                // waterfall; only unitId comes from stored configuration.
                element = AdsDetail(
                    mediationAds = AdsName.AD_MOB.value,
                    unitId =
                    if (!"V2bNaARhAU61pZy3sb/WJ2qwQS4w/11RpUaPGjhDCBhgufY2lzR2twFzaU1nycms".isBlank())
                        try {
                            // A null result or any Throwable from the lookup leaves unitId as an
                            // empty string, so building the detail never fails.
                            SDKDataHolder.instance.getDefaultString("V2bNaARhAU61pZy3sb/WJ2qwQS4w/11RpUaPGjhDCBhgufY2lzR2twFzaU1nycms") ?: ""
                        } catch (e: Throwable) {
                            try {
                                Result.failure<Unit>(e)
                            } catch (_: Exception) {
                            }
                            ""
                        }
                    else "",
                    type = AdsType.NATIVE_AD.value,
                    fromWaterfall = true
                )
            }, callback, context, trackingScreen, screen, layout
        )

        // screenName was set to screen a few lines above, so the fetch is keyed by screen, not by
        // trackingScreen.
        SdkInstance.holder.getInstance().getNativeAdsDetailDto(this.screenName, bannerCallback)
    }

    /**
     * Resolves a container from the current activity, falling back to the given activity. It
     * applies setupAdLayout before the guards, so the layout and shimmer settings change even when
     * the request fails. It fetches banner data keyed by screen, with a callback that carries the
     * supplied IkmNativeAdView.
     */
    fun loadNativeWithAdView(
        context: MainActivity?,
        layout: IkmWidgetAdLayout?,
        screen: String,
        trackingScreen: String,
        adView: IkmNativeAdView?,
        adCallback: CustomSDKAdsListenerAdapter?
    ) {
        // The reference is read right after it is created, so this yields the passed activity, or
        // null when none was given.
        val weakContext: Context? = WeakReference<Context>(context).get()
        // A null current activity falls back to the argument; only when both are null does the
        // first guard fail.
        val container = ActivityTracker.currentActivity() ?: weakContext
        screenName = screen
        setupAdLayout(layout)
        adShowing = false

        val callback = AdsLoadCallback(adCallback, this, 2)

        if (container == null) {
            AdsLogger.logDebug("IkmWidgetAdView loadNativeWithAdView viewGroup not active")
            callback.onAdsLoadFail()
            return
        }

        if (visibility == View.GONE) {
            AdsLogger.logDebug("IkmWidgetAdView loadNativeWithAdView viewGroup not active")
            callback.onAdsLoadFail()
            return
        }

        if (!IkmSdkUtils.canShowAds()) {
            AdsLogger.logDebug("IkmWidgetAdView loadNativeWithAdView can not show")
            if (! SdkInstance.holder.getInstance().isForceShowAds()) {
                callback.onAdsLoadFail()
                return
            }
        }

        val bannerCallback = NativeAdsDetailCallback(
            callback, this, context, container, screen, trackingScreen, adView
        )
        SdkInstance.holder.getInstance().getBannerAdsDto(screen, bannerCallback)
    }

    /**
     * A null DTO, or one whose loadedAd is null, leaves the previously stored DTO in place.
     */
    fun setCcAdView(loadAdsDto: BaseLoadedAdsDto<*>?) {
        if (loadAdsDto?.loadedAd == null) return
        loadedAdsDto = loadAdsDto
    }

    /**
     * Each static loader follows the same shape. It resolves the context, fails fast through
     * onAdsLoadFail if it is null, and builds an AdsFailureHandler with a distinct code (1 for
     * banner, 2 native, 3 custom, 4 custom with view, 5 native banner). It then tracks PRE_SHOW
     * and calls the controller, and an exception in that block runs the failure handler and logs
     * the error.
     */
    companion object {

        /**
         * Shows a native banner through the native controller, using show and view callbacks with
         * mode 1, where loadNativeAds uses mode 0.
         */
        @JvmStatic
        fun loadNativeBannerAds(
            view: IkmWidgetAdView,
            context: Context,
            container: ViewGroup,
            key: String,
            screenName: String?,
            layoutType: AdsLayoutType,
            adsDetail: AdsDetail?,
            loadAdsDto: BannerAdsDto?,
            adCallback: CustomSDKAdsListenerAdapter?
        ) {
            // The null-context path returns before any tracking, so no PRE_SHOW event is recorded
            // for it.
            val target = WeakReference(context).get() ?: run {
                AdsLogger.log("IkmWidgetAdView loadNativeBannerAds , context null")
                adCallback?.onAdsLoadFail()
                return
            }
            val failureHandler = AdsFailureHandler(adCallback, 5)
            try {
                // Tracking sits inside the try, so an exception from it also triggers
                // failureHandler, and the show is never attempted.
                AdsUtils.trackAdsAction(ActionAdsName.NATIVE_BANNER, StatusAdsResult.PRE_SHOW, screenName, ActionWithAds.SHOW_ADS, null)

                val showCallback = AdsShowCallback(
                    view, loadAdsDto, adCallback, target, key, screenName, 1
                )
                AdsLogger.log("IkmWidgetAdView loadNativeBannerAds ,start show")
                SdkInstance.holder.getInstance().nativeAdsController?.showNativeBannerAds(
                    target,
                    container,
                    key,
                    adsDetail,
                    screenName,
                    showCallback,
                    layoutType,
                    true,
                    ViewShowCallback(view, 1)
                )
            } catch (ex: Exception) {
                failureHandler()
                AdsLogger.log("IkmWidgetAdView loadNativeBannerAds ,${AdsUtils.errorMessage(ex)}")
            }
        }

        /**
         * Same flow as loadNativeBannerAds but takes an AdsLoadCallback. It tracks the NATIVE
         * action and passes a NativeAdsListener with mode 0 to receive view events.
         */
        @JvmStatic
        fun loadNativeAds(
            view: IkmWidgetAdView,
            context: Context,
            container: ViewGroup,
            key: String,
            screenName: String?,
            layoutType: AdsLayoutType,
            adsDetail: AdsDetail?,
            loadAdsDto: BannerAdsDto?,
            adCallback: AdsLoadCallback?
        ) {
            val target = WeakReference(context).get() ?: run {
                AdsLogger.log("IkmWidgetAdView loadNativeAds , context null")
                adCallback?.onAdsLoadFail()
                return
            }
            val failureHandler = AdsFailureHandler(adCallback, 2)

            try {
                AdsUtils.trackAdsAction(ActionAdsName.NATIVE, StatusAdsResult.PRE_SHOW, screenName, ActionWithAds.SHOW_ADS, null)

                val nativeCallback = AdsShowCallback(
                    view, loadAdsDto,
                    adCallback,
                    target, key, screenName, 0
                )

                AdsLogger.log("IkmWidgetAdView loadNativeAds ,start show")
                SdkInstance.holder.getInstance().nativeAdsController?.showNativeAds(
                    target,
                    container,
                    key,
                    adsDetail,
                    screenName,
                    nativeCallback,
                    layoutType,
                    true,
                    NativeAdsListener(adCallback, view, 0)
                )
            } catch (ex: Exception) {
                failureHandler()
                AdsLogger.log("IkmWidgetAdView loadNativeAds ,${AdsUtils.errorMessage(ex)}")
            }
        }

        /**
         * Prepares the frAdplaceholder shimmer, then shows a native ad using the supplied custom
         * layout. All placeholder calls use safe calls, so a container without frAdplaceholder
         * skips the shimmer silently and passes null to the controller.
         */
        @JvmStatic
        fun loadNativeAdsCustom(
            view: IkmWidgetAdView,
            context: Context,
            container: ViewGroup,
            key: String,
            screenName: String?,
            adsDetail: AdsDetail?,
            loadAdsDto: BannerAdsDto?,
            adLayout: IkmWidgetAdLayout?,
            adCallback: AdsLoadCallback?
        ) {
            val target = WeakReference(context).get() ?: run {
                AdsLogger.log("IkmWidgetAdView loadNativeAdsCustom , context null")
                adCallback?.onAdsLoadFail()
                return
            }
            val frAdplaceholder = container.findViewById<ViewGroup>(
                R.id.frAdplaceholder
            )
            // Example: with enableShimmer true and shimmerLayoutResId 0, as after
            // loadFullScreenAd, the placeholder is made visible and then hidden again. With a
            // nonzero id, its old children are removed and a fresh shimmer is added.
            if (view.enableShimmer) {
                frAdplaceholder?.visibility = View.VISIBLE
                if (view.shimmerLayoutResId == 0) {
                    frAdplaceholder?.visibility = View.GONE
                } else {
                    frAdplaceholder?.removeAllViews()
                    // Inflating with a null root and no attachment means the shimmer's root layout
                    // parameters from XML are not applied before addView.
                    val shimmerView = LayoutInflater.from(target).inflate(
                        view.shimmerLayoutResId,
                        null, false
                    )
                    frAdplaceholder?.addView(shimmerView)
                }
            } else {
                frAdplaceholder?.visibility = View.GONE
            }
            // The placeholder is passed to the controller, and NativeAdsListener mode 1
            // distinguishes this path from loadNativeAds.
            val failureHandler = AdsFailureHandler(adCallback, 3)
            try {
                AdsUtils.trackAdsAction(ActionAdsName.NATIVE, StatusAdsResult.PRE_SHOW, screenName, ActionWithAds.SHOW_ADS, null)

                val nativeCallback = NativeAdsShowCallback(
                    view, loadAdsDto,
                    adCallback,
                    target, key, screenName
                )

                AdsLogger.log("IkmWidgetAdView loadNativeAdsCustom ,start show")
                SdkInstance.holder.getInstance().nativeAdsController?.showNativeAdsCustom(
                    target,
                    container,
                    frAdplaceholder,
                    key,
                    adsDetail,
                    screenName,
                    nativeCallback,
                    true,
                    AdsLayoutType.NORMAL_LAYOUT,
                    adLayout,
                    NativeAdsListener(adCallback, view, 1)
                )
            } catch (ex: Exception) {
                failureHandler()
                AdsLogger.log("IkmWidgetAdView loadNativeAdsCustom ,${AdsUtils.errorMessage(ex)}")
            }
        }

        /**
         * Uses the same shimmer preparation as loadNativeAdsCustom, then shows into a
         * caller-supplied IkmNativeAdView. Here the callback wraps only the listener, the view
         * reports through a ViewShowCallback with mode 0, and adsDetail comes before key in the
         * controller call.
         */
        @JvmStatic
        fun loadNativeAdsCustomWithAdView(
            view: IkmWidgetAdView,
            context: Context,
            container: ViewGroup,
            key: String,
            screenName: String?,
            adsDetail: AdsDetail?,
            adLayout: IkmWidgetAdLayout?,
            adsLayout: IkmNativeAdView?,
            adCallback: AdsLoadCallback?
        ) {
            val target = WeakReference(context).get() ?: run {
                AdsLogger.log("IkmWidgetAdView loadNativeAdsCustomWithAdView , context null")
                adCallback?.onAdsLoadFail()
                return
            }
            val frAdplaceholder = container.findViewById<ViewGroup>(
                R.id.frAdplaceholder
            )
            if (view.enableShimmer) {
                frAdplaceholder?.visibility = View.VISIBLE
                if (view.shimmerLayoutResId == 0) {
                    frAdplaceholder?.visibility = View.GONE
                } else {
                    frAdplaceholder?.removeAllViews()
                    val shimmerView = LayoutInflater.from(target).inflate(
                        view.shimmerLayoutResId,
                        null,
                        false
                    )
                    frAdplaceholder?.addView(shimmerView)
                }
            } else {
                frAdplaceholder?.visibility = View.GONE
            }
            val failureHandler = AdsFailureHandler(adCallback, 4)
            try {
                AdsUtils.trackAdsAction(ActionAdsName.NATIVE, StatusAdsResult.PRE_SHOW, screenName, ActionWithAds.SHOW_ADS, null)

                val nativeCallback = NativeAdsViewCallback(adCallback)

                AdsLogger.log("IkmWidgetAdView loadNativeAdsCustomWithAdView ,start show")
                SdkInstance.holder.getInstance().nativeAdsController?.showNativeAdsWithAdView(
                    target,
                    container,
                    frAdplaceholder,
                    adsDetail,
                    key,
                    screenName,
                    nativeCallback,
                    adLayout,
                    adsLayout,
                    ViewShowCallback(view, 0)
                )
            } catch (ex: Exception) {
                failureHandler()
                AdsLogger.log("IkmWidgetAdView loadNativeAdsCustomWithAdView ,${AdsUtils.errorMessage(ex)}")
            }
        }

        /**
         * Shows a banner, optionally collapsible, after toggling the banner shimmer and clearing
         * the banner slot. An exception inside the inner block is only logged, so failureHandler
         * runs only for exceptions outside it, such as from trackAdsAction.
         */
        @JvmStatic
        fun loadBannerAds(
            view: IkmWidgetAdView,
            context: Context,
            container: ViewGroup,
            key: String,
            screenName: String?,
            adsDetail: AdsDetail?,
            loadAdsDto: BannerAdsDto?,
            collapsible: Boolean,
            adCallback: CustomSDKAdsListenerAdapter?
        ) {
            val target = WeakReference(context).get() ?: run {
                AdsLogger.log("IkmWidgetAdView loadBannerAds , context null")
                adCallback?.onAdsLoadFail()
                return
            }
            val failureHandler = AdsFailureHandler(adCallback, 1)

            try {
                AdsUtils.trackAdsAction(ActionAdsName.BANNER, StatusAdsResult.PRE_SHOW, screenName, ActionWithAds.SHOW_ADS, null)

                try {
                    // Only visibility is toggled here; no shimmer layout is inflated for banners,
                    // and shimmerLayoutResId plays no part.
                    val shimmerView = container.findViewById<View?>(
                        R.id.frAdplaceholderBannerParent
                    )
                    if (view.enableShimmer) {
                        shimmerView?.visibility = View.VISIBLE
                    } else {
                        shimmerView?.visibility = View.GONE
                    }
                    val viewGroup = container.findViewById<FrameLayout>(
                        R.id.frAdplaceholderBanner
                    )
                    // Clears any previous banner before the controller shows the new one.
                    viewGroup?.removeAllViews()
                    // The callback receives the shimmer view, the failure handler and the listener
                    // together.
                    val bannerCallback = BannerShowCallback(
                        shimmerView, loadAdsDto, view, target, key, screenName, failureHandler, adCallback
                    )

                    SdkInstance.holder.getInstance().bannerAdsController?.showBannerAds(
                        target,
                        container,
                        key,
                        adsDetail,
                        collapsible,
                        screenName,
                        true,
                        bannerCallback
                    )
                } catch (e: Exception) {
                    AdsLogger.log("IkmWidgetAdView loadBannerAds,reinflate shimmer: ${AdsUtils.errorMessage(e)}")
                }

            } catch (ex: Exception) {
                failureHandler()
                AdsLogger.log("IkmWidgetAdView loadBannerAds ,${AdsUtils.errorMessage(ex)}")
            }
        }

        /**
         * Launches BannerAdsCoroutine on the main dispatcher in a new scope and returns at once.
         * Results reach adCallback only through that coroutine.
         */
        @JvmStatic
        fun loadBannerAdsAsync(
            view: IkmWidgetAdView,
            loadAdsDto: BannerAdsDto?,
            adCallback: CustomSDKAdsListenerAdapter?,
            context: Context,
            key: String,
            screenName: String?,
        ) {
            CoroutineScope(Dispatchers.Main).launch(
                block = BannerAdsCoroutine(
                    adCallback,
                    loadAdsDto,
                    context,
                    view,
                    key,
                    screenName
                )
            )
        }
    }
}
