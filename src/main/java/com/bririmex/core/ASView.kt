/*
 * Hosts the GL surface and forwards input to the engine as events queued onto the GL thread. Every
 * forwarded event goes through queueEventAfterInit, which drops it until enableEvents has set the
 * volatile flag. Input that arrives before then is lost, not held back. The activity reference
 * serves only to reapply the fullscreen system UI flags.
 */
package com.bririmex.core

import android.content.Context
import android.opengl.GLSurfaceView
import android.view.KeyEvent
import android.view.MotionEvent

/**
 * The game's GL view. Touches and the back key reach the engine on the GL thread, and only once
 * enableEvents has run.
 */
class ASView(context: Context) : GLSurfaceView(context) {
    private var m_activity: ASActivity? = null

    @Volatile
    private var m_eventsEnabled = false

    fun setActivity(activity: ASActivity) {
        m_activity = activity
    }

    fun enableEvents() {
        m_eventsEnabled = true
    }

    fun queueEventAfterInit(runnable: Runnable) {
        if (m_eventsEnabled) {
            queueEvent(runnable)
        }
    }

    fun updateSystemUiVisibility() {
        val activity = m_activity ?: return
        if (activity.isFullscreen) {
            LegacyUI.updateSystemUiVisibility(activity.window)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val action = event.actionMasked
        // A move carries every pointer; the other actions concern the pointer at actionIndex.
        if (action == MotionEvent.ACTION_MOVE) {
            for (i in 0 until event.pointerCount) {
                sendInput(event, i, action)
            }
        } else {
            sendInput(event, event.actionIndex, action)
        }
        // Returning true keeps the rest of the gesture's events coming to this view.
        return true
    }

    private fun sendInput(event: MotionEvent, index: Int, action: Int) {
        // Coordinates are truncated to whole pixels. The pointer id, not the index, is sent so the
        // engine can follow one finger across events.
        val x = event.getX(index).toInt()
        val y = event.getY(index).toInt()
        val pointerId = event.getPointerId(index)
        queueEventAfterInit { ASCore.core.setInput(x, y, action, pointerId) }
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back is consumed even while events are disabled, so before init it has no effect at
            // all.
            queueEventAfterInit { ASCore.core.onKeyUp(ASCore.KEY_BACK) }
            return true
        }
        return super.onKeyUp(keyCode, event)
    }
}
