/*
 * Manages AdMob banner and interstitial ads for the app, with a fallback ad unit for each. After
 * the constructor sizes the banner, `initAdMob` (reached through `checkInit`) initializes
 * MobileAds once on an IO coroutine and then sets the static `isInit` flag. It then creates the
 * main and fallback banner views, attaches them through `addToLayout`, preloads ads and starts the
 * game. Banner failures schedule one delayed retry at a time, switching to the fallback view
 * first. `ASFullScreenAd` runs a similar load, retry and show cycle for interstitials. Consent,
 * pause and resume are forwarded to optional mediation SDKs through reflection, so a missing SDK
 * is only logged.
 */
package com.bririmex.core

import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.RelativeLayout
import com.applovin.sdk.AppLovinPrivacySettings
import com.facebook.ads.AdSettings
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.google.android.gms.ads.initialization.AdapterStatus
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.unity3d.ads.metadata.MetaData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.lang.reflect.Method
import java.util.Calendar
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs
import kotlin.math.max

/**
 * Holds the banner state for two `AdView`s plus one interstitial holder. Several flags (`isInit`,
 * `m_isBannerViewInit`, `preloadAds`, `isUseSound`) live in the companion, so they are shared by
 * every instance.
 */
class ASAdManager {
    /**
     * Thirty seconds in milliseconds. The retry code divides it by 1000 and passes the result as
     * the default seconds for the remote config key of the same name.
     */
    val BANNER_AD_TIME_TO_WAIT_BEFORE_TRY_AGAIN: Int = 30 * 1000
    /**
     * Computed by `initBannerSize` and required non-null by `newBannerView`, which reads it with
     * `!!`.
     */
    var m_adSize: AdSize? = null
    var m_adWidth: Int = 0
    /**
     * Pixel height of the banner. It stays 0 until `initBannerSize` runs, and `bannerSize` then
     * substitutes 50dp.
     */
    var m_adHeight: Int = 0
    /**
     * Banner unit id. Views are created and attached only when it is longer than 10 characters.
     */
    var m_adId: String?
    var m_fullscreenAdID: String
    /**
     * Fallback banner unit id. When it is null or empty, no fallback view is created and failures
     * never switch to it.
     */
    var m_adBackId: String?
    var m_fullscreenAdBackID: String
    /**
     * True only between an `onAdLoaded` and the next failure, resume, forced reload or banner
     * reset. Together with `m_lastBannerLoadedTime` it decides `isBannerAdValid`.
     */
    private var m_adBannerLoaded = false
    /**
     * Set on the first failure when a fallback id exists, and cleared by the next successful load.
     * While it is true, `loadAdIntoView` targets the fallback view.
     */
    var m_loadFallback: Boolean = false
    /**
     * Consecutive banner failures. It is reset to 0 on a load; while it is below 3, retries wait
     * only 5 seconds.
     */
    var m_bannerLoadingFailCount: Int = 0
    private var m_viewMain: AdView? = null
    private var m_viewFallback: AdView? = null
    /**
     * The view last chosen for loading or showing. A null value makes `resume`, `hideAdView`,
     * `reloadBanner` and `resetBanner` do no banner work.
     */
    private var m_viewCurrent: AdView? = null
    /**
     * Epoch seconds of the last banner request or load. -1 means none, and `resetBanner` uses 0;
     * both values lift the 5 second throttle.
     */
    var m_lastBannerLoadedTime: Long = -1
    var m_fullscreen: ASFullScreenAd? = null
    /**
     * True while a delayed banner retry is pending, so further failures do not queue a second one.
     */
    var m_reloadBannerActive: Boolean = false
    /**
     * Visibility last requested through `hideAdView`. `onAdLoaded` reveals the loaded view only
     * when this is true.
     */
    private var m_isBannerVisible: Boolean = false
    /**
     * Makes the body of `initAdMob` run at most once per manager, even when it is called from
     * several threads.
     */
    private val isMobileAdsInitializeCalled: AtomicBoolean = AtomicBoolean(false)

    /**
     * Resets the shared `isInit`, so a new manager loads nothing until its own `initAdMob`
     * completes. The banner size is computed here because `newBannerView` needs it.
     */
    constructor(adId: String?, fullscreenAdID: String, adBackId: String?, fullscreenAdBackID: String) {
        log("create")
        isInit = false

        this.m_adId = adId
        this.m_fullscreenAdID = fullscreenAdID
        this.m_adBackId = adBackId
        this.m_fullscreenAdBackID = fullscreenAdBackID

        initBannerSize()
    }

    /**
     * Each SDK is handled in its own try block, so a missing or failing SDK does not stop the
     * others. `enableAds` maps to the consent setting and `limitPersonalisedAds` to the
     * do-not-sell or limited-use setting.
     */
    fun applyConsentMediation(enableAds: Boolean, limitPersonalisedAds: Boolean) {
        // `getMethod` matches a primitive `boolean` parameter only with the primitive class.
        // `Boolean::class.java` would be `java.lang.Boolean` and the lookup would fail.
        val booleanType = Boolean::class.javaPrimitiveType
        val activity = ASCore.core.context()

        // the mediation SDKs are optional, so they are reached via reflection
        try {
            // Both calls are static, hence the null receiver. The do_not_sell value is passed as
            // the text form of the flag, "true" or "false".
            val ironSource = Class.forName("com.ironsource.mediationsdk.IronSource")
            ironSource.getMethod("setConsent", booleanType).invoke(null, enableAds)
            ASCore.log(TAG, "IronSource: setConsent called with " + enableAds)
            ironSource.getMethod("setMetaData", String::class.java, String::class.java)
                .invoke(null, "do_not_sell", limitPersonalisedAds.toString())
            ASCore.log(TAG, "IronSource: setMetaData 'do_not_sell' called with " + limitPersonalisedAds)
        } catch (e: ClassNotFoundException) {
            ASCore.log(TAG, "IronSource SDK not found, skipping consent update for IronSource.")
        } catch (e: NoSuchMethodException) {
            ASCore.logE(TAG, "IronSource SDK method not found: " + e.message)
        } catch (e: Exception) {
            ASCore.sendBug(e)
        }

        try {
            // AppLovin receives consent as `enableAds` and do-not-sell as `limitPersonalisedAds`,
            // both together with the context.
            AppLovinPrivacySettings::class.java.getMethod("setHasUserConsent", booleanType, Context::class.java)
                .invoke(null, enableAds, activity)
            ASCore.log(TAG, "AppLovin: setHasUserConsent called with " + enableAds)
            AppLovinPrivacySettings::class.java.getMethod("setDoNotSell", booleanType, Context::class.java)
                .invoke(null, limitPersonalisedAds, activity)
            ASCore.log(TAG, "AppLovin: setDoNotSell called with " + limitPersonalisedAds)
        } catch (e: ClassNotFoundException) {
            ASCore.log(TAG, "AppLovin SDK (AppLovinPrivacySettings) not found, skipping consent update for AppLovin.")
        } catch (e: NoSuchMethodException) {
            ASCore.logE(TAG, "AppLovin SDK method not found in AppLovinPrivacySettings: " + e.message)
        } catch (e: Exception) {
            ASCore.sendBug(e)
        }

        try {
            // With `limitPersonalisedAds`, the single option "LDU" is set. Otherwise an empty
            // array is passed, which clears any option set earlier.
            val method: Method = AdSettings::class.java.getMethod("setDataProcessingOptions", Array<String>::class.java)
            if (limitPersonalisedAds) {
                method.invoke(null, arrayOf("LDU"))
                ASCore.log(TAG, "Meta: setDataProcessingOptions called with LDU")
            } else {
                method.invoke(null, arrayOf<String>())
                ASCore.log(TAG, "Meta: setDataProcessingOptions cleared")
            }
        } catch (e: ClassNotFoundException) {
            ASCore.log(TAG, "Meta SDK not found, skipping consent update.")
        } catch (e: NoSuchMethodException) {
            ASCore.logE(TAG, "Meta SDK method not found: " + e.message)
        } catch (e: Exception) {
            ASCore.sendBug(e)
        }

        try {
            // Unity settings are collected on one `MetaData` object and take effect only on
            // `commit`. For example, enableAds=true and limitPersonalisedAds=true give
            // gdpr.consent=true and privacy.consent=false.
            val metaData = MetaData::class.java.getConstructor(Context::class.java).newInstance(ASCore.core.context())
            val setMethod: Method = MetaData::class.java.getMethod("set", String::class.java, Any::class.java)
            setMethod.invoke(metaData, "gdpr.consent", enableAds)
            val privacyConsent = !limitPersonalisedAds
            setMethod.invoke(metaData, "privacy.consent", privacyConsent)
            MetaData::class.java.getMethod("commit").invoke(metaData)
            ASCore.log(TAG, "Unity: MetaData gdpr.consent=" + enableAds + ", privacy.consent=" + privacyConsent + " committed")
        } catch (e: ClassNotFoundException) {
            ASCore.log(TAG, "Unity MetaData class not found, skipping Unity consent update.")
        } catch (e: Exception) {
            ASCore.sendBug(e)
        }
    }

    /**
     * A loaded banner counts as fresh for 20 seconds. For example, a load at second 1000 checked
     * at 1015 gives delta 15, which is valid, so no new request is made; checked at 1021 it gives
     * 21 and a new request is allowed.
     */
    private fun isBannerAdValid(): Boolean {
        if (!this.m_adBannerLoaded) {
            return false
        }
        val delta: Long = abs(this.currentTimeSec - this.m_lastBannerLoadedTime)
        ASCore.log(TAG, "banner ad loaded before " + delta + " sec")

        return delta <= 20
    }

    /**
     * Requests a banner for the main or fallback view on the UI thread. It does nothing before
     * init or before `addToLayout` has marked the views attached. `preloadAd` lets a hidden view
     * load anyway.
     */
    fun loadAdIntoView(preloadAd: Boolean = false) {
        if (!isInit || !m_isBannerViewInit) {
            return
        }
        ASTask.runUI {
            try {
                // The main view is the default target. The fallback view is used only while
                // `m_loadFallback` is set, its id is non-empty and the view exists.
                var viewNeeded = m_viewMain
                if (m_loadFallback && !m_adBackId.isNullOrEmpty() && (m_viewFallback != null)) {
                    viewNeeded = m_viewFallback
                    // The fallback view inherits the main view's visibility before the main view
                    // is hidden, so switching units does not change what the user sees.
                    val isMainViewVisible = m_viewMain != null && m_viewMain!!.getVisibility() == View.VISIBLE
                    m_viewMain!!.setVisibility(View.GONE)
                    if (m_viewFallback != null) {
                        m_viewFallback!!.setVisibility(if (isMainViewVisible) View.VISIBLE else View.GONE)
                    }
                }

                // The current view is updated even when no request follows, so later retries and
                // show calls act on the chosen view.
                m_viewCurrent = viewNeeded
                // A hidden view is loaded only when preloading or in fallback mode. Otherwise
                // hidden banners make no requests.
                if (viewNeeded != null &&
                    (viewNeeded.getVisibility() == View.VISIBLE || preloadAd || m_loadFallback)
                ) {
                    // The request time is stamped before loading, so a second call within 5
                    // seconds is treated as a load in flight. For example, a request at t=100
                    // blocks calls at t=103 but not at t=106. The -1 or 0 values left by a failure
                    // or reset always pass this check.
                    if (abs(currentTimeSec - m_lastBannerLoadedTime) > 5) {
                        // A banner loaded within the last 20 seconds is kept instead of being
                        // replaced.
                        if (!isBannerAdValid()) {
                            m_lastBannerLoadedTime = currentTimeSec
                            ASCore.log(TAG, "start ad banner loading")
                            viewNeeded.loadAd(request)
                        }
                    } else {
                        ASCore.log(
                            TAG,
                            "ad banner is already loading an ad"
                        )
                    }
                }
            } catch (e: Exception) {
                ASCore.sendBug(e)
            }
        }
    }

    /**
     * Converts the window width to dp for an anchored adaptive banner. On API 30 and above the
     * current window bounds are used, otherwise the display width. For example, 1080 px at density
     * 2.75 gives 392 dp. Any exception falls back to the standard `AdSize.BANNER`.
     */
    private val adaptiveAdSize: AdSize
        get() {
            try {
                val displayMetrics = ASCore.core.context().getResources().getDisplayMetrics()
                val adWidthPixels: Int
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    val windowManager: WindowManager = ASCore.core.context().getWindowManager()
                    val metrics = windowManager.getCurrentWindowMetrics()
                    adWidthPixels = metrics.getBounds().width()
                } else {
                    adWidthPixels = displayMetrics.widthPixels
                }

                val adWidth = (adWidthPixels / displayMetrics.density).toInt()
                return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(ASCore.core.context(), adWidth)
            } catch (e: Exception) {
                ASCore.sendBug(e)
            }
            return AdSize.BANNER
        }

    /**
     * Each view gets its own listener, so `owner` tells which view reported a result and which
     * view to reveal.
     */
    private fun makeBannerListener(owner: AdView): AdListener {
        return object : AdListener() {
            override fun onAdFailedToLoad(adError: LoadAdError) {
                super.onAdFailedToLoad(adError)

                // The error code is translated to a name only in debug builds. Failures while
                // formatting are logged and ignored.
                if (ASCore.isDebug()) {
                    try {
                        ASCore.log(
                            TAG, """
         banner ad failed to load 
         Name: ${
                                when (adError.code) {
                                    AdRequest.ERROR_CODE_INTERNAL_ERROR -> "INTERNAL_ERROR"
                                    AdRequest.ERROR_CODE_INVALID_REQUEST -> "INVALID_REQUEST"
                                    AdRequest.ERROR_CODE_NETWORK_ERROR -> "NETWORK_ERROR"
                                    AdRequest.ERROR_CODE_NO_FILL -> "NO_FILL"
                                    else -> "UNKNOWN"
                                }
                            }
         Domain: ${adError.getDomain()}
         Message: ${adError.getMessage()}
         Code: ${adError.getCode()}
         Owner: ${if (owner == m_viewMain) "MAIN" else "FALLBACK"}"
     """.trimIndent()
                        )
                    } catch (e: java.lang.Exception) {
                        ASCore.logE(TAG, "error while getting LoadAdError")
                    }
                }
                // A failure clears the loaded state and sets the time to -1, so the next
                // `loadAdIntoView` is not throttled.
                this@ASAdManager.m_lastBannerLoadedTime = -1
                this@ASAdManager.m_adBannerLoaded = false
                this@ASAdManager.m_bannerLoadingFailCount++
                if (this@ASAdManager.m_reloadBannerActive) {
                    return
                }

                this@ASAdManager.m_reloadBannerActive = true
                // The remote config value is in seconds, with a default of 30, and is floored at
                // 10 seconds. For example, a remote 3 gives max(3000, 10000) = 10000 ms, and a
                // remote 60 gives 60000 ms.
                var delay: Int =
                    max((ASCore.getRemoteConfigValue("BANNER_AD_TIME_TO_WAIT_BEFORE_TRY_AGAIN", (BANNER_AD_TIME_TO_WAIT_BEFORE_TRY_AGAIN / 1000))) * 1000.0,
                        (10 * 1000).toDouble())
                        .toInt()

                // After the increment, counts 1 and 2 are below 3, so the first two consecutive
                // failures retry after 5 seconds.
                if (this@ASAdManager.m_bannerLoadingFailCount < 3) {
                    delay = 5 * 1000 //If failed less than 3 times, set 5 sec to reload
                }
                // The first failure in a cycle with a fallback id overrides the delay to 500 ms
                // and switches to the fallback view. For example: the main view fails (count 1)
                // and the fallback is tried after 500 ms; the fallback fails (count 2) and is
                // retried after 5 s; a third failure uses the remote delay.
                if (!m_loadFallback && !this@ASAdManager.m_adBackId.isNullOrEmpty()) {
                    delay = 500 //try to load backup ad id
                    this@ASAdManager.m_loadFallback = true
                }

                // The pending flag is cleared inside the delayed task before `reloadBanner`, so a
                // failure of that retry can schedule the next one.
                if (this@ASAdManager.m_viewCurrent != null) {
                    ASTask.postToBackgroundDelayed({
                        try {
                            this@ASAdManager.m_reloadBannerActive = false
                            reloadBanner()
                        } catch (e: java.lang.Exception) {
                            ASCore.sendBug(e)
                        }
                    }, delay.toLong())
                }
            }

            /**
             * A successful load resets the failure count and leaves fallback mode, so the next
             * `loadAdIntoView` starts again from the main view.
             */
            override fun onAdLoaded() {
                super.onAdLoaded()

                // Reapplies the sound setting after each load. `useSound` returns early before
                // init, and `useSoundMediation` has an empty body in this class.
                useSound(isUseSound)
                
                this@ASAdManager.m_lastBannerLoadedTime = currentTimeSec
                this@ASAdManager.m_adBannerLoaded = true
                this@ASAdManager.m_bannerLoadingFailCount = 0
                this@ASAdManager.m_loadFallback = false

                // The loaded view is shown, and the other view hidden, only if the banner is
                // currently requested visible.
                if (this@ASAdManager.m_isBannerVisible) {
                    ASTask.runUI {
                        showOnly(owner)
                    }
                }

                // Reports the ad as visible on every load, whether or not the view is shown.
                ASCore.core.setAdVisible(true)
                // Debug-only diagnostics: adapter, owner, visibility and on-screen rectangle of
                // the current view. Any exception is swallowed.
                if (ASCore.isDebug()) {
                    try {
                        if (m_viewCurrent != null) {
                            val responseInfo = m_viewCurrent!!.getResponseInfo()
                            if (responseInfo != null) {
                                val adapterName: String? = responseInfo.mediationAdapterClassName
                                if (adapterName != null) {
                                    ASCore.log(
                                        TAG,
                                        "banner ad loaded (" +
                                                adapterName + ") " +
                                                "owner=" + (if (owner
                                            == this@ASAdManager.m_viewMain
                                        ) "MAIN" else "FALLBACK")
                                    )
                                    ASCore.log(
                                        TAG,
                                        "Banner view visible : " + (m_viewCurrent!!
                                            .getVisibility() == View.VISIBLE)
                                    )
                                    val rect: Rect = Rect()
                                    m_viewCurrent!!.getGlobalVisibleRect(rect)
                                    ASCore.log(
                                        TAG,
                                        "Banner view rect : " + rect.left + ", " + rect.top + ", " + rect.width() + ", " + rect.height()
                                    )
                                }
                            }
                        }
                    } catch (e: java.lang.Exception) {
                    }
                }
            }
        }
    }

    /**
     * Makes exactly one of the two views visible, the given one, and records it as current.
     * `bringToFront` puts it above any other children at the same position. A view that is neither
     * of the two is only recorded and brought to front.
     */
    internal fun showOnly(view: AdView?) {
        if (view == null) {
            return
        }
        //hide previous ad
        if (view == m_viewMain) {
            if (this.m_viewMain != null) {
                this.m_viewMain!!.setVisibility(View.VISIBLE)
            }

            if (this.m_viewFallback != null) {
                this.m_viewFallback!!.setVisibility(View.GONE)
            }
        } else if (view === this.m_viewFallback) {
            if (this.m_viewFallback != null) {
                this.m_viewFallback!!.setVisibility(View.VISIBLE)
            }

            if (this.m_viewMain != null) {
                this.m_viewMain!!.setVisibility(View.GONE)
            }
        }

        m_viewCurrent = view

        view.bringToFront()
    }

    /**
     * Positions both views with the same params. Nothing happens unless the banner id is longer
     * than 10 characters and the main view exists.
     */
    fun addToLayout(layout: RelativeLayout?, bannerPos: Int) {
        log("addToLayout")

        if (this.m_adId == null || this.m_adId!!.length <= 10 || m_viewMain == null) {
            return
        }
        val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        // With a top safe area inset, the banner is pushed below it by an explicit top margin
        // instead of the align-to-top rule.
        if (bannerPos == ASCore.TOP) {
            if (ASCore.core.safeAreaTop() > 0) {
                params.leftMargin = 0
                params.topMargin = ASCore.core.safeAreaTop()
            } else {
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP)
            }
        } else {
            val gameView: View? = ASCore.core.context().view()
            if (ASCore.core.safeAreaBottom() > 0 && gameView != null) {
                params.leftMargin = 0
                // With a bottom inset, the top margin places the banner just above it. For
                // example, a 2400 px view, a 150 px banner and a 60 px inset give a margin of
                // 2190.
                params.topMargin = gameView.height - bannerSize() - ASCore.core.safeAreaBottom()
            } else {
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
            }
        }

        // The height is fixed to the computed banner height, so the layout does not wait for the
        // ad to measure itself.
        params.height = bannerSize()
        params.width = RelativeLayout.LayoutParams.MATCH_PARENT

        // A null layout means the views are already attached. Only their layout params are
        // replaced.
        if (layout != null) {
            // Both views share one position. Only one of them is visible at a time, through
            // `showOnly` and `loadAdIntoView`.
            layout.addView(m_viewMain, params)
            if (this.m_viewFallback != null) {
                layout.addView(this.m_viewFallback, params)
            }
        } else {
            m_viewMain!!.setLayoutParams(params)
            if (m_viewFallback != null) {
                m_viewFallback!!.setLayoutParams(params)
            }
        }

        // Must be set before the preload below, because `loadAdIntoView` returns early while it is
        // false.
        m_isBannerViewInit = true

        // Passing `preloadAds` (true here) bypasses the visibility check, so loading can start
        // while the views are hidden by the lines below.
        if (preloadAds) {
            loadAdIntoView(preloadAds)
        }

        // Both views start hidden. They become visible through `hideAdView(false)` or through
        // `onAdLoaded` when the banner is requested visible.
        m_viewMain!!.setVisibility(View.GONE)
        if (this.m_viewFallback != null) {
            this.m_viewFallback!!.setVisibility(View.GONE)
        }
    }

    /**
     * Pauses both banner views and then IronSource. Any exception is reported and not rethrown.
     */
    fun pause() {
        log("pause")

        try {
            if (m_viewMain != null) {
                m_viewMain!!.pause()
            }
            if (this.m_viewFallback != null) {
                this.m_viewFallback!!.pause()
            }
            
            onPauseMediation()
        } catch (e: java.lang.Exception) {
            ASCore.sendBug(e)
        }
    }
    
    /**
     * Forwards the pause to IronSource, a static method taking the activity, only when that SDK is
     * present.
     */
    fun onPauseMediation() {
        try {
            Class.forName("com.ironsource.mediationsdk.IronSource").getMethod("onPause", Activity::class.java)
                .invoke(null, ASCore.core.context())
        } catch (e: ClassNotFoundException) {
            // IronSource is not part of this build
        } catch (e: NoSuchMethodException) {
            // IronSource is not part of this build
        } catch (e: Exception) {
            ASCore.sendBug(e)
        }
    }

    /**
     * Does nothing before init. The interstitial is reset first, then the banners, then sound and
     * IronSource.
     */
    fun resume() {
        if (!isInit) {
            return
        }

        log("resume")
          
        try {
            if (this.m_fullscreen != null) {
                this.m_fullscreen!!.resume()
            }
        } catch (e: java.lang.Exception) {
            ASCore.sendBug(e)
        }
      

        try {
            // The main view's loaded state is cleared so that `loadAdIntoView` asks for a fresh
            // banner. With the default `preloadAd=false`, it loads only if the main view is
            // visible or fallback mode is on.
            if (m_viewCurrent != null) {
                ASTask.runUI {
                    if (m_viewMain != null) {
                        m_viewMain!!.resume()

                        m_lastBannerLoadedTime = -1
                        m_adBannerLoaded = false
                        loadAdIntoView()
                    }

                    if (m_viewFallback != null) {
                        m_viewFallback!!.resume()
                    }
                }
            }

            // Runs even when no banner view exists, so sound and IronSource are resumed in
            // interstitial-only setups.
            useSound(isUseSound)
            onResumeMediation()

        } catch (e: java.lang.Exception) {
            ASCore.sendBug(e)
        }
    }
    
    fun onResumeMediation() {
        try {
            Class.forName("com.ironsource.mediationsdk.IronSource").getMethod("onResume", Activity::class.java)
                .invoke(null, ASCore.core.context())
        } catch (e: ClassNotFoundException) {
            // IronSource is not part of this build
        } catch (e: NoSuchMethodException) {
            // IronSource is not part of this build
        } catch (e: Exception) {
            ASCore.sendBug(e)
        }
    }

    /**
     * Clearing `m_isBannerViewInit` first makes `loadAdIntoView` return early from now on. Errors
     * in each part are only logged, so banner cleanup runs even if the interstitial cleanup fails.
     */
    fun destroy() {
        log("destroy")

        try {
            if (m_fullscreen != null) {
                m_fullscreen!!.destroy()
                m_fullscreen = null
            }
        } catch (e: java.lang.Exception) {
            ASCore.log(TAG, "can't destroy fullscreen ad")
        }

        try {
            m_isBannerViewInit = false

            if (m_viewMain != null) {
                m_viewMain!!.destroy()

                m_viewMain = null
            }
            if (m_viewFallback != null) {
                m_viewFallback!!.destroy()

                m_viewFallback = null
            }
        } catch (e: java.lang.Exception) {
            ASCore.log(TAG, "can't destroy ad view")
        }
    }

    /**
     * Computes the adaptive size, stores its pixel dimensions and publishes the height to
     * `ASCore`. It must run before `newBannerView`, which reads `m_adSize` with `!!`.
     */
    fun initBannerSize() {
        log("initBannerSize")

        this.m_adSize = this.adaptiveAdSize
        this.m_adHeight = this.m_adSize!!.getHeightInPixels(ASCore.core.context())
        this.m_adWidth = this.m_adSize!!.getWidthInPixels(ASCore.core.context())

        ASCore.log(TAG, "banner size = " + this.m_adWidth + "x" + this.m_adHeight)

        ASCore.setNeededBannerHeight(this.m_adHeight)
    }

    /**
     * Returns the computed pixel height, or 50dp converted to pixels if none is known yet. For
     * example, density 3 gives 150 px.
     */
    fun bannerSize(): Int {
        var adSizeNeeded = this.m_adHeight

        if (adSizeNeeded <= 0) {
            adSizeNeeded = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                50f,
                ASCore.core.context().getResources().getDisplayMetrics()
            )
                .toInt()
        }

        ASCore.log(TAG, "ret banner size = $adSizeNeeded")
        return adSizeNeeded
    }

    /**
     * The requested visibility is stored even when no view exists yet, so a later `onAdLoaded`
     * honours it.
     */
    fun hideAdView(hideAd: Boolean) {
        m_isBannerVisible = !hideAd

        if (m_viewCurrent == null) {
            return
        }

        try {
            // Hiding affects both views, whichever one is current.
            if (hideAd) {
                ASTask.runUI {
                    try {
                        if (m_viewMain != null) {
                            m_viewMain!!.setVisibility(View.GONE)
                        }
                        if (m_viewFallback != null) {
                            m_viewFallback!!.setVisibility(View.GONE)
                        }
                    } catch (e: java.lang.Exception) {
                        ASCore.sendBug(e)
                    }
                }
            } else {
                // Showing always returns to the main view: the fallback view is hidden, the main
                // view is made current and visible, and a load is requested. That load is skipped
                // within 5 seconds of the last request or while the loaded banner is fresh.
                ASTask.runUI {
                    try {
                        if (m_viewFallback != null) {
                            m_viewFallback!!.setVisibility(View.GONE)
                        }
                        m_viewCurrent = m_viewMain
                        if (m_viewCurrent != null) {
                            m_viewCurrent!!.setVisibility(View.VISIBLE)
                            showOnly(m_viewCurrent)
                            loadAdIntoView()
                        }

                        useSound(isUseSound)
                    } catch (e: java.lang.Exception) {
                        ASCore.sendBug(e)
                    }
                }
            }
        } catch (e: java.lang.Exception) {
            ASCore.logE(TAG, "Error while hiding/showing ad view")
            ASCore.sendBug(e)
        }
    }

    /**
     * Creates the banner views once. It returns if the main view already exists or the banner id
     * is 10 characters or shorter.
     */
    fun initAdView() {
        if (m_viewMain != null || (this.m_adId?.length ?: 0) <= 10) {
            return
        }
        // Both flags are cleared until the queued `addToLayout` attaches the new views.
        m_isBannerViewInit = false
        m_loadFallback = false

        ASCore.log(TAG, "Init banner view")

        m_viewMain = newBannerView(this.m_adId!!)

        if (!this.m_adBackId.isNullOrEmpty()) {
            m_viewFallback = newBannerView(this.m_adBackId!!)
        } else {
            m_viewFallback = null
        }

        m_viewCurrent = m_viewMain
        // The layout work is queued on the main dispatcher because it touches views. The stored
        // banner visibility is reapplied only after the views are attached.
        CoroutineScope(Dispatchers.Main).launch {
            addToLayout(ASCore.core.context().layout(),  ASCore.core.bannerPos())

            ASCore.core.setAdBannerVisibilityInternal(ASCore.core.adBannerVisibility(), false)
        }
    }

    /**
     * Calls `initAdMob` only while it has not passed its once-only guard. `initAdMob` checks the
     * guard again atomically.
     */
    fun checkInit() {
        if (!isMobileAdsInitializeCalled.get()) {
            initAdMob()
        }
    }

    /**
     * Runs MobileAds initialization once, then sets up banners and interstitials in the completion
     * callback.
     */
    fun initAdMob() {
        // At least one of the banner id and the interstitial id must be non-empty. A null banner
        // id counts as empty, as in an interstitial-only setup.
        if (this.m_adId.isNullOrEmpty() && this.m_fullscreenAdID.length == 0) {
            ASCore.logE(TAG, "Missing Ad ids")
            return
        }

        // Only the first caller that passes the id check gets past this point. Because the id
        // check comes first, a call with missing ids leaves the flag unset and can be repeated
        // later.
        if (isMobileAdsInitializeCalled.getAndSet(true)) {
            return
        }

        if (isInit) {
            return
        }

        log("init Ad networks")

        // Initialization starts on an IO coroutine. Errors in the debug configuration or the
        // mediation hook are reported but do not stop initialization.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // In debug builds, test device ids are registered before `initialize`, so they
                // apply to every request.
                if (ASCore.isDebug()) {
                    val testDeviceIds = listOf("8D5DB1D4FF5B2779EDBE458C8FB5C9F0")
                    val configuration =
                        RequestConfiguration.Builder()
                            .setTestDeviceIds(testDeviceIds)
                            .build()
                    MobileAds.setRequestConfiguration(configuration)
                }
            } catch (e: Exception) {
                ASCore.sendBug(e)
            }


            try {
                // `preInitMediation` and `postInitMediation` have empty bodies in this class.
                preInitMediation()
            } catch (e: Exception) {
                ASCore.sendBug(e)
            }

            log("MobileAds.initialize")
            MobileAds.initialize(
                ASCore.core.context(),
                object : OnInitializationCompleteListener {
                    override fun onInitializationComplete(initializationStatus: InitializationStatus) {
                        log("MobileAds initialization complete")
                        try {
                            postInitMediation()
                        } catch (e: Exception) {
                            ASCore.sendBug(e)
                        }


                        try {
                            if (ASCore.isDebug()) {
                                // Debug-only log of each adapter's readiness and latency. A
                                // failure on one adapter does not stop the loop.
                                for ((adapter, value) in initializationStatus.adapterStatusMap) {
                                    try {
                                        val description: String = value.description
                                        val latency: String = value.latency.toString() + "ms"
                                        val status =
                                            if ((value.initializationState == AdapterStatus.State.READY)) "READY" else "NOT_READY"

                                        ASCore.log(
                                            TAG, "Network state => " +
                                                    "Network: " + adapter +
                                                    " State:" + status + " Latency:" + latency + " Description:" + description
                                        )
                                    } catch (e: Exception) {
                                        ASCore.logE(TAG, "error while show status")
                                    }
                                }
                            }
                        } catch (e: Exception) {
                            ASCore.logE(TAG, "error while show status")
                        }


                        // `isInit` must be set before `initAdView`, the preload and
                        // `initFullScreenAd`, because `loadAdIntoView` and `ASFullScreenAd.loadAd`
                        // return early without it.
                        isInit = true
                        initAdView()

                        // `initAdView` queues `addToLayout`, which also preloads once the views
                        // are attached. The interstitial is created here only when its id is
                        // longer than 5 characters.
                        if (preloadAds) {
                            loadAdIntoView(true)
                            if (m_fullscreenAdID.length > 5) {
                                initFullScreenAd()
                            }
                        }

                        ASCore.log(TAG, "AdMob ready to use")

                        // The game is started on the main dispatcher after a 50 ms delay, once
                        // initialization has completed.
                        CoroutineScope(Dispatchers.Main).launch {
                            delay(50)
                            ASCore.core.context().startGame()
                        }
                    }
                })
        }
    }

    /**
     * Creates the interstitial holder once, and only for an id longer than 5 characters. Its
     * constructor starts the first load.
     */
    fun initFullScreenAd() {
        if (m_fullscreen == null && this.m_fullscreenAdID.length > 5) {
            try {
                ASCore.log(TAG, "init InterstitialAds")
                m_fullscreen = ASFullScreenAd(
                    this.m_fullscreenAdID,
                    this.m_fullscreenAdBackID
                )
           
            } catch (e: java.lang.Exception) {
                ASCore.sendBug(e)
            }
        }
    } 

    fun preInitMediation() {}
    
    fun postInitMediation() {}
    
    /**
     * Does nothing without a current view or before init. Without `bForce`, a banner that is
     * already loaded is kept. The throttle in `loadAdIntoView` still applies.
     */
    fun reloadBanner(bForce: Boolean = false) {
        if (m_viewCurrent == null) {
            return
        }
        if (!isInit) {
            return
        }

        try {
            if (bForce || !m_adBannerLoaded) {
                ASCore.log(TAG, "try to load banner")
                m_adBannerLoaded = false
                loadAdIntoView()
            }
        } catch (e: java.lang.Exception) {
            ASCore.sendBug(e)
        }
    }
    
    /**
     * Does nothing unless a banner view exists. The visibility is read before the views are
     * replaced, because the new views start hidden.
     */
    fun resetBanner(layout: RelativeLayout?, bannerPos: Int) {
        if (m_viewCurrent != null) {
            val bannerVisible: Boolean = (m_viewCurrent!!.getVisibility() == View.VISIBLE)

            // The size is recomputed first, for example after a rotation. An AdView takes its size
            // only once, so each view is replaced by a new one of the new size, which addToLayout
            // puts in its place with the new layout params.
            initBannerSize()
            // A missing fallback view stays null. Only existing views are recreated.
            m_viewMain = m_viewMain?.let { replaceView(it, layout) }
            m_viewFallback = m_viewFallback?.let { replaceView(it, layout) }
            m_viewCurrent = m_viewMain
            // The new views hold no ad, so the loaded state is cleared.
            m_adBannerLoaded = false
            addToLayout(layout, bannerPos)

            if (bannerVisible) {
                // A time of 0 clears the 5 second throttle, so the new view requests a banner at
                // the recomputed size at once.
                m_lastBannerLoadedTime = 0
                hideAdView(false)
            }
        }
    }

    /**
     * Removes the old view from the layout, if one is given, destroys it, and builds a replacement
     * for the same unit id at the current `m_adSize`.
     */
    private fun replaceView(old: AdView, layout: RelativeLayout?): AdView {
        layout?.removeView(old)
        old.destroy()
        return newBannerView(old.getAdUnitId())
    }

    /**
     * Descendant focus is blocked on the banner view. The listener is bound to this view as its
     * owner, and `m_adSize` must already be set.
     */
    private fun newBannerView(adUnitId: String): AdView {
        val view = AdView(ASCore.core.context())
        view.setAdUnitId(adUnitId)
        view.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS)
        view.setAdSize(this.m_adSize!!)
        view.setAdListener(makeBannerListener(view))
        return view
    }

    /**
     * The fallback chain is used only when no interstitial holder exists; otherwise the holder
     * decides.
     */
    fun showFullscreenAd() = m_fullscreen?.showFullscreenAd() ?: noInterstitialLoaded()

    /**
     * Reloads only when an ad is held and the orientation has changed since it was requested.
     */
    fun resetFullscreenAd() = m_fullscreen?.forceReloadAd()

    /**
     * Tries the `ASCore` interstitial, then the in-app interstitial. If neither exists, it reports
     * the interstitial as finished at once.
     */
    fun noInterstitialLoaded() {
        if (ASNativeCore.hasASInterstitial()) {
            ASCore.core.showASInterstitial()
        } else if (ASNativeCore.hasInAppInterstitial()) {
            ASCore.core.showInAppInterstitial()
        } else {
            ASCore.core.setInterstitialFinished()
        }
    }

    /**
     * Current epoch time in whole seconds, or 0 if reading the calendar throws.
     */
    val currentTimeSec: Long
        get() {
            try {
                return Calendar.getInstance().getTimeInMillis() / 1000
            } catch (e: Exception) {
            }

            return 0
        }
        
    /**
     * Empty body in this class. `useSound` forwards the sound setting here.
     */
    fun useSoundMediation(enable: Boolean) {}
    
    /**
     * Shared across instances. `isInit` is reset by every constructor and set only by the
     * `initAdMob` callback.
     */
    companion object {
        const val TAG: String = "AdManager"
        @JvmField
        var preloadAds: Boolean = true
        @JvmStatic
        var isInit = false
        @JvmStatic
        var isUseSound = true
        /**
         * Set by `addToLayout` and cleared by `initAdView` and `destroy`. `loadAdIntoView`
         * requires it.
         */
        var m_isBannerViewInit: Boolean = false

        /**
         * Static entry point that forwards to the manager held by `ASCore.core`. Any exception is
         * logged and reported.
         */
        @JvmStatic
        fun applyConsent(enableAds: Boolean, limitPersonalisedAds: Boolean) {
            try {
                ASCore.core.m_adManager.applyConsentMediation(enableAds, limitPersonalisedAds)
            } catch (e: Exception) {
                ASCore.logE(TAG, "Error invoking applyConsentMediation")
                ASCore.sendBug(e)
            }
        }  

        fun log(s: String) {
            ASCore.logV(TAG, s)
        }

        /**
         * A no-op before init. After init it forwards to the manager held by `ASCore.core`.
         */
        @JvmStatic
        fun useSound(enable: Boolean) {
            if (isInit == false) {
                return
            }
            try {
                ASCore.core.m_adManager.useSoundMediation(enable)
            } catch (e: Exception) {
                ASCore.sendBug(e)
            }
        }
    }

    /**
     * A new request is built on each access, so a consent change applies to the next load.
     */
    val request: AdRequest
        get() {
            val builder = AdRequest.Builder()

            // Until the consent check passes, requests carry the npa=1 extra through the AdMob
            // adapter.
            if (!ASCore.core.context().consentCheckPassed()) {
                val extras = Bundle()
                extras.putString("npa", "1")
                builder.addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
            }
           
            return builder.build()
        }

    /**
     * Holds at most one loaded interstitial. It loads on construction and on resume, retries
     * through `reloadAd` after a failure, and drops the ad once shown. It uses the outer manager's
     * request, clock and fallback chain.
     */
    inner class ASFullScreenAd(adID: String, adFallbackID: String) {
        val TAG_INTERSTITIAL = "AdManagerInterstitial"
        var m_adID: String
        var m_adFallbackID: String
        /**
         * A non-null value means an ad is ready to show. `loadAd` refuses to start while it is
         * set.
         */
        var m_ad: InterstitialAd? = null
        /**
         * True while a delayed retry is pending, so only one retry is queued.
         */
        var m_reloadInterstitialActive: Boolean = false
        /**
         * Orientation recorded when the last request was sent. `forceReloadAd` compares it with
         * the current one.
         */
        var m_isLandscape = false
        var m_lastLoadedTime: Long = -1
        val INTERSTITIAL_AD_TIME_TO_WAIT_BEFORE_TRY_AGAIN: Int = 30 * 1000
        /**
         * Whether the last request used the fallback id. `reloadAd` uses it to decide whether to
         * try the fallback id quickly.
         */
        var m_isFallback: Boolean = false

        /**
         * One callback instance serves every load request of this holder.
         */
        var m_interstitialCallback: InterstitialAdLoadCallback = object : InterstitialAdLoadCallback() {
            override fun onAdLoaded(interstitialAd: InterstitialAd) {
                m_ad = interstitialAd
                this@ASFullScreenAd.m_lastLoadedTime = currentTimeSec
                if (ASCore.isDebug()) {
                    try {
                        if (interstitialAd.responseInfo.mediationAdapterClassName != null) {
                            ASCore.log(
                                TAG_INTERSTITIAL, "interstitial ad loaded (" +
                                        interstitialAd.responseInfo.mediationAdapterClassName + ")"
                            )
                        }
                    } catch (e: java.lang.Exception) {
                    }
                }
            }

            // Every failure drops the held ad and asks for a retry with `bFallback` true, so the
            // retry uses the fallback id when one exists.
            override fun onAdFailedToLoad(adError: LoadAdError) {
                m_ad = null
                if (ASCore.isDebug()) {
                    try {
                        var sError = "UNKNOW"
                        var sMsg = "NA"
                        when (adError.code) {
                            AdRequest.ERROR_CODE_INTERNAL_ERROR -> {
                                sError = "INTERNAL_ERROR"
                                sMsg =
                                    "Something happened internally; for instance, an invalid response was received from the ad server."
                            }

                            AdRequest.ERROR_CODE_INVALID_REQUEST -> {
                                sError = "INVALID_REQUEST"
                                sMsg =
                                    "The ad request was invalid; for instance, the ad unit ID was incorrect."
                            }

                            AdRequest.ERROR_CODE_NETWORK_ERROR -> {
                                sError = "NETWORK_ERROR"
                                sMsg =
                                    "The ad request was unsuccessful due to network connectivity."
                            }

                            AdRequest.ERROR_CODE_NO_FILL -> {
                                sError = "NO_FILL"
                                sMsg =
                                    "The ad request was successful, but no ad was returned due to lack of ad inventory."
                            }

                            else -> {}
                        }
                        ASCore.log(
                            TAG_INTERSTITIAL, """
                 interstitial ad failed to load 
                 Name: $sError
                 Domain: ${adError.getDomain()}
                 Message: ${adError.getMessage()}
                 Code: ${adError.getCode()}
                 Description: $sMsg
                 """.trimIndent()
                        )
                    } catch (e: java.lang.Exception) {
                        ASCore.logE(TAG_INTERSTITIAL, "error while getting LoadAdError")
                    }
                }
                reloadAd(true)
            }
        }

        /**
         * The first load starts immediately. It does nothing unless `isInit` is already true.
         */
        init {
            m_adID = adID
            this.m_adFallbackID = adFallbackID

            loadAd()
        }

        /**
         * Clears the retry guard and any held ad, then requests a new ad from the main id.
         */
        fun resume() {
            try {
                ASCore.log(TAG_INTERSTITIAL, "resume")

                this.m_reloadInterstitialActive = false
                m_ad = null
                loadAd()
            } catch (e: java.lang.Exception) {
                ASCore.sendBug(e)
            }
        }

        /**
         * Only drops the reference; the next `loadAd` may then fetch a new ad.
         */
        fun destroy() {
            m_ad = null
        }

        /**
         * Does nothing before init or while an ad is held. Otherwise it sends the request on the
         * UI thread, using the fallback id only when asked and when that id is non-empty.
         */
        fun loadAd(bFallback: Boolean = false) {
            if (!isInit || m_ad != null) {
                return
            }
            ASTask.runUI {
                try {
                    ASCore.log(TAG_INTERSTITIAL, "loadAdInt")

                    var currentAdID = m_adID
                    m_isFallback = false
                    if (bFallback && m_adFallbackID.length > 0) {
                        currentAdID = m_adFallbackID
                        m_isFallback = true
                    }

                    InterstitialAd.load(
                        ASCore.core.context(),
                        currentAdID,
                        this@ASAdManager.request,
                        m_interstitialCallback
                    )
                    // The orientation is stored with the request for the check in `forceReloadAd`.
                    m_isLandscape = ASCore.core.isLandscape()
                } catch (e: java.lang.Exception) {
                    ASCore.sendBug(e)
                }
            }
        }

        /**
         * Queues one delayed load. The delay is the remote config seconds times 1000, floored at
         * 10 s. After a failure on the main id, when a fallback id exists, it is 500 ms instead.
         * For example, a remote 20 gives 20000 ms once the fallback has also failed.
         */
        fun reloadAd(bFallback: Boolean) {
            ASCore.log(TAG_INTERSTITIAL, "reloadAd")
            try {
                if (!this.m_reloadInterstitialActive) {
                    this.m_reloadInterstitialActive = true
                    ASCore.log(TAG_INTERSTITIAL, "reloadAd start")

                    var delay = max(
                        (ASCore.getRemoteConfigValue("INTERSTITIAL_AD_TIME_TO_WAIT_BEFORE_TRY_AGAIN", (INTERSTITIAL_AD_TIME_TO_WAIT_BEFORE_TRY_AGAIN / 1000))) * 1000.0,
                        (10 * 1000).toDouble()
                    ).toInt()

                    if (m_isFallback == false && this.m_adFallbackID.length > 0) {
                        delay = 500 //try to load backup ad id
                    }

                    // The guard is cleared before loading, so a failure of this load can queue the
                    // next retry.
                    ASTask.postToBackgroundDelayed({
                        m_reloadInterstitialActive = false
                        loadAd(bFallback)
                    }, delay.toLong())
                }
            } catch (e: Exception) {
                ASCore.sendBug(e)
            }
        }

        /**
         * Replaces a held ad requested in a different orientation. Nothing happens when no ad is
         * held.
         */
        fun forceReloadAd() {
            if (m_ad != null) {
                if (m_isLandscape != ASCore.core.isLandscape()) {
                    m_ad = null
                    loadAd()
                }
            }
        }

        /**
         * The ad is checked again on the UI thread, because it may have been cleared by `resume`
         * or a callback in the meantime. In that case a load is started and the fallback chain
         * runs instead.
         */
        fun showFullscreenAd() {
            if (m_ad == null) {
                noInterstitialLoaded()
            } else {
                ASTask.runUI {
                    try {
                        if (m_ad == null) {
                            loadAd()
                            noInterstitialLoaded()
                        } else {
                            ASCore.log(TAG_INTERSTITIAL, "show interstitial ad")

                            useSound(isUseSound)

                            // The callbacks are attached before `show`, so dismissal and show
                            // failure always report the interstitial as finished.
                            m_ad!!.setFullScreenContentCallback(object :
                                FullScreenContentCallback() {
                                override fun onAdDismissedFullScreenContent() {
                                    // Called when fullscreen content is dismissed.
                                    ASCore.log(
                                        TAG_INTERSTITIAL,
                                        "onAdDismissedFullScreenContent"
                                    )
                                    // Completion is reported only when the ad is dismissed, not
                                    // when it first appears.
                                    ASCore.core.setInterstitialFinished()
                                }

                                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                                    // Called when fullscreen content failed to show.
                                    ASCore.log(
                                        TAG_INTERSTITIAL,
                                        "onAdFailedToShowFullScreenContent"
                                    )
                                    // The failed ad is spent: it is dropped, so a new one can load.
                                    m_ad = null
                                    loadAd()
                                    ASCore.core.setInterstitialFinished()
                                }

                                override fun onAdShowedFullScreenContent() {
                                    // Called when fullscreen content is shown.
                                    // Make sure to set your reference to null so you don't
                                    // show it a second time.
                                    ASCore.log(
                                        TAG_INTERSTITIAL,
                                        "onAdShowedFullScreenContent"
                                    )
                                    // Clearing the ad here also lets `loadAd` fetch the next one.
                                    m_ad = null
                                }
                            })

                            m_ad!!.show(ASCore.core.context())
                        }
                    } catch (e: java.lang.Exception) {
                        ASCore.sendBug(e)

                        // A failure while showing still reports the interstitial as finished.
                        ASCore.core.setInterstitialFinished()
                    }
                }
            }
        }
    }
}
