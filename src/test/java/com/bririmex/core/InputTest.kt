/*
 * Sends Android input through ASActivity and its game view and checks the engine log lines it
 * produces. Most tests first bring the renderer to drawing, since a touch sent before that never
 * reaches the engine. touch builds a multi-pointer MotionEvent, pad a KeyEvent from a chosen
 * source, and stick a joystick MotionEvent whose device has a flat of 0.1. The accelerometer is
 * fed through the shadow SensorManager. Lines read "setPositionInput x y action pointer",
 * "keyInput pressed released" with -1 for none, and "setControllerValues" with six values.
 */
package com.bririmex.core

import android.Manifest.permission.CAMERA
import android.hardware.Camera
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Vibrator
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent as M
import com.bririmex.plugins.cam.ASCam
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.InputDeviceBuilder
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class InputTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val sensors get() = shadowOf(app.getSystemService(SensorManager::class.java))
    /**
     * The order the renderer needs: game view, surface, then frames until drawing.
     */
    private fun drawing() = GameHarness().launch().waitForGame().surface().untilDrawing()
    private fun GameHarness.calls(prefix: String) = engineCalls().filter { it.startsWith(prefix) }

    /** xy: x, y of pointers 0, 1, ... */
    private fun touch(game: GameHarness, action: Int, vararg xy: Float) {
        val n = xy.size / 2
        // Pointer ids equal their index, so pointer 1's coordinates are xy[2] and xy[3].
        val props = Array(n) { M.PointerProperties().apply { id = it } }
        val coords = Array(n) { M.PointerCoords().apply { x = xy[2 * it]; y = xy[2 * it + 1] } }
        game.activity.m_view!!.dispatchTouchEvent(M.obtain(0, 0, action, n, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0))
    }

    private fun pad(game: GameHarness, down: Boolean, code: Int, repeat: Int = 0, source: Int = InputDevice.SOURCE_GAMEPAD): Boolean {
        // Action 0 is ACTION_DOWN and 1 is ACTION_UP. The repeat count sits in the fifth argument.
        val event = KeyEvent(0, 0, if (down) 0 else 1, code, repeat, 0, 0, 0, 0, source)
        return if (down) game.activity.onKeyDown(code, event) else game.activity.onKeyUp(code, event)
    }

    /** A joystick with flat 0.1 on its axes moves; axes not given are 0. */
    private fun stick(game: GameHarness, vararg axes: Pair<Int, Float>): Boolean {
        val device = InputDeviceBuilder.newBuilder().setSources(InputDevice.SOURCE_JOYSTICK)
        for (axis in listOf(M.AXIS_X, M.AXIS_Y, M.AXIS_Z, M.AXIS_RZ, M.AXIS_LTRIGGER, M.AXIS_RTRIGGER))
            // Only the six stick and trigger axes get ranges; the hat axes are read without one.
            device.addMotionRange(axis, InputDevice.SOURCE_JOYSTICK, -1f, 1f, 0.1f, 0f, 0f)
        val coords = M.PointerCoords().apply { axes.forEach { (axis, value) -> setAxisValue(axis, value) } }
        val event = M.obtain(0, 0, M.ACTION_MOVE, 1, arrayOf(M.PointerProperties()), arrayOf(coords), 0, 0, 1f, 1f, 0, 0,
            InputDevice.SOURCE_JOYSTICK, 0)
        // The device is attached so the handler can look up each axis's flat.
        shadowOf(event).setDevice(device.build())
        return game.activity.onGenericMotionEvent(event)
    }

    private fun accelerometer() = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER).also { sensors.addSensor(it) }
    private fun tilt(sensor: Sensor, vararg xyz: Float) =
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, xyz).build())

    @Test
    fun touchReachesTheEngineOnceEventsAreEnabled() {
        val game = GameHarness().launch().waitForGame()
        // Sent before the renderer draws, this touch is dropped: it is missing from the list
        // below.
        touch(game, M.ACTION_DOWN, 1f, 2f)
        game.surface().untilDrawing()
        touch(game, M.ACTION_DOWN, 10f, 20f)
        touch(game, M.ACTION_MOVE, 11f, 21f)
        touch(game, M.ACTION_UP, 12f, 22f)
        // In the action field, 0 is down, 1 is move and 2 is up; the last number is the pointer
        // id.
        game.awaitCall("setPositionInput 12 22 2 0")
        assertEquals(listOf("setPositionInput 10 20 0 0", "setPositionInput 11 21 1 0", "setPositionInput 12 22 2 0"),
            game.calls("setPositionInput"))
    }

    @Test
    fun backRunsTheDefaultBeforeTheGameViewThenReachesTheEngine() {
        ASCore.core = null
        // Builds the activity without waiting for the game view; pressing back then leaves it to
        // the default handling, which finishes it.
        val early = Robolectric.buildActivity(ASActivity::class.java,
            app.packageManager.getLaunchIntentForPackage(app.packageName)).setup().get()
        early.onBackPressedDispatcher.onBackPressed()
        assertTrue(early.isFinishing)

        val game = drawing()
        game.activity.onBackPressedDispatcher.onBackPressed()
        // Once drawing, back is sent to the engine as a release of KEY_BACK, and the activity
        // stays open.
        game.awaitCall("keyInput -1 ${ASCore.KEY_BACK}")
        assertFalse(game.activity.isFinishing)
    }

    @Test
    fun gamePadButtonsHatAndSticksReachTheEngine() {
        val game = drawing()
        assertTrue(pad(game, true, KeyEvent.KEYCODE_BUTTON_A) && pad(game, false, KeyEvent.KEYCODE_BUTTON_A))
        assertTrue(stick(game, M.AXIS_X to 0.5f))
        // The stick values reach the engine only when a frame is drawn, as one setControllerValues
        // line in which 0.5 is the X slot.
        game.frames(1)
        assertTrue(stick(game, M.AXIS_HAT_X to -1f))
        // A hat value of -1 on X becomes a KEY_LEFT press.
        game.awaitCall("keyInput ${ASCore.KEY_LEFT} -1")
        assertEquals(listOf("keyInput ${ASCore.KEY_A} -1", "keyInput -1 ${ASCore.KEY_A}", "keyInput ${ASCore.KEY_LEFT} -1"),
            game.calls("keyInput"))
        assertEquals(listOf("setControllerValues 0.5 0 0 0 0 0"), game.calls("setControllerValues"))
    }

    @Test
    fun accelerometerReadingsPassTheLowPassFilter() {
        val sensor = accelerometer()
        val game = drawing()
        assertTrue(ASCore.hasSensor())
        ASCore.startSensor()
        tilt(sensor, 10f, 0f, 5f)
        tilt(sensor, 0f, 10f, 5f)
        // The first reading passes through as is. Later ones mix in 80% of the last value and 20%
        // of the new one: 10*0.8 + 0*0.2 = 8 and 0*0.8 + 10*0.2 = 2, while z stays 5.
        game.awaitCall("sensorChanged 8 2 5")
        assertEquals(listOf("sensorChanged 10 0 5", "sensorChanged 8 2 5"), game.calls("sensorChanged"))
        ASCore.stopSensor()
        // stopSensor unregisters the core's sensor listener.
        assertFalse(sensors.hasListener(ASCore.core.m_sensor))
    }

    @Test
    fun vibratorIsAnnouncedAndVibrates() {
        // The static keeps a Vibrator from an earlier launch. Clearing it by reflection makes this
        // launch look up the vibrator and send setHasVibrator again.
        ASCore::class.java.getDeclaredField("vibrator").apply { isAccessible = true }.set(null, null) // a static of an earlier launch
        GameHarness().launch().awaitCall("setHasVibrator")
        ASCore.vibrate(40)
        // vibrate passes its milliseconds to the system Vibrator.
        assertEquals(40L, shadowOf(app.getSystemService(Vibrator::class.java)).milliseconds)
    }

    @Test
    @Config(qualifiers = "mcc001") // src/test/res sets use_cam_plugin there
    fun cameraPluginAsksForCameraAndFeedsPreviewFrames() {
        // Camera 0 reports an orientation of 90, which the engine gets as the last field of
        // setCamImageData.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { orientation = 90 })
        val game = drawing()
        val shadow = shadowOf(game.activity)
        game.waitFor("the camera prompt") { shadow.lastRequestedPermission?.requestedPermissions?.contains(CAMERA) == true }
        val asked = shadow.lastRequestedPermission!!
        val cam = ASCore.core.m_cam as ASCam
        ASCore.startCam()
        game.pump(50)
        // No camera is opened until the permission is granted.
        assertNull(cam.m_camera)
        shadowOf(game.activity.application).grantPermissions(CAMERA)
        game.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(0))
        val camera = shadowOf(cam.m_camera!!)
        assertTrue(camera.isPreviewing)
        // 640*480*3/2 = 460800 bytes, the size of an NV21 frame, which the engine gets as the data
        // length.
        camera.invokePreviewCallback(ByteArray(640 * 480 * 3 / 2))
        game.awaitCall("uploadCamImage")
        assertTrue(game.engineCalls().contains("setCamImageData 640 480 460800 90"))
        ASCore.stopCam()
        game.waitFor("the camera to close") { camera.isReleased }
    }

    @Test
    fun inputRules() {
        val sensor = accelerometer()
        val game = drawing()
        // Touch: a move carries every pointer; a second finger's down counts as down (0), its lift and a cancel as up (2)
        touch(game, M.ACTION_POINTER_DOWN or (1 shl M.ACTION_POINTER_INDEX_SHIFT), 1f, 1f, 30f, 40f)
        touch(game, M.ACTION_MOVE, 2f, 3f, 31f, 41f)
        // On pointer 1's lift, only that pointer is reported, as "32 42 2 1".
        touch(game, M.ACTION_POINTER_UP or (1 shl M.ACTION_POINTER_INDEX_SHIFT), 2f, 3f, 32f, 42f)
        touch(game, M.ACTION_CANCEL, 5f, 6f)
        // Pads: a held repeat is not resent, a release always is, unmapped keys are dropped, other sources fall through
        pad(game, true, KeyEvent.KEYCODE_BUTTON_B)
        // The held repeat returns true but adds no line. The X release is sent though X was never
        // pressed, SELECT's press is handled with no line, and Y from a keyboard is not handled.
        assertTrue(pad(game, true, KeyEvent.KEYCODE_BUTTON_B, repeat = 1))
        pad(game, false, KeyEvent.KEYCODE_BUTTON_B)
        assertTrue(pad(game, false, KeyEvent.KEYCODE_BUTTON_X) && pad(game, true, KeyEvent.KEYCODE_BUTTON_SELECT))
        assertFalse(pad(game, true, KeyEvent.KEYCODE_BUTTON_Y, source = InputDevice.SOURCE_KEYBOARD))
        // A motion event from neither a joystick nor a gamepad is not handled.
        assertFalse(game.activity.onGenericMotionEvent(M.obtain(0, 0, M.ACTION_MOVE, 1f, 1f, 0)))
        // Hat: the old direction is released before the new one is pressed; centre releases
        stick(game, M.AXIS_HAT_X to 1f)
        // HAT_X 1 pressed one key (6 in the log). HAT_Y 1 releases it and presses another (3), and
        // HAT_Y 0 releases that one.
        stick(game, M.AXIS_HAT_Y to 1f)
        stick(game, M.AXIS_HAT_Y to 0f)
        // Axes: within flat is 0, the Y axes flip, triggers have their slots; unchanged values are not resent
        repeat(2) {
            // Gives "0 0.5 0.5 0.75 0.25 1": X 0.05 is within flat 0.1, so 0; Y -0.5 flips to 0.5;
            // then the left trigger 0.5, Z 0.75, RZ -0.25 flipped to 0.25, and the right trigger
            // 1. The second pass changes nothing, so only one line is logged.
            stick(game, M.AXIS_X to 0.05f, M.AXIS_Y to -0.5f, M.AXIS_RZ to -0.25f, M.AXIS_Z to 0.75f,
                M.AXIS_LTRIGGER to 0.5f, M.AXIS_RTRIGGER to 1f)
            game.frames(1)
        }
        // Accelerometer: a restart seeds the filter again
        ASCore.startSensor()
        tilt(sensor, 10f, 10f, 10f)
        game.awaitCall("sensorChanged 10 10 10")
        ASCore.stopSensor()
        ASCore.startSensor()
        // After the restart this reading is not mixed with the old 10,10,10, so it arrives
        // unchanged as "0 5 0".
        tilt(sensor, 0f, 5f, 0f)
        game.awaitCall("sensorChanged 0 5 0")
        assertEquals(listOf("setPositionInput 30 40 0 1", "setPositionInput 2 3 1 0", "setPositionInput 31 41 1 1",
            "setPositionInput 32 42 2 1", "setPositionInput 5 6 2 0"), game.calls("setPositionInput"))
        assertEquals(listOf("keyInput 11 -1", "keyInput -1 11", "keyInput -1 12", "keyInput 6 -1", "keyInput -1 6",
            "keyInput 3 -1", "keyInput -1 3"), game.calls("keyInput"))
        assertEquals(listOf("setControllerValues 0 0.5 0.5 0.75 0.25 1"), game.calls("setControllerValues"))
    }
}
