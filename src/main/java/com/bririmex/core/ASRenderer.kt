/*
 * Drives drawing on the GL thread through a state machine in m_renderState that starts the app one
 * step per frame. configure starts the sequence; after a short near-black pause, the game's
 * surface-created, surface-changed and first-frame calls run on separate frames, then setup runs
 * on a background task while a loading screen is drawn, and only then does normal drawing begin.
 * Surface callbacks from the platform only record the size until DRAW, so early events reach the
 * game through the staged calls. setWaitForResume suspends all drawing.
 */
package com.bririmex.core

import android.opengl.GLES20
import android.opengl.GLSurfaceView
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

class ASRenderer() : GLSurfaceView.Renderer {

    /**
     * While true, onDrawFrame draws nothing, not even a clear.
     */
    var m_waitForResume = false
    // Written by the background setup and read on the GL thread, as is m_renderState.
    @Volatile var m_skipFrames = 4
    /**
     * Deadline in milliseconds for the SKIP pause; -1 means no deadline.
     */
    var m_skipTime = -1L
    enum class RenderState() {
        NONE(),
        CONFIGURE(),
        SKIP(),
        INIT(),
        CREATE(),
        CHANGE(),
        UPLOAD_TO_GPU(),
        SETUP_APP(),
        DRAW_LOADING(),
        DRAW_LOADING_FINISH(),
        DRAW()
    }
    init {
        ASCore.logV("ASRenderer", "init")
    }

    var m_width = 800
    var m_height = 600
    /**
     * Volatile because the background setup task also writes it.
     */
    @Volatile var m_renderState = RenderState.NONE

    /**
     * Restarts the sequence from any state, including DRAW.
     */
    fun configure() {m_renderState= RenderState.CONFIGURE}
    fun isDrawing(): Boolean {return  m_renderState== RenderState.DRAW}

    fun setWaitForResume(waitForResume: Boolean) {m_waitForResume=waitForResume}

    override fun onDrawFrame(gl10: GL10) {
            if (m_waitForResume)
                return
        // Without a core only the screen is cleared.
        if (ASCore.core == null) {
            GLES20.glClearColor(0f, 0f, 0f, 1f)
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT or GLES20.GL_DEPTH_BUFFER_BIT)
            return
        }

            when (m_renderState) {
                RenderState.NONE
                -> {
                    GLES20.glClearColor(0f, 0f, 0f, 1f)
                    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT or GLES20.GL_DEPTH_BUFFER_BIT)
                    return
                }
                RenderState.CONFIGURE
                -> {
                    // The pause ends after 250 ms or 60 frames, whichever comes first.
                    m_skipTime = System.currentTimeMillis() + 250
                    m_renderState = RenderState.SKIP
                    m_skipFrames = 60
                    return
                }
                RenderState.SKIP -> {
                    // The checks use the non-short-circuit or, so all three are evaluated; any one
                    // being true moves on to INIT.
                    m_skipFrames--
                    if ((m_skipTime < System.currentTimeMillis()) or (m_skipTime== -1L) or (m_skipFrames <= 0)) {
                        m_renderState = RenderState.INIT
                        m_skipFrames = -1
                    }
                    // A near-black clear is shown during the pause.
                    GLES20.glClearColor(0.01f, 0.01f, 0.01f, 1f)
                    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT or GLES20.GL_DEPTH_BUFFER_BIT)
                    return
                }
                // INIT only spends one frame before creation.
                RenderState.INIT -> {
                    m_renderState = RenderState.CREATE
                    return
                }
                RenderState.CREATE -> {
                    // Uses the size recorded by onSurfaceChanged.
                    ASCore.core.onSurfaceCreated(m_width, m_height)
                    m_renderState = RenderState.CHANGE
                    return
                }
                RenderState.CHANGE -> {
                    ASCore.core.onSurfaceChanged(m_width, m_height)
                    m_renderState = RenderState.UPLOAD_TO_GPU
                    return
                }
                RenderState.UPLOAD_TO_GPU -> {
                    // The first game frame runs once here, before setup.
                    ASCore.core.onDrawFrame()
                    m_renderState = RenderState.SETUP_APP
                    return
                }
                RenderState.SETUP_APP -> {
                    // Switching state before posting keeps later frames from posting setup again.
                    m_renderState = RenderState.DRAW_LOADING
                    ASTask.postToBackground {
                        ASCore.core.setupApp()
                        // The count is written before the state, so the GL thread, on seeing
                        // DRAW_LOADING_FINISH, also sees the reset count.
                        m_skipFrames = 4
                        m_renderState= RenderState.DRAW_LOADING_FINISH
                    }
                    return
                }
                RenderState.DRAW_LOADING
                -> {
                    ASNativeCore.INSTANCE.drawLoading()
                    return
                }
                RenderState.DRAW_LOADING_FINISH
                -> {
                    ASNativeCore.INSTANCE.drawLoading()

                    // Starting from 4, the count drops below zero on the fifth frame, so the
                    // loading screen stays five more frames.
                    m_skipFrames--
                    if (m_skipFrames < 0) {
                        m_renderState = RenderState.DRAW
                        // A size that changed while loading reaches the game now; setScreenSize
                        // skips an unchanged one.
                        ASCore.core.setScreenSize(m_width, m_height)
                    }
                }
                RenderState.DRAW
                -> {
                    ASCore.core.onDrawFrame()

                    return
                }
            }
    }

    override fun onSurfaceChanged(gl10: GL10, width: Int, height: Int) {
        // The size is always kept; before DRAW, the CREATE and CHANGE states and the end of
        // loading deliver it.
        m_width=width
        m_height=height
        // Only in DRAW is the change forwarded at once.
        if (m_renderState== RenderState.DRAW)
            ASCore.core.onSurfaceChanged(width, height)
    }

    override fun onSurfaceCreated(gl10: GL10, eglConfig: EGLConfig) {
        // Before DRAW, the CREATE state makes this call instead.
        if (m_renderState== RenderState.DRAW)
        ASCore.core.onSurfaceCreated(m_width,m_height)
    }
}
