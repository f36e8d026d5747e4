/*
 * Test harness that launches ASActivity through Robolectric from the package's launch intent and
 * then drives it by hand. launch clears ASCore.core and the engine log, builds the activity, runs
 * the main looper and answers a notification prompt. Tests then call waitForGame, surface and
 * untilDrawing, in that order, to bring the renderer to drawing. The renderer gets a GL10 proxy
 * whose every method returns null. pump and waitFor poll in real time while advancing the main
 * looper, and engineCalls reads the lines the engine wrote to the log file.
 */
package com.bririmex.core

import android.Manifest
import android.content.Intent
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.lang.reflect.Proxy
import java.time.Duration
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Starts ASActivity as Android would, through the launcher intent, and plays the parts of the
 * user, the main looper and the GL thread. The engine stand-in writes its calls to ASAPP_LOG.
 */
class GameHarness {
    /**
     * The path comes from the ASAPP_LOG environment variable. If it is unset, File gets null and
     * construction throws.
     */
    val log = File(System.getenv("ASAPP_LOG"))
    lateinit var controller: ActivityController<ASActivity>
    val activity: ASActivity get() = controller.get()
    /**
     * Every GL call on this proxy does nothing and returns null.
     */
    private val gl = Proxy.newProxyInstance(GL10::class.java.classLoader, arrayOf(GL10::class.java)) { _, _, _ -> null } as GL10
    private val eglConfig = object : EGLConfig() {}

    /** Creates, starts and resumes the activity; answers the notification prompt when it comes. */
    fun launch(extras: Map<String, String> = emptyMap(), grantNotifications: Boolean = true): GameHarness {
        // Cleared so the new activity builds its own core instead of reusing one from an earlier
        // test.
        ASCore.core = null
        // Emptied so engineCalls sees only this launch.
        log.writeText("")
        val context = RuntimeEnvironment.getApplication()
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        extras.forEach { (key, value) -> intent.putExtra(key, value) }
        controller = Robolectric.buildActivity(ASActivity::class.java, intent).setup()
        // Lets posted work run, including the notification permission request checked next.
        pump(50)
        val asked = shadowOf(activity).lastRequestedPermission
        if (asked != null && asked.requestedPermissions.contains(Manifest.permission.POST_NOTIFICATIONS)) {
            if (grantNotifications) {
                shadowOf(activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
            }
            // 0 and -1 are PERMISSION_GRANTED and PERMISSION_DENIED.
            val result = if (grantNotifications) 0 else -1
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(result))
        }
        return this
    }

    /** Runs the main looper for about ms milliseconds, its clock kept in step with the real one. */
    fun pump(ms: Long) {
        val end = System.currentTimeMillis() + ms
        do {
            // Advances the looper's clock and sleeps for the same 10 ms. Delayed messages and work
            // on other threads then move at the same pace.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        } while (System.currentTimeMillis() < end)
    }

    fun waitFor(what: String, timeoutMs: Long = 10000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            // On timeout, the failure message carries the whole engine log.
            check(System.currentTimeMillis() < end) { "timed out waiting for $what; engine log:\n${log.readText()}" }
            pump(20)
        }
    }

    /** Waits for startGame to have built the game view and its renderer. */
    fun waitForGame(): GameHarness {
        waitFor("the game view") { activity.m_renderer != null }
        return this
    }

    /** Gives the renderer its surface, as the GL thread does once the view is laid out. */
    fun surface(width: Int = activity.m_view!!.width, height: Int = activity.m_view!!.height): GameHarness {
        // Created before changed, the order in which the GL thread calls them.
        activity.m_renderer!!.onSurfaceCreated(gl, eglConfig)
        activity.m_renderer!!.onSurfaceChanged(gl, width, height)
        return this
    }

    /** Draws count frames, running the main looper between them. */
    fun frames(count: Int): GameHarness {
        repeat(count) {
            activity.m_renderer!!.onDrawFrame(gl)
            pump(10)
        }
        return this
    }

    /** Draws frames until the renderer reaches its DRAW state. */
    fun untilDrawing(): GameHarness {
        waitFor("the renderer to draw") {
            // Each poll draws one frame, so the renderer advances until isGameDrawing turns true.
            activity.m_renderer!!.onDrawFrame(gl)
            activity.isGameDrawing()
        }
        return this
    }

    fun engineCalls(): List<String> = log.readLines()

    /** Waits until the engine log has a line that starts with prefix, and returns it. */
    fun awaitCall(prefix: String, timeoutMs: Long = 10000): String {
        waitFor("engine call '$prefix'", timeoutMs) { engineCalls().any { it.startsWith(prefix) } }
        // Returns the earliest matching line.
        return engineCalls().first { it.startsWith(prefix) }
    }
}
