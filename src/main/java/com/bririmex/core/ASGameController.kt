/*
 * Translates Android gamepad and joystick input into engine key events and analog axis values. Key
 * and motion events are first filtered by input source, and handlers return false for other
 * devices so the caller can handle them. Button presses are mapped to engine key codes and queued
 * on the core's view through sendKeyToEngine. Motion events either change the held D-pad
 * direction, which becomes press and release events, or update six axis slots in m_currentValues
 * and raise m_hasValues. The axis values reach the engine only when sendAnalogValuesToEngine is
 * called, which pushes them and clears the flag.
 */
package com.bririmex.core

import android.view.InputDevice
import android.view.InputEvent
import android.view.KeyEvent
import android.view.MotionEvent

class ASGameController {

    /**
     * A repeated down event for a key already in m_keyState sends nothing but still returns true.
     * This means auto-repeat produces a single press. True is also returned for keys with no
     * mapping.
     */
    fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (!isGameController(event)) {
            return false
        }

        if (!m_keyState.containsKey(keyCode)) {
            m_keyState[keyCode] = true

            sendRawKeyToEngine(/*released:*/ false, keyCode)
        }

        return true
    }

    /**
     * A release is sent even if no matching press was recorded.
     */
    fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        if (!isGameController(event)) {
            return false
        }

        m_keyState.remove(keyCode)

        sendRawKeyToEngine(/*released:*/ true, keyCode)

        return true
    }

    fun onGenericMotionEvent(event: MotionEvent): Boolean {
        if (!isGameController(event)) {
            return false
        }

        handleJoystickInput(event)

        return true
    }

    /**
     * Nothing is sent when no axis has changed since the last push. Values are passed in the order
     * X, Y, Z, RX, RY, RZ.
     */
    fun sendAnalogValuesToEngine() {
        if (!m_hasValues) {
            return
        }

        ASNativeCore.setControllerValues(
            m_currentValues[CONTROLLER_X],
            m_currentValues[CONTROLLER_Y],
            m_currentValues[CONTROLLER_Z],
            m_currentValues[CONTROLLER_RX],
            m_currentValues[CONTROLLER_RY],
            m_currentValues[CONTROLLER_RZ])

        m_hasValues = false
    }

    /**
     * Indexed by the CONTROLLER_* constants, which mapAxis returns.
     */
    private val m_currentValues = FloatArray(CONTROLLER_COUNT)

    /**
     * Set by processJoystickInput when any axis changes, and cleared after each push.
     */
    var m_hasValues: Boolean = false

    /**
     * Holds the engine direction code currently held from the hat axes, or -1 when none is held.
     */
    var m_lastDPadDir = -1

    /**
     * Holds keys with a press sent and no release yet. Only the presence of a key is checked, so
     * the stored value is not read.
     */
    private val m_keyState = HashMap<Int, Boolean>()

    init {
        for (i in 0 until CONTROLLER_COUNT) {
            m_currentValues[i] = 0f
        }
    }

    /**
     * Button codes outside this table, including the KEYCODE_DPAD_* codes, are only logged and
     * send no event.
     */
    fun sendRawKeyToEngine(released: Boolean, keyCode: Int) {
        val key: Int = when(keyCode) {
            KeyEvent.KEYCODE_BUTTON_START -> ASCore.KEY_START
            KeyEvent.KEYCODE_BACK -> ASCore.KEY_BACK
            KeyEvent.KEYCODE_BUTTON_A -> ASCore.KEY_A
            KeyEvent.KEYCODE_BUTTON_B -> ASCore.KEY_B
            KeyEvent.KEYCODE_BUTTON_X -> ASCore.KEY_X
            KeyEvent.KEYCODE_BUTTON_Y -> ASCore.KEY_Y
            KeyEvent.KEYCODE_BUTTON_L1 -> ASCore.KEY_LB
            KeyEvent.KEYCODE_BUTTON_R1 -> ASCore.KEY_RB
            KeyEvent.KEYCODE_BUTTON_THUMBL -> ASCore.KEY_JOYSTICK_LEFT
            KeyEvent.KEYCODE_BUTTON_THUMBR -> ASCore.KEY_JOYSTICK_RIGHT
            else -> -1
        }

        if (key != -1) {
            sendKeyToEngine(released, key)
        } else {
            ASCore.log(TAG, "Missing key mapping for " + keyCode)
        }
    }

    /**
     * keyCode here is already an engine code. D-pad directions arrive here without mapping.
     */
    fun sendKeyToEngine(released: Boolean, keyCode: Int) {
        try {
            // The lambda runs the core's key handlers through the view's queue. The inner catch
            // logs failures for a single event, while the outer catch reports a failure to queue
            // through ASCore.sendBug.
            ASCore.core.view().queueEventAfterInit {
                try {
                    if (released) {
                        ASCore.core.onKeyUp(keyCode)
                    } else {
                        ASCore.core.onKeyDown(keyCode)
                    }
                } catch (ex: Exception) {
                    ASCore.log(TAG, "key error")
                }
            }
        } catch (ex: Exception) {
            ASCore.sendBug(ex)
        }
    }

    /**
     * When the hat direction changes, the old direction is released and the new one pressed, and
     * analog axes are skipped for that event. For example, going from left to right sends a
     * release of KEY_LEFT, then a press of KEY_RIGHT, and stores KEY_RIGHT. Centering the hat
     * releases the old direction and stores -1.
     */
    private fun handleJoystickInput(event: MotionEvent) {
        val deviceID = event.deviceId

        val directionPressed = getDirectionPressed(event)

        if (m_lastDPadDir != directionPressed) {
            if (m_lastDPadDir != -1 && directionPressed != m_lastDPadDir) {
                // Release the last direction before activating a new one
                sendKeyToEngine(/*released:*/ true, m_lastDPadDir)
            }

            if(directionPressed != -1) {
                // activate the new one
                sendKeyToEngine(/*released:*/ false, directionPressed)
            }

            m_lastDPadDir = directionPressed
        } else {
            // A history position of -1 reads current values, so batched historical samples are not
            // read on this path.
            processJoystickInput(deviceID, event, -1)
        }
    }

    private fun processJoystickInput(deviceID: Int, event: MotionEvent, historyPos: Int) {
        for (range in event.device.motionRanges) {
            val axis = range.axis
            val axisID = mapAxis(axis)

            if (axisID < 0) {
                continue
            }

            val flat = range.flat

            var value = if (historyPos < 0) {
                event.getAxisValue(axis)
            } else {
                event.getHistoricalAxisValue(axis, historyPos)
            }.toDouble()

            // Dead zone: a reading below the device's flat value or below 0.01 becomes zero. For
            // example, with flat 0.05 a raw value of 0.03 becomes 0.
            if (Math.abs(value) < flat || Math.abs(value) < 0.01) {
                value = 0.0
            } else {
                // Android reports Y as negative when pushed up, so Y is negated to make up
                // positive. For example, a raw -0.8 becomes 0.8.
                if (axisID == CONTROLLER_Y || axisID == CONTROLLER_RY) {
                    value = -value
                }
            }

            try {
                // Only a changed value raises the flag, so repeated identical events cause no
                // push.
                if (m_currentValues[axisID] != value.toFloat()) {
                    m_currentValues[axisID] = value.toFloat()

                    m_hasValues = true
                }
            } catch (ex: Exception) {
                // Nothing to do here, just use the last known axis data value
            }
        }
    }

    private fun isGameController(event: KeyEvent): Boolean {
        // Source is a bit mask, and a class matches only when all of its bits are set.
        return event.source and InputDevice.SOURCE_GAMEPAD == InputDevice.SOURCE_GAMEPAD || event.source and InputDevice.SOURCE_JOYSTICK == InputDevice.SOURCE_JOYSTICK
    }

    private fun isGameController(event: MotionEvent): Boolean {
        return event.source and InputDevice.SOURCE_GAMEPAD == InputDevice.SOURCE_GAMEPAD || event.source and InputDevice.SOURCE_JOYSTICK == InputDevice.SOURCE_JOYSTICK
    }

    fun isDpadDevice(event: InputEvent): Boolean {
        val source = event.source

        // True unless the event's source includes the D-pad class
        return source and InputDevice.SOURCE_DPAD != InputDevice.SOURCE_DPAD
    }

    /**
     * Several Android axes share one slot: LTRIGGER and BRAKE go to Z, while RTRIGGER, THROTTLE
     * and GAS go to RZ. An unknown axis is logged every time it is seen and returns -1, which the
     * caller skips.
     */
    fun mapAxis(motionAxis: Int): Int = when (motionAxis) {
        MotionEvent.AXIS_X -> CONTROLLER_X
        MotionEvent.AXIS_Y -> CONTROLLER_Y
        MotionEvent.AXIS_Z -> CONTROLLER_RX
        MotionEvent.AXIS_LTRIGGER -> CONTROLLER_Z
        MotionEvent.AXIS_BRAKE -> CONTROLLER_Z
        MotionEvent.AXIS_RZ -> CONTROLLER_RY
        MotionEvent.AXIS_RTRIGGER -> CONTROLLER_RZ
        MotionEvent.AXIS_THROTTLE -> CONTROLLER_RZ
        MotionEvent.AXIS_GAS -> CONTROLLER_RZ
        // Dpad axis are skipped because they are handled as 2 arrows always
        MotionEvent.AXIS_HAT_X -> -1
        MotionEvent.AXIS_HAT_Y -> -1
        else -> {
            ASCore.log(TAG, "Missing axis mapping for " + motionAxis)
            -1
        }
    }

    /**
     * For motion events, hat X is checked before Y, so a diagonal of (-1, -1) gives KEY_LEFT. Only
     * exact values of ±1 count. Key events map the five D-pad key codes, including center.
     * Everything else gives -1.
     */
    fun getDirectionPressed(event: InputEvent): Int {
        if (!isDpadDevice(event)) {
            return -1
        }

        // If the device is a gamepad or a dpad, check for input from the d-pad hat axes.
        if (event is MotionEvent) {
            // Use the hat axis value to find the D-pad direction
            val xaxis = event.getAxisValue(MotionEvent.AXIS_HAT_X)

            val yaxis = event.getAxisValue(MotionEvent.AXIS_HAT_Y)

            if (xaxis == -1.0f) {
                return ASCore.KEY_LEFT
            } else if (xaxis == 1.0f) {
                return ASCore.KEY_RIGHT
            } else if (yaxis == -1.0f) {
                return ASCore.KEY_UP
            } else if (yaxis == 1.0f) {
                return ASCore.KEY_DOWN
            }
        } else if (event is KeyEvent) {
            // Check the movementKey
            if (event.keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                return ASCore.KEY_LEFT
            } else if (event.keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                return ASCore.KEY_RIGHT
            } else if (event.keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                return ASCore.KEY_UP
            } else if (event.keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                return ASCore.KEY_DOWN
            } else if (event.keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                return ASCore.KEY_CENTER
            }
        } else {
            return -1
        }

        return -1
    }

    companion object {

        const val TAG = "ASGameController"

        /**
         * These indices address m_currentValues, so each must stay in 0 until CONTROLLER_COUNT.
         */
        var
        CONTROLLER_X = 0
        var
        CONTROLLER_Y = 1
        var
        CONTROLLER_Z = 2
        var
        CONTROLLER_RX = 3
        var
        CONTROLLER_RY = 4
        var
        CONTROLLER_RZ = 5

        const val CONTROLLER_COUNT = 6
    }
}
