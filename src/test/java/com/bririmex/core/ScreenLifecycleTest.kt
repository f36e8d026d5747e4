/*
 * Checks how ASActivity and ASRenderer turn screen events into engine calls: orientation requests,
 * system bars and cutout insets, the renderer's step order, and pause, stop, destroy and relaunch.
 * The sent helper empties the harness log and applies a change. It then queues continueApp through
 * ASCore.callCore and waits for it, so the calls queued ahead of it have run, and it keeps only
 * calls whose first word is in names. Tests run in name order, so zLifecycleAndRelaunch, which
 * destroys the activity, comes last.
 */
package com.bririmex.core

import android.content.Intent
import android.content.pm.ActivityInfo.*
import android.content.res.Configuration
import android.graphics.Insets
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import android.view.*
import android.view.WindowInsetsController.*
import org.junit.Assert.*
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.*

/** onDestroy ends ASTask for this JVM: the lifecycle test sorts last. */
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class ScreenLifecycleTest {
    private val names = "onSurfaceCreated sizeChanged draw start drawLoading setControllerValues stop resume setBannerHeight".split(' ')
    /** The engine calls that change makes, once those it queued have run on the GL thread. */
    private fun GameHarness.sent(change: () -> Unit): List<String> {
        log.writeText("")
        change()
        ASCore.callCore { ASNativeCore.continueApp() }
        awaitCall("continueApp")
        return engineCalls().filter { it.substringBefore(' ') in names }
    }
    // Configuration orientation is 1 for portrait and 2 for landscape, so 3 minus it swaps them.
    // The copy leaves the activity's own configuration untouched.
    private fun GameHarness.turn() = controller.configurationChange(Configuration(activity.resources.configuration).apply { orientation = 3 - orientation })

    @Test
    fun appliesOrientationsUnlessAllAllowed() {
        val activity = GameHarness().launch().activity
        assertEquals(SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.requestedOrientation)
        val applied = listOf(ASCore.LANDSCAPE, ASCore.PORTRAIT_AND_LANDSCAPE).map { ASCore.setScreenOrientation(it); activity.requestedOrientation }
        assertEquals(listOf(SCREEN_ORIENTATION_SENSOR_LANDSCAPE, SCREEN_ORIENTATION_FULL_SENSOR), applied)
        // With all orientations allowed, even a portrait request gives the full sensor.
        activity.allowAllOrientations = true
        ASCore.setScreenOrientation(ASCore.PORTRAIT)
        assertEquals(SCREEN_ORIENTATION_FULL_SENSOR, activity.requestedOrientation)
    }

    @Test
    fun fullscreenCutoutsAndSize() {
        GameHarness().launch().waitForGame().surface(300, 500).untilDrawing().run {
            val bars = activity.window.insetsController!!
            assertEquals(BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, bars.systemBarsBehavior)
            ASCore.setSystemBarsColor(true)
            pump(100)
            assertEquals(APPEARANCE_LIGHT_STATUS_BARS or APPEARANCE_LIGHT_NAVIGATION_BARS, bars.systemBarsAppearance)
            ASCore.showBanner()
            assertEquals(listOf("setBannerHeight 50"), sent { turn() }) // no safe area: banner reset
            // Cutout insets of left 10, top 80, right 20 and bottom 40 on the 300 x 500 surface.
            val insets = WindowInsets.Builder().setDisplayCutout(DisplayCutout(Insets.of(10, 80, 20, 40), null, null, null, null)).build()
            val view = activity.m_view!!
            // The safe area is the surface minus the insets, 300-10-20 = 270 by 500-80-40 = 380.
            // It is sent with the full size and with the insets in top, bottom, left, right order.
            assertEquals(listOf("sizeChanged 270 380 300 500 80 40 10 20", "setBannerHeight 50"), sent { view.dispatchApplyWindowInsets(insets) })
            // Once that safe area is known, the same insets again and a turn send nothing.
            assertEquals(listOf<String>(), sent { view.dispatchApplyWindowInsets(insets); turn() })
            assertFalse(ASCore.core.isLandscape() || ASCore.isTablet())
            // A new surface keeps the insets, giving 600-30 = 570 by 400-120 = 280, while
            // onSurfaceCreated carries the previous size, 300 x 500.
            assertEquals(listOf("onSurfaceCreated 300 500", "sizeChanged 570 280 600 400 80 40 10 20"), sent { surface(600, 400) })
            assertTrue(ASCore.core.isLandscape())
            // At 800 by 1280 dp the device counts as a tablet.
            RuntimeEnvironment.setQualifiers("w800dp-h1280dp")
            assertTrue(ASCore.isTablet())
        }
    }

    @Test
    fun drawsRendererStepsInOrder() {
        GameHarness().launch().waitForGame().run {
            val renderer = activity.m_renderer!!
            assertEquals(listOf("onSurfaceCreated 300 500", "sizeChanged 300 500 300 500 0 0 0 0", "draw false false false", "start")
                + List(5) { "drawLoading" } + listOf("sizeChanged 320 480 320 480 0 0 0 0", "setControllerValues 0 0 0 0 0 0", "draw false false false"), sent {
                surface(300, 500)
                // Steps one frame at a time until the renderer's state is UPLOAD_TO_GPU.
                while (renderer.m_renderState != ASRenderer.RenderState.UPLOAD_TO_GPU) frames(1)
                awaitCall("sizeChanged") // Android's GL thread runs it before the next frame
                frames(2) // the first draw, then setupApp is posted
                waitFor("setupApp") { renderer.m_renderState == ASRenderer.RenderState.DRAW_LOADING_FINISH }
                surface(320, 480) // a turn while loading reaches the game once it draws
                // These are five loading frames, each a drawLoading in the expected list, and none
                // of them draws the game yet.
                repeat(5) { assertFalse(renderer.isDrawing()); frames(1) }
                awaitCall("sizeChanged 320")
                // With controller values present, the next frame sends setControllerValues before
                // its draw.
                activity.m_gameController.m_hasValues = true
                frames(1)
            })
            // After drawing has started, a new surface still gives onSurfaceCreated with the old
            // size, then sizeChanged with the new one.
            assertEquals(listOf("onSurfaceCreated 320 480", "sizeChanged 400 600 400 600 0 0 0 0"), sent { surface(400, 600) })
        }
    }

    @Test
    fun zLifecycleAndRelaunch() {
        GameHarness().launch(mapOf("level" to "3")).waitForGame().surface(300, 500).untilDrawing().run {
            val renderer = activity.m_renderer!!
            val sensors = shadowOf(activity.getSystemService(SensorManager::class.java))
            // An accelerometer must exist for startSensor to register its listener.
            sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
            ASCore.startSensor()
            assertTrue(sensors.hasListener(ASCore.core.m_sensor) && ASAdManager.m_isBannerViewInit)
            // Pause sends stop and holds drawing, and stop unregisters the sensor. Start and
            // resume each send resume, and one frame then draws.
            assertEquals(listOf("stop", "resume", "resume", "draw false false false"), sent {
                controller.pause()
                awaitCall("stop")
                frames(2) // held: nothing drawn
                controller.stop()
                assertFalse(sensors.hasListener(ASCore.core.m_sensor))
                controller.start()
                controller.resume()
                waitFor("two resumes") { engineCalls().count { it == "resume" } == 2 }
                frames(1)
            })
            controller.destroy()
            // After destroy, the renderer waits for a resume and the banner is no longer marked as
            // set up.
            assertTrue(renderer.m_waitForResume)
            assertFalse(ASAdManager.m_isBannerViewInit)
            // a core is left: a new activity relaunches, and exits the process 100 ms later
            val again = Robolectric.buildActivity(ASActivity::class.java, activity.intent).create().get()
            val restart = shadowOf(again).nextStartedActivity
            Shadow.extract<ShadowPausedMessageQueue>(Looper.getMainLooper().queue).reset() // drops that exit
            // The relaunch clears the old task and keeps the launch extras, level 3 here.
            assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.flags)
            assertEquals("3", restart.getStringExtra("level"))
        }
    }
}
