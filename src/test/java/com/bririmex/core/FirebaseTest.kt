/*
 * Checks that ASCore's analytics calls land in FirebaseAnalytics' loggedEvents as "name
 * Bundle[...]" lines, and that the rate dialog adds its own events. Remote config defaults are set
 * before each launch. The tests check that they reach the engine as setConfig lines ahead of
 * configChanged, and that getRemoteConfigValue reads them back as numbers or falls back to its
 * default.
 */
package com.bririmex.core

import android.os.Bundle
import android.widget.Button
import android.widget.RatingBar
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class FirebaseTest {
    /**
     * Read again on each use from the application's instance.
     */
    private val events get() = FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication()).loggedEvents

    /** Launches with these remote config values, and waits for them to reach the engine. */
    private fun launch(config: Map<String, Any>): GameHarness {
        // Set before launch, so the startup fetch hands these values to the engine.
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(config)
        // Waiting for configChanged means every setConfig line is already in the log.
        return GameHarness().launch().waitForGame().also { it.awaitCall("configChanged") }
    }

    @Test
    fun analyticsEventsAndTheRateDialogAreLogged() {
        val game = GameHarness().launch().waitForGame()
        assertTrue(events.contains("user_property app_type=Play"))
        ASCore.sendFirebaseEvent("level_done", mapOf("level" to "3"))
        ASCore.sendFirebaseEventWithValue("purchase", mapOf("item" to "gem"), 1.5)
        ASCore.sendFirebaseEventBundle("share", Bundle().apply { putString("to", "mail") })
        ASCore.showRateDialog()
        // Runs the main looper so the dialog posted by showRateDialog is shown.
        game.pump(100)
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<RatingBar>(R.id.ratingBar).rating = 5f
        dialog.findViewById<Button>(R.id.ok).performClick()
        // takeLast(5) skips events logged during startup. sendFirebaseEventWithValue adds its
        // number under "value", and a 5-star rating is logged as stars=5.
        assertEquals(listOf("level_done Bundle[{level=3}]", "purchase Bundle[{item=gem, value=1.5}]", "share Bundle[{to=mail}]",
            "rate_dialog Bundle[{stars=5}]", "rate_app_clicked Bundle[{source=dialog}]"), events.takeLast(5))
    }

    @Test
    fun remoteConfigReachesTheEngineAndItsReaders() {
        val game = launch(mapOf("LEVELS" to 12))
        val calls = game.engineCalls()
        // indexOf gives -1 for a missing line, which falls outside the range, so this needs
        // setConfig present and before configChanged.
        assertTrue(calls.toString(), calls.indexOf("setConfig LEVELS 12") in 0 until calls.indexOf("configChanged"))
        assertEquals(12, ASCore.getRemoteConfigValue("LEVELS", 1))
    }

    @Test
    fun remoteConfigFallbacks() {
        // A failed fetch still hands on the active values; a value that is no number, or none, gives the default
        FirebaseRemoteConfig.failNextFetch()
        val game = launch(mapOf("NAME" to "x1"))
        assertTrue(game.engineCalls().contains("setConfig NAME x1"))
        // "x1" is no number, so 5 comes back. A missing key gives 6, and with no core, 7.
        assertEquals(5, ASCore.getRemoteConfigValue("NAME", 5))
        assertEquals(6, ASCore.getRemoteConfigValue("MISSING", 6))
        ASCore.core = null
        assertEquals(7, ASCore.getRemoteConfigValue("NAME", 7))
    }
}
