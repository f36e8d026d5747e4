/*
 * Launches the game under Robolectric and lets it draw five frames and run for half a second. It
 * then prints the visible view tree, the latest toast and dialog, and the engine log.
 */
package com.bririmex.core

import android.view.View
import android.view.ViewGroup
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * The program's start, for the README's start command (not part of the test run): launches the
 * game, plays its first frames, and prints what it showed and what the engine was told.
 */
@RunWith(RobolectricTestRunner::class)
class StartGame {
    @Test
    fun start() {
        // start.extras holds comma-separated key=value pairs, so "level=3,monkey=true" maps level
        // to 3 and monkey to true. Parts without '=' are dropped, and a value keeps any later '='.
        val game = GameHarness().launch(System.getProperty("start.extras", "").split(',')
            .filter { it.contains('=') }.associate { it.substringBefore('=') to it.substringAfter('=') })
        game.waitForGame().surface().untilDrawing().frames(5)
        game.pump(500)
        println("== What the app shows")
        printView(game.activity.window.decorView, "")
        ShadowToast.shownToastCount().takeIf { it > 0 }?.let { println("toast: " + ShadowToast.getTextOfLatestToast()) }
        ShadowDialog.getLatestDialog()?.let { println("dialog: " + it.javaClass.name + if (it.isShowing) " (showing)" else "") }
        println("== Engine log (" + game.log + ")")
        game.engineCalls().forEach { println(it) }
    }

    private fun printView(view: View, indent: String) {
        // A hidden view is skipped together with its whole subtree.
        if (view.visibility != View.VISIBLE) return
        // Only ids whose top byte is 0x7f, the package id of the app's own resources, get a name;
        // an id with no entry prints without one.
        val id = if (view.id ushr 24 == 0x7f) runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull() else null
        println(indent + view.javaClass.simpleName + (id?.let { " #$it" } ?: "") + " " + view.width + "x" + view.height)
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) printView(view.getChildAt(i), "$indent  ")
        }
    }
}
