/*
 * Plays short effects through one SoundPool, with game audio usage and at most MAX_STREAMS streams
 * at once. loadSound returns the pool's sound id, and every other method takes that id. Two maps
 * keyed by the id hold the stream it last played on and its chosen volume. That lets setVolume
 * change a stream that is already playing and every later play, and lets stopSound find what to
 * stop.
 */
package com.bririmex.core

import android.media.AudioAttributes
import android.media.SoundPool

/**
 * Short sound effects on SoundPool. Ids are SoundPool's sound ids; each remembers the stream it
 * last played on. Volumes run from 0 to 100.
 */
class ASSoundManager {
    private val m_pool: SoundPool = SoundPool.Builder()
        .setMaxStreams(MAX_STREAMS)
        .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).build())
        .build()
    private val m_streams = HashMap<Int, Int>()
    private val m_volumes = HashMap<Int, Float>()

    /**
     * Returns the sound's id, or -1 when the file can't be loaded.
     */
    fun loadSound(fileName: String): Int {
        return try {
            val name = ASCore.getAssetsName(fileName)
            if (name.startsWith("/")) {
                m_pool.load(name, 1)
            } else {
                ASCore.core.context().assets.openFd(name).use { m_pool.load(it, 1) }
            }
        } catch (e: Exception) {
            ASCore.logE(TAG, "can't load sound '$fileName'")
            -1
        }
    }

    fun playSound(id: Int) {
        play(id, 0)
    }

    fun playLoopedSound(id: Int) {
        // A loop count of -1 makes SoundPool repeat the sound until it is stopped.
        play(id, -1)
    }

    private fun play(id: Int, loop: Int) {
        val volume = m_volumes[id] ?: 1f
        val streamId = m_pool.play(id, volume, volume, 1, loop, 1f)
        // SoundPool returns 0 when play fails, for example for a sound that has not finished
        // loading, so the previous stream id is kept.
        if (streamId != 0) {
            m_streams[id] = streamId
        }
    }

    fun stopSound(id: Int) {
        // Only the latest stream of each sound is remembered, so an earlier overlapping play of
        // the same sound keeps running.
        val streamId = m_streams.remove(id) ?: return
        m_pool.stop(streamId)
    }

    fun setVolume(id: Int, volume: Int) {
        val level = ASCore.bound(0f, volume / 100f, 1f)
        m_volumes[id] = level
        val streamId = m_streams[id] ?: return
        m_pool.setVolume(streamId, level, level)
    }

    fun pause() {
        // autoPause pauses every active stream in the pool at once.
        m_pool.autoPause()
    }

    companion object {
        const val TAG = "ASSoundManager"
        const val MAX_STREAMS = 8
    }
}
