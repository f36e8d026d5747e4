/*
 * Checks that a plain launch puts an ASView first in main_layout and hides the logo, and that the
 * engine gets init and start before it draws.
 */
package com.bririmex.core

import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun launchReachesTheGameAndTheEngineDraws() {
        val game = GameHarness().launch().waitForGame()
        val layout = game.activity.findViewById<RelativeLayout>(R.id.main_layout)
        assertTrue(layout.getChildAt(0) is ASView)
        assertEquals(View.GONE, game.activity.findViewById<ImageView>(R.id.logoView).visibility)

        game.surface().untilDrawing().frames(2)
        game.awaitCall("draw ")
        val calls = game.engineCalls()
        assertTrue(calls.toString(), calls.contains("init 0 AS Game"))
        // start must come before the last draw call, so drawing follows the game's start.
        assertTrue(calls.toString(), calls.indexOf("start") < calls.indexOfLast { it.startsWith("draw ") })
    }
}
