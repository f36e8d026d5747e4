/*
 * Plays one music track on a single MediaPlayer, which is loaded and prepared synchronously in the
 * constructor. Two flags hold the state: m_playing says the player is running, and
 * m_resumeOnResume says a lifecycle pause interrupted it. onPause and onStop set the second flag,
 * so resume restarts only tracks the activity stopped, while an explicit pause or stop clears it.
 * After onDestroy the player is null and every call does nothing.
 */
package com.bririmex.core

import android.media.MediaPlayer

/**
 * One music track from the assets, or from a downloaded file, on MediaPlayer. Volumes run from 0
 * to 100.
 */
class ASSound(name: String) {
    private var m_player: MediaPlayer? = MediaPlayer()
    private var m_playing = false
    private var m_resumeOnResume = false

    init {
        val fileName = ASCore.getAssetsName(name)
        val player = m_player!!
        // A leading slash marks a file on disk; any other name is opened from the APK assets. That
        // asset descriptor is closed as soon as setDataSource has taken its offset and length.
        if (fileName.startsWith("/")) {
            player.setDataSource(fileName)
        } else {
            ASCore.core.context().assets.openFd(fileName).use {
                player.setDataSource(it.fileDescriptor, it.startOffset, it.length)
            }
        }
        player.prepare()
    }

    fun start(loop: Boolean) {
        val player = m_player ?: return
        player.isLooping = loop
        player.start()
        m_playing = true
    }

    fun pause() {
        val player = m_player ?: return
        if (m_playing) {
            player.pause()
        }
        m_playing = false
        m_resumeOnResume = false
    }

    /**
     * The track is rewound, so the next start plays it from the beginning.
     */
    fun stop() {
        pause()
        m_player?.seekTo(0)
    }

    fun setVolume(volume: Int) {
        // Scales 0..100 to 0..1 before ASCore.bound is applied with limits 0 and 1; for example, a
        // volume of 40 gives 0.4 on both channels.
        val level = ASCore.bound(0f, volume / 100f, 1f)
        m_player?.setVolume(level, level)
    }

    /**
     * Continues a track that the activity's pause or stop interrupted.
     */
    fun resume() {
        if (m_resumeOnResume) {
            m_resumeOnResume = false
            m_player?.start()
            m_playing = true
        }
    }

    fun onPause() {
        if (m_playing) {
            m_player?.pause()
            m_playing = false
            m_resumeOnResume = true
        }
    }

    fun onStop() {
        onPause()
    }

    fun onDestroy() {
        m_player?.release()
        m_player = null
        m_playing = false
        m_resumeOnResume = false
    }
}
