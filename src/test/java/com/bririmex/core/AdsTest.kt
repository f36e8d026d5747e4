/*
 * Robolectric tests for the ad layer: banner placement and sizing, interstitials, rewarded ads,
 * consent forwarding, and the timing of loads, retries, fallbacks and throttling. StandInAds lets
 * a test make the next load or show fail with a chosen error code. The harness records every
 * engine call as a string. The helpers wait for a call with a given prefix after a given index, so
 * each check sees only the calls that followed its own action.
 */
package com.bririmex.core

import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.view.View
import android.widget.RelativeLayout
import androidx.core.view.children
import com.applovin.sdk.AppLovinPrivacySettings
import com.facebook.ads.AdSettings
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.StandInAds
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.unity3d.ads.metadata.MetaData
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog

/** The ad jobs via ASCore's static API, as the engine calls it; then the retry, fallback and throttle rules. */
@RunWith(RobolectricTestRunner::class)
class AdsTest {
    /**
     * If the variable is unset, getenv returns null and the split throws when the class is
     * constructed.
     */
    private val ids = System.getenv("ASAPP_AD_IDS").split(",") // banner, interstitial, their backups
    private lateinit var game: GameHarness
    private val manager get() = ASCore.core.m_adManager
    /**
     * Counts down so that every synced() call uses a fresh negative height that no banner would
     * report.
     */
    private var marker = 0

    /** Launches with nothing preloaded, the given remote config and maybe a stored US GPP opt-out. */
    private fun start(remote: Map<String, Any> = emptyMap(), gppOptOut: Boolean = false) {
        // Preloading is turned off before launch, so no ad loads until a test asks for one.
        ASCore.preloadAds(false)
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(remote)
        val app = RuntimeEnvironment.getApplication()
        // The IAB GPP keys are written to the default shared preferences before launch, so they
        // are already present when the ad layer starts.
        if (gppOptOut) app.getSharedPreferences(app.packageName + "_preferences", 0).edit()
            .putString("IABGPP_GppSID", "7").putString("IABGPP_HDR_GppString", "DBABL~BVVqAAAAAg").commit()
        game = GameHarness().launch().waitForGame().surface().untilDrawing()
        // Tests begin only once AdMob is initialised and the banner view exists.
        game.waitFor("ads ready") { ASAdManager.isInit && ASAdManager.m_isBannerViewInit }
    }

    /**
     * Finds the AdView with the given unit id among the layout's children, and throws when none
     * matches.
     */
    private fun banner(id: String) = game.activity.layout()!!.children.filterIsInstance<AdView>().first { it.adUnitId == id }
    private fun margin(v: View) = (v.layoutParams as RelativeLayout.LayoutParams).topMargin
    private fun calls(from: Int = 0) = game.engineCalls().drop(from)
    /** The engine calls after the first from, once one starts with prefix. */
    private fun await(from: Int, prefix: String): List<String> {
        game.waitFor(prefix) { calls(from).any { it.startsWith(prefix) } }
        return calls(from)
    }
    /** All engine calls, once a marker queued after the rest has come. */
    private fun synced() = (--marker).let { ASCore.setNeededBannerHeight(it); await(0, "setNeededBannerHeight $it") }
    /**
     * A no-fill error makes the next ad load fail.
     */
    private fun failNextLoad() = StandInAds.failNextLoad(AdRequest.ERROR_CODE_NO_FILL)

    /**
     * Checks that the banner shows, hides, is placed by the safe area and is rebuilt when its size
     * changes.
     */
    @Test
    fun bannerShowsHidesIsPlacedAndResized() {
        start()
        val banner = banner(ids[0])
        ASCore.showBanner()
        game.awaitCall("setBannerHeight 50")
        game.waitFor("shown") { banner.visibility == View.VISIBLE }
        RuntimeEnvironment.setQualifiers("+land") // a turn re-sizes it: a new view of the new ad size
        game.controller.configurationChange()
        game.awaitCall("setNeededBannerHeight 71")
        game.awaitCall("setBannerHeight 71")
        game.waitFor("shown again") { banner(ids[0]).isShown }
        assertEquals(71, banner(ids[0]).adSize.getHeightInPixels(game.activity))
        assertEquals(71, banner(ids[0]).layoutParams.height)
        // The banner fetched before the turn has been replaced and is no longer attached.
        assertFalse(banner.isAttachedToWindow)
        // With the banner at the top, its top margin equals the first inset, 30.
        ASCore.core.setSafeArea(30, 0, 0, 20)
        assertEquals(30, margin(banner(ids[0])))
        ASCore.setBannerPos(ASCore.BOTTOM)
        ASCore.core.setSafeArea(30, 0, 0, 25)
        // At the bottom, the margin is the view height minus the 71 px banner minus the 25 px
        // bottom inset.
        assertEquals(game.activity.view()!!.height - 71 - 25, margin(banner(ids[0])))
        val n = calls().size
        ASCore.hideBanner()
        // Only calls after n count, so an earlier setBannerHeight 0 cannot satisfy the wait.
        await(n, "setBannerHeight 0")
        game.waitFor("hidden") { banner(ids[0]).visibility == View.GONE }
    }

    /**
     * Checks that a failed show still finishes and loads a new ad, and that shows eventually fall
     * through to the engine's own interstitials.
     */
    @Test
    fun interstitialShowsThenTheEnginesOwn() {
        start()
        assertNull(manager.m_fullscreen)
        ASCore.loadInterstitial()
        game.waitFor("interstitial") { manager.m_fullscreen!!.m_ad != null }
        val failed = manager.m_fullscreen!!.m_ad
        StandInAds.failNextShow(FullScreenContentCallback.ERROR_CODE_INTERNAL_ERROR) // a show that fails ends it and loads another
        ASCore.showInterstitail()
        game.awaitCall("setInterstitialFinished")
        game.waitFor("another") { manager.m_fullscreen!!.m_ad.let { it != null && it !== failed } }
        var n = calls().size
        ASCore.showInterstitail()
        await(n, "setInterstitialFinished")
        n = calls().size
        // The third show must ask hasASInterstitial and hasInAppInterstitial, in that order,
        // before setInterstitialFinished.
        ASCore.showInterstitail()
        assertEquals(listOf("hasASInterstitial", "hasInAppInterstitial", "setInterstitialFinished"), await(n, "setInterstitialFinished"))
    }

    /**
     * Checks that a rewarded ad asks first, rewards on acceptance, ends without reward on a failed
     * show, and can be deleted.
     */
    @Test
    fun rewardedAdAsksShowsRewardsAndIsDeleted() {
        start()
        val id = ASCore.rewardedAdCreate("reward-1", "")
        // Ids start at 1.
        assertEquals(1, id)
        ASCore.rewardedAdLoad(id)
        game.awaitCall("setRewardedAdLoadedState 1 true")
        assertTrue(ASCore.rewardedAdIsLoaded(id))
        ASCore.rewardedAdShowDlg(id, "Watch?")
        // The test expects callback code 3 after the dialog request, 1 after a decline, 4 with the
        // reward, and 2 after a failed show.
        game.awaitCall("rewardedAdCallback 1 3 ")
        val declined = getLatestAlertDialog().apply { getButton(BUTTON_NEGATIVE).performClick() }
        game.awaitCall("rewardedAdCallback 1 1 ")
        ASCore.rewardedAdShowDlg(id, "Watch?")
        game.waitFor("dialog") { getLatestAlertDialog() !== declined }
        getLatestAlertDialog().getButton(BUTTON_POSITIVE).performClick()
        val shown = await(0, "setRewardedAdLoadedState 1 false") // queued after 2: dismissed
        assertTrue(shown.contains("rewardedAdCallback 1 4 reward 1"))
        assertFalse(ASCore.rewardedAdIsLoaded(id))
        // a show that fails ends the ad without a reward, and a new one loads
        ASCore.rewardedAdLoad(id)
        game.waitFor("reloaded") { ASCore.rewardedAdIsLoaded(id) }
        val n = calls().size
        StandInAds.failNextShow(FullScreenContentCallback.ERROR_CODE_APP_NOT_FOREGROUND)
        ASCore.rewardedAdShowAd(id)
        val ended = await(n, "setRewardedAdLoadedState 1 false")
        assertTrue(ended.contains("rewardedAdCallback 1 2  0") && ended.none { it.startsWith("rewardedAdCallback 1 4") })
        ASCore.rewardedAdLoad(id)
        game.waitFor("loaded after the failure") { ASCore.rewardedAdIsLoaded(id) }
        ASCore.rewardedAdDelete(id)
        // After deletion the next create returns 2, so an id is never reused.
        assertEquals(2, ASCore.rewardedAdCreate("reward-1", ""))
    }

    /**
     * Checks that a manager without banner ids still loads and shows interstitials.
     */
    @Test
    fun interstitialOnlySetupHasNoBannerIdAndStillShowsInterstitials() {
        start()
        // The manager is replaced with one whose banner ids are null, and initAdMob runs again on
        // it.
        ASCore.core.m_adManager = ASAdManager(null, ids[1], null, ids[3]).apply { initAdMob() }
        game.waitFor("ads ready") { ASAdManager.isInit }
        ASCore.loadInterstitial()
        game.waitFor("interstitial") { manager.m_fullscreen?.m_ad?.adUnitId == ids[1] }
        ASCore.showInterstitail()
        game.awaitCall("setInterstitialFinished")
    }

    /**
     * Checks that consent and the US opt-out reach each network, that requests ask for
     * non-personalized ads without consent, and that the ad-sound setting is kept.
     */
    @Test
    fun consentReachesNetworksAndRequestsAndAdSoundIsKept() {
        // Each pass relaunches the game, first without and then with the stored opt-out.
        for (optOut in listOf(false, true)) {
            start(gppOptOut = optOut)
            val c = game.activity
            // Consent is granted in both passes. The opt-out must set AppLovin's do-not-sell,
            // Facebook's LDU option and a false Unity privacy.consent.
            assertTrue(AppLovinPrivacySettings.hasUserConsent(c))
            assertEquals("true", MetaData(c).get("gdpr.consent"))
            assertEquals(optOut, AppLovinPrivacySettings.isDoNotSell(c))
            assertEquals(if (optOut) listOf("LDU") else listOf(), AdSettings.getDataProcessingOptions().toList())
            assertEquals((!optOut).toString(), MetaData(c).get("privacy.consent"))
        }
        // Once the consent check has passed, requests carry no AdMob extras; when it is cleared
        // they must carry npa=1.
        assertNull(manager.request.getNetworkExtrasBundle(AdMobAdapter::class.java))
        game.activity.m_consentCheckPassed = false
        assertEquals("1", manager.request.getNetworkExtrasBundle(AdMobAdapter::class.java)!!.getString("npa"))
        ASCore.useAdSound(false)
        assertFalse(ASAdManager.isUseSound)
    }

    /**
     * Checks that a banner loads only when shown, at most once within 5 s, and is kept for 20 s
     * after loading.
     */
    @Test
    fun bannerLoadsOnlyWhenShownThrottledFor5sAndKeptFor20s() {
        start()
        // With nothing preloaded, no banner has become visible before a show.
        assertFalse(synced().contains("setAdVisible true"))
        // shown, hidden, shown before the load reports: one load
        ASCore.showBanner(); ASCore.hideBanner(); ASCore.showBanner()
        game.awaitCall("setAdVisible true")
        assertEquals(1, synced().count { it == "setAdVisible true" })
        // loaded 10 s ago: kept; 25 s ago: replaced
        val loaded = manager.currentTimeSec - 10
        ASCore.hideBanner(); manager.m_lastBannerLoadedTime = loaded; ASCore.showBanner()
        game.pump(100)
        // An unchanged load time means no reload took place.
        assertEquals(loaded, manager.m_lastBannerLoadedTime)
        // Twenty-five seconds is past the 20 s limit, so a second load must follow.
        ASCore.hideBanner(); manager.m_lastBannerLoadedTime = loaded - 15; ASCore.showBanner()
        game.waitFor("second load") { calls().count { it == "setAdVisible true" } == 2 }
    }

    /**
     * Checks that a failed banner tries its backup, waits 5 s, and then waits the remote delay,
     * which is at least 10 s.
     */
    @Test
    fun failedBannerTriesBackupThenWaits5sThenRemoteDelayOf10sAtLeast() {
        val key = "BANNER_AD_TIME_TO_WAIT_BEFORE_TRY_AGAIN"
        // The remote wait starts at 60 s and is lowered to 1 s below, which lets the 10 s floor
        // show.
        start(mapOf(key to 60))
        failNextLoad(); ASCore.showBanner()
        game.waitFor("main failure") { manager.m_bannerLoadingFailCount == 1 }
        failNextLoad()
        game.waitFor("backup failure") { manager.m_bannerLoadingFailCount == 2 }
        val failed = System.currentTimeMillis()
        val backup = banner(ids[2])
        assertEquals(View.VISIBLE, backup.visibility) // in the main one's place
        failNextLoad()
        // Even with 1 s configured, the next try must take at least 10 s, so a smaller value is
        // raised.
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(mapOf(key to 1))
        game.waitFor("5 s", 20000) { manager.m_bannerLoadingFailCount == 3 }
        // The third try must come no sooner than about 5 s after the second failure, with 500 ms
        // of slack.
        assertTrue(System.currentTimeMillis() - failed > 4500)
        game.pump(3000)
        assertEquals(3, manager.m_bannerLoadingFailCount)
        // A success resets the failure count to 0, and the backup view keeps showing.
        game.waitFor("10 s", 30000) { manager.m_bannerLoadingFailCount == 0 }
        assertEquals(View.VISIBLE, backup.visibility)
    }

    /**
     * Checks that a failed interstitial switches to its backup, that a turn reloads the main id,
     * and that double failures wait the remote delay.
     */
    @Test
    fun failedInterstitialTriesBackupAndATurnReplacesIt() {
        start(mapOf("INTERSTITIAL_AD_TIME_TO_WAIT_BEFORE_TRY_AGAIN" to 1))
        failNextLoad(); ASCore.loadInterstitial()
        val ad = manager.m_fullscreen!!
        game.waitFor("backup") { ad.m_ad?.adUnitId == ids[3] }
        // Turning the surface reloads, and the reload goes back to the main id.
        game.surface(470, 320)
        game.waitFor("turned") { ad.m_ad?.adUnitId == ids[1] }
        // the backup failing too: the remote delay, 10 s at least
        failNextLoad(); game.surface(320, 470)
        game.waitFor("main failure") { ad.m_reloadInterstitialActive }
        failNextLoad()
        // The fallback flag together with an active reload means the backup failed too and a
        // delayed retry is pending.
        game.waitFor("backup failure") { ad.m_isFallback && ad.m_reloadInterstitialActive }
        game.pump(3000)
        // No ad exists for at least 3 s after both ids fail.
        assertNull(ad.m_ad)
        game.waitFor("backup again", 30000) { ad.m_ad?.adUnitId == ids[3] }
    }

    /**
     * Checks that a failed rewarded load retries once on the fallback id and then gives up.
     */
    @Test
    fun failedRewardedAdRetriesOnceOnFallbackId() {
        start()
        val id = ASCore.rewardedAdCreate("reward-1", "reward-2")
        val ad = ASCore.m_rewardAds[id]!!
        failNextLoad(); ASCore.rewardedAdLoad(id)
        game.awaitCall("setRewardedAdLoadedState $id true")
        // The private rewardedAd field is read by reflection to see which unit served the ad.
        val loaded = ASRewardedAd::class.java.getDeclaredField("rewardedAd").apply { isAccessible = true }.get(ad)
        assertEquals("reward-2", (loaded as RewardedAd).adUnitId)
        var n = calls().size
        ASCore.rewardedAdShowAd(id)
        assertTrue(await(n, "setRewardedAdLoadedState $id false").contains("rewardedAdCallback $id 4 reward 1"))
        n = calls().size
        failNextLoad(); ASCore.rewardedAdLoad(id)
        await(n, "setRewardedAdLoadedState $id false")
        failNextLoad()
        // With both ids failing, the not-loaded state is reported twice. After a further 2.5 s
        // nothing has loaded, so there is no further retry.
        game.waitFor("fallback failure") { calls(n).count { it == "setRewardedAdLoadedState $id false" } == 2 }
        game.pump(2500)
        assertFalse(ASCore.rewardedAdIsLoaded(id))
    }
}
