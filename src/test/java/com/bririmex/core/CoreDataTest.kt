/*
 * Exercises ASCore's static helpers and the ASCore.core instance after a fresh launch before each
 * test, without waiting for the game view. It covers typed settings and their fallbacks and the
 * best-score rule. File lookups search the assets, then the private "data" folder that downloads
 * go to. Images are decoded and padded to powers of two. Device facts come from Robolectric's
 * shadows, and days are counted between yyMMdd integers.
 */
package com.bririmex.core

import android.app.ActivityManager
import android.content.Context
import android.content.ContextWrapper
import java.io.File
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.TimeZone
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Settings, score, files, images, text textures and device facts, called as the engine calls ASCore. */
@RunWith(RobolectricTestRunner::class)
class CoreDataTest {
    private lateinit var game: GameHarness
    /**
     * A getter, not a stored value, because every launch replaces ASCore.core.
     */
    private val core get() = ASCore.core

    @Before
    fun launch() {
        game = GameHarness().launch()
    }

    /** A file in the private folder downloads go to. */
    private fun download(name: String, bytes: ByteArray) =
        File(ContextWrapper(game.activity).getDir("data", Context.MODE_PRIVATE), name).apply { writeBytes(bytes) }

    /**
     * Padded width and height, source width and height, then the pixel count.
     */
    private fun sizes(i: ASImageData) = listOf(i.width, i.height, i.srcWidth, i.srcHeight, i.data.size)

    @Test
    fun settingsRoundTripFallBackAndSwitchFile() {
        ASCore.saveSetting("s", "text")
        ASCore.saveSetting("i", 42)
        core.saveSetting("d", 2.7)
        assertEquals("text", ASCore.loadSetting("s", "", false))
        assertEquals(42, ASCore.loadSetting("i", 0))
        assertEquals(2.7, core.loadSetting("d", 0.0), 1e-6)
        assertEquals(2, ASCore.loadSetting("d", 0)) // a double read as an int is truncated
        assertEquals(5, ASCore.loadSetting("s", 5)) // a string read as an int: the default
        assertEquals(7, ASCore.loadSetting("n", 7))
        assertEquals(8, ASCore.loadSetting("n", 8)) // not created without the flag
        // With the create flag, the default is stored. A later read with another default then
        // returns 7.
        assertEquals(7, ASCore.loadSetting("c", 7, true))
        assertEquals(7, ASCore.loadSetting("c", 8))
        assertEquals("x", ASCore.loadSetting("cs", "x", true))
        assertEquals("x", ASCore.loadSetting("cs", "y", false))
        assertEquals(1.5, core.loadSetting("cd", 1.5, true), 0.0)
        assertEquals(1.5, core.loadSetting("cd", 0.0), 0.0)
        // Each setting name has its own store. Switching back to "Core" finds the earlier values,
        // and "other" stays in the Other store.
        ASCore.setSettingName("Other")
        assertEquals("none", ASCore.loadSetting("s", "none", false))
        ASCore.saveSetting("s", "other")
        ASCore.setSettingName("Core")
        assertEquals("text", ASCore.loadSetting("s", "", false))
    }

    @Test
    fun scoreKeepsOnlyAStrictlyHigherBest() {
        assertEquals(0L, core.m_score.score("b"))
        // setScore returns true only when the value is strictly above the stored best; 10 again or
        // 3 leave it at 10. An unknown name reads as 0.
        assertTrue(ASCore.setScore("b", 10))
        assertFalse(ASCore.setScore("b", 10))
        assertFalse(ASCore.setScore("b", 3))
        assertEquals(10L, core.m_score.score("b"))
        assertTrue(ASCore.setScore("b", 11))
        assertEquals(11L, core.m_score.score("b"))
        assertEquals(0L, core.m_score.score("other"))
    }

    @Test
    fun filesFromTheAssetsAndTheDownloads() {
        val dl = download("dl.txt", "got".toByteArray())
        // "note" has no extension and sits in the downloads. The asset note.txt still wins below:
        // readFile("note") gives the asset's "hello", not "late".
        download("note", "late".toByteArray())
        assertTrue(ASCore.assetsExists("note.txt"))
        assertFalse(ASCore.assetsExists("dl.txt"))
        assertTrue(ASCore.fileExists("note.txt"))
        assertTrue(ASCore.fileExists("dl.txt"))
        assertFalse(ASCore.fileExists("none.txt"))
        // .txt is probed before .dat; a name found as given stays; the assets come before the downloads
        assertEquals("note.txt", ASCore.getAssetsName("note"))
        assertEquals("note.dat", ASCore.getAssetsName("note.dat"))
        assertEquals("np2.png", ASCore.getAssetsName("np2"))
        assertEquals(dl.absolutePath, ASCore.getAssetsName("dl.txt"))
        // A name found nowhere comes back unchanged. A missing file reads as an empty string or an
        // empty array.
        assertEquals("none", ASCore.getAssetsName("none"))
        assertEquals("hello", ASCore.readFile("note"))
        assertArrayEquals(byteArrayOf(1, 2, 3), ASCore.readBinFile("note.dat"))
        assertEquals("got", ASCore.readFile("dl.txt"))
        assertArrayEquals("got".toByteArray(), ASCore.readBinFile("dl.txt"))
        assertEquals("", ASCore.readFile("none"))
        assertEquals(0, ASCore.readBinFile("none").size)
    }

    @Test
    fun imagesScaleToPowersOfTwoAndTextTextures() {
        val image = ASCore.loadImage("np2") // 6x3, red
        // 6x3 pads to 8x4, which is 32 pixels.
        assertEquals(listOf(8, 4, 6, 3, 32), sizes(image))
        // Index 31 is the bottom-right pixel of the 8x4 buffer, outside the 6x3 image, and it
        // still holds opaque red.
        assertEquals(0xFFFF0000.toInt(), image.data[31])
        download("pic.png", game.activity.assets.open("np2.png").readBytes())
        assertEquals(listOf(8, 4, 6, 3, 32), sizes(ASCore.loadImage("pic.png")))
        ASCore.setInSampleSize(3)
        // With 3 the result keeps its full 8-pixel width.
        assertEquals(8, ASCore.loadImage("np2").width)
        ASCore.setInSampleSize(2)
        // A sample size of 2 decodes 6x3 as 3x1, which pads to 4x1, or 4 pixels.
        assertEquals(listOf(4, 1, 3, 1, 4), sizes(ASCore.loadImage("np2")))
        assertEquals(0, ASCore.loadImage("none").data.size)
        // A text texture keeps the size it is given, 32x16 = 512 pixels, with no padding. Empty
        // text gives no pixels.
        assertEquals(listOf(32, 16, 32, 16, 512), sizes(ASCore.loadTextTexture("Hello wrapped world", 32, 16, 10)))
        assertEquals(0, ASCore.loadTextTexture("", 32, 16, 10).data.size)
        // nextN returns the smallest power of two at or above n, with 1 for 0: 5 gives 8, 300
        // gives 512, and 512 stays 512.
        assertEquals(listOf(1, 1, 8, 512, 512), listOf(0, 1, 5, 300, 512).map { ASCore.nextN(it) })
    }

    @Test
    fun deviceFacts() {
        assertEquals(ASCore.ANDROID, core.system()) // no system_config.txt in the assets
        assertEquals("Play", core.getAppType())
        val manager = game.activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        shadowOf(manager).setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = 3L shl 30 })
        // deviceMem reports the ActivityManager's totalMem, here 3 GiB.
        assertEquals(3L shl 30, ASCore.deviceMem())
        assertEquals(game.activity.packageName, ASCore.appPackage())
        assertEquals(1, ASCore.appVersion())
        assertEquals("35", ASCore.systemVersion())
        Locale.setDefault(Locale.CANADA_FRENCH)
        assertEquals(listOf("fr", "CA"), listOf(ASCore.defaultLanguage(), ASCore.country()))
        // dayID is today's date as the integer yyMMdd. It is read between two clock readings, so a
        // midnight crossing still passes.
        val today = { LocalDate.now().format(DateTimeFormatter.ofPattern("yyMMdd")).toInt() }
        val before = today()
        val id = core.dayID()
        assertTrue("$id", id == before || id == today())
        // bound clamps its middle argument into the outer two.
        assertEquals(listOf(0f, 0.5f, 1f), listOf(-1f, 0.5f, 5f).map { ASCore.bound(0f, it, 1f) })
    }

    @Test
    fun daysAcrossAMonthAYearAndADaylightSavingChange() {
        val zone = TimeZone.getDefault()
        try {
            for (id in listOf("UTC", "Europe/Berlin")) {
                TimeZone.setDefault(TimeZone.getTimeZone(id))
                assertEquals(id, 1, core.days(240131, 240201))
                // The count does not depend on argument order. 2024 is a leap year, so 28 February
                // to 1 March is 2 days, and 2024-01-01 to 2025-01-01 is 366.
                assertEquals(id, 2, core.days(240301, 240228))
                assertEquals(id, 1, core.days(231231, 240101))
                assertEquals(id, 366, core.days(250101, 240101))
                // In Berlin that span is only 47 hours. The count must follow calendar dates,
                // since elapsed milliseconds divided by a day would give 1.
                assertEquals(id, 2, core.days(240330, 240401)) // Berlin's 31 March 2024 has 23 hours
            }
        } finally {
            // The default zone is JVM-wide, so it is restored for later tests.
            TimeZone.setDefault(zone)
        }
    }
}
