/*
 * Follows the startup chain from the launch extras through the notification permission and consent
 * to the ads and the game. It reads the results from the ad networks' privacy settings and from
 * ASCore's saved settings. gpp writes the IAB GPP section ids and string into the app's default
 * preferences, where a null removes the key.
 */
package com.bririmex.core

import com.applovin.sdk.AppLovinPrivacySettings
import com.facebook.ads.AdSettings
import com.google.android.ump.UserMessagingPlatform
import com.unity3d.ads.metadata.MetaData
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class StartupChainTest {
    private val app get() = RuntimeEnvironment.getApplication()

    private fun gpp(sid: String?, string: String?) = app.getSharedPreferences(app.packageName + "_preferences", 0).edit()
        .putString("IABGPP_GppSID", sid).putString("IABGPP_HDR_GppString", string).commit()

    @Test
    fun launchExtrasAndMonkeyMode() {
        // In monkey mode no permission is asked and a toast says so. Each extra reaches the engine
        // as an addParameter call.
        val game = GameHarness().launch(mapOf("level" to "3", "notification_id" to "n7", "monkey" to "true"))
        assertEquals("n7", game.activity.notificationId)
        assertEquals(listOf("addParameter level=3", "addParameter monkey=true", "addParameter notification_id=n7"),
            game.engineCalls().filter { it.startsWith("addParameter") }.sorted())
        assertNull(shadowOf(game.activity).lastRequestedPermission)
        assertTrue(ShadowToast.showedToast("Start Monkey test"))
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Version: 1.0"))
        game.waitForGame()
        assertEquals("true", MetaData(app).get("gdpr.consent"))
    }

    @Test
    fun refusedPermissionLeadsThroughConsentAndAdsToGame() {
        gpp("7", "DBABL~BVVqAAAAAg")
        // Refusing notifications still leads through the consent check to the game.
        GameHarness().launch(grantNotifications = false).waitForGame()
        assertEquals(1, ASCore.loadSetting("passed_consent_check", 0))
        assertEquals("true", MetaData(app).get("gdpr.consent"))
        assertTrue(AppLovinPrivacySettings.isDoNotSell(app)) // the limit flag, in every network
        assertArrayEquals(arrayOf("LDU"), AdSettings.getDataProcessingOptions())
        assertEquals("false", MetaData(app).get("privacy.consent"))
    }

    @Test
    fun gppRuleDecidesTheLimitFlag() {
        // Without section 7 nothing is limited. With it, a missing or empty string limits, and a
        // given string decides; the two strings here give opposite results.
        for ((sid, string, limit) in listOf(Triple(null, null, false), Triple("7", null, true),
                Triple("7", "DBABL~BVQqAAAAAg", false), Triple("7", "", true), Triple("8", "DBABL~BVVqAAAAAg", false))) {
            gpp(sid, string)
            GameHarness().launch().waitForGame()
            assertEquals("$sid $string", limit, AppLovinPrivacySettings.isDoNotSell(app))
        }
    }

    @Test
    fun failedConsentUpdateFinishesAndFallbackStartsGameOnce() {
        val game = GameHarness() // by hand: the ad ids go before the consent check
        // Clearing the core makes this launch build a new one.
        ASCore.core = null
        game.controller = Robolectric.buildActivity(ASActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()
        ASCore.core.m_adManager.apply { m_adId = ""; m_fullscreenAdID = "" } // no ad ids: ads won't start the game
        // The next consent update fails with code 2.
        UserMessagingPlatform.failNextUpdate(2, "offline")
        val asked = shadowOf(game.activity).lastRequestedPermission
        // Answers the permission request as granted (0), which leads on to the failing consent
        // update.
        game.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(0))
        game.pump(4000)
        assertEquals(1, ASCore.loadSetting("passed_consent_check", 0))
        assertEquals("false", MetaData(app).get("gdpr.consent"))
        // A failed update still marks the check as passed and sets consent to false, but starts no
        // renderer within 4 s.
        assertNull(game.activity.m_renderer)
        game.waitFor("the 5 s fallback", 20000) { game.activity.m_renderer != null }
        val view = game.activity.m_view
        // Starting again and finishing the check a second time keep the same view: the game starts
        // only once.
        game.activity.run { startGame(); consentCheckFinished(3) }
        game.pump(300)
        assertSame(view, game.activity.m_view)
        assertEquals("false", MetaData(app).get("gdpr.consent"))
    }
}
