/*
 * Drives ASCore's music and sound-effect calls on Robolectric and checks what reaches the media
 * shadows. Effects are seen through Pool, which logs play, stop and autoPause into the shared
 * calls list, and music through the ShadowMediaPlayer state of each player. launch clears the log,
 * starts the game and installs a media-info provider and a create listener, so each load can pair
 * a music id with the player it just made. The core runs these calls in the background, so the
 * await helpers poll through GameHarness.waitFor. Tests run in name order because the last one
 * destroys the activity.
 */
package com.bririmex.core

import android.content.Context
import android.content.ContextWrapper
import android.media.MediaPlayer
import android.media.SoundPool
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.State
import org.robolectric.shadows.ShadowSoundPool

/** Music and sound effects on Robolectric's media shadows, called as the engine calls ASCore. The last test destroys. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AudioTest.Pool::class])
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class AudioTest {
    /** ShadowSoundPool that also notes what reaches the pool. */
    @Implements(SoundPool::class)
    class Pool : ShadowSoundPool() {
        /**
         * Records the sound id, the left volume and the loop count before handing on to the
         * shadow. A test can then await a line such as "play 3 0.5 -1", where -1 is SoundPool's
         * loop-forever count.
         */
        override fun _play(id: Int, left: Float, right: Float, priority: Int, loop: Int, rate: Float): Int {
            calls += "play $id $left $loop"
            return super._play(id, left, right, priority, loop, rate)
        }
        /**
         * stop and autoPause replace the shadow's handling and only record the call. stream is the
         * stream id the pool handed out.
         */
        @Implementation fun stop(stream: Int) { calls += "stop $stream" }
        @Implementation fun autoPause() { calls += "autoPause" }
    }

    /**
     * Static because Robolectric, not the test, creates the shadow instance. It is a
     * CopyOnWriteArrayList because pool calls come from the core's background work while the test
     * thread reads the list.
     */
    companion object { val calls = CopyOnWriteArrayList<String>() }

    private lateinit var game: GameHarness
    /**
     * created holds every MediaPlayer in creation order, filled by the create listener. tracks
     * maps a music id to its player.
     */
    private val created = ArrayList<MediaPlayer>()
    private val tracks = HashMap<Int, MediaPlayer>()

    private fun launch() {
        calls.clear()
        game = GameHarness().launch().waitForGame()
        // Every source reports a 600000 ms duration with no preparation delay, so players prepare
        // at once and can show progress. The listener is installed after waitForGame, so only
        // players created later are recorded.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(600000, 0) }
        ShadowMediaPlayer.setCreateListener { player, _ -> created += player }
    }

    /**
     * Assumes loadMusic has built exactly one player, on this thread, before it returns, so the
     * newest entry in created is that id's player.
     */
    private fun load(name: String) = ASCore.loadMusic(name).also { tracks[it] = created.last() }
    private fun state(id: Int) = shadowOf(tracks[id]).state
    private fun await(id: Int, state: State) = game.waitFor("track $id $state") { state(id) == state }
    /**
     * calls is never cleared between steps, so count lets a second identical line, such as another
     * "stop 1", be awaited.
     */
    private fun await(call: String, count: Int = 1) = game.waitFor(call) { calls.count { it == call } >= count }

    @Test
    fun effectsPlayLoopVolumeStopAndPauseWithTheCore() {
        launch()
        assertNotEquals(-1, ASCore.loadSound("tone"))
        // Copies the asset into the private "data" folder, so loadSound is also tried with a file
        // name that has its extension.
        File(ContextWrapper(game.activity).getDir("data", Context.MODE_PRIVATE), "fx.wav")
            .writeBytes(game.activity.assets.open("tone.wav").readBytes())
        val id = ASCore.loadSound("fx.wav")
        assertTrue(id > 0)
        ASCore.playSound(id, false)
        await("play $id 1.0 0")
        // A volume of 50 shows as 0.5 on the next play, so percent is scaled to SoundPool's 0..1
        // range.
        ASCore.setSoundVolume(id, 50)
        ASCore.playSound(id, true)
        await("play $id 0.5 -1")
        ASCore.pauseSound(id)
        // Pausing an effect reaches the pool as a stop of its stream.
        await("stop 1")
        ASCore.playSound(id, false)
        await("play $id 0.5 0")
        ASCore.stopSound(id)
        await("stop 1", 2)
        // Pausing the activity is what brings autoPause to the pool.
        game.controller.pause().stop()
        assertTrue(calls.contains("autoPause"))
    }

    @Test
    fun musicPlaysPausesStopsAndFollowsTheActivity() {
        launch()
        val a = load("tone")
        val b = load("tone")
        assertEquals(a + 1, b)
        ASCore.playMusic(a, true)
        await(a, State.STARTED)
        // The loop flag of playMusic is applied through setLooping. Playing again with false below
        // clears it.
        assertTrue(tracks[a]!!.isLooping)
        ASCore.setMusicVolume(a, 50)
        game.waitFor("volume") { shadowOf(tracks[a]).leftVolume == 0.5f }
        ASCore.pauseMusic(a)
        await(a, State.PAUSED)
        ASCore.playMusic(a, false)
        await(a, State.STARTED)
        assertFalse(tracks[a]!!.isLooping)
        game.waitFor("progress") { tracks[a]!!.currentPosition > 0 }
        ASCore.stopMusic(a)
        // stopMusic leaves the player PAUSED and rewound to 0, rather than in STOPPED.
        game.waitFor("rewind") { state(a) == State.PAUSED && tracks[a]!!.currentPosition == 0 }

        ASCore.playMusic(a, true)
        ASCore.playMusic(b, true)
        await(a, State.STARTED)
        await(b, State.STARTED)
        ASCore.pauseMusic(b) // the game's pause outlasts the activity's
        await(b, State.PAUSED)
        // Activity pause and resume are checked without waiting, so they act at once on the main
        // thread. Resume restarts only a, the track the game had playing.
        game.controller.pause()
        assertEquals(State.PAUSED, state(a))
        game.controller.resume()
        assertEquals(listOf(State.STARTED, State.PAUSED), listOf(state(a), state(b)))
        // The same rule holds across stop and start: b stays paused.
        game.controller.pause().stop()
        assertEquals(State.PAUSED, state(a))
        game.controller.start().resume()
        assertEquals(listOf(State.STARTED, State.PAUSED), listOf(state(a), state(b)))
    }

    @Test
    fun rulesUnknownIdsMissingFilesAndDestroyedSlots() {
        launch()
        assertEquals(-1, ASCore.loadSound("none"))
        val a = load("tone")
        assertEquals(-1, ASCore.loadMusic("none"))
        val b = load("tone")
        assertEquals(a + 1, b) // a failed load takes no id
        // The Int variants are called directly, so the effect of an unknown id can be checked
        // right away. Both tracks stay PREPARED and no stop reaches the pool.
        ASCore.playMusicInt(b + 1, true) // what playMusic and the others run in the background
        ASCore.playMusicInt(-1, true)
        ASCore.pauseMusicInt(b + 5)
        ASCore.stopMusicInt(-2)
        ASCore.setMusicVolumeInt(b + 1, 10)
        ASCore.m_soundManager.stopSound(12345)
        assertEquals(listOf(State.PREPARED, State.PREPARED), listOf(state(a), state(b)))
        assertFalse(calls.any { it.startsWith("stop") })

        ASCore.playMusic(a, true)
        await(a, State.STARTED)
        game.controller.pause().stop().destroy()
        // Destroying the activity releases every player, which puts each one in END.
        assertEquals(listOf(State.END, State.END), listOf(state(a), state(b)))
        val c = load("tone")
        // Ids keep counting after a destroy; a released slot's id is not handed out again.
        assertEquals(b + 1, c)
        ASCore.playMusicInt(a, true) // a destroyed slot is ignored
        ASCore.playMusicInt(c, true)
        assertEquals(listOf(State.END, State.STARTED), listOf(state(a), state(c)))
    }
}
