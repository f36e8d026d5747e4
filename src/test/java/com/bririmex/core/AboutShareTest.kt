/*
 * Robolectric tests for the about dialog, the rate dialog, social and store links, sharing of the
 * game and of screenshots, and plain dialogs and toasts. All of them drive ASCore's static API
 * against a launched GameHarness. Started activities are read from the shadow application, looking
 * inside a chooser's EXTRA_INTENT. Links are made openable through shadow package-manager entries.
 * ReadPixelsShadow replaces glReadPixels, so the screenshot path reads a known pixel pattern and
 * the requested area is recorded.
 */
package com.bririmex.core

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.graphics.drawable.ColorDrawable
import android.opengl.GLES20
import android.text.Spanned
import android.text.style.URLSpan
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import com.google.android.ump.ConsentInformation.ConsentStatus
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.nio.Buffer
import java.nio.IntBuffer
import java.util.TimeZone

/** GL rows, bytes R,G,B,A: the bottom row R=CC, the rest G=CC. */
@Implements(GLES20::class)
class ReadPixelsShadow {
    companion object {
        /**
         * Holds the last x, y, width and height that were passed, so tests can check the
         * screenshot's crop.
         */
        var area = listOf<Int>()
        @JvmStatic @Implementation
        fun glReadPixels(x: Int, y: Int, w: Int, h: Int, format: Int, type: Int, pixels: Buffer) {
            area = listOf(x, y, w, h)
            // Writes w*h ints by absolute index: the first w ints form the bottom GL row and the
            // rest form the rows above. The cast requires the caller to pass an IntBuffer.
            for (i in 0 until w * h) (pixels as IntBuffer).put(i, if (i < w) 0xFF0000CC.toInt() else 0xFF00CC00.toInt())
        }
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ReadPixelsShadow::class])
class AboutShareTest {
    /**
     * The Robolectric application, used for shadows, preferences and the cache directory.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Waits until the social-media helper exists, then clears the activities started during launch
     * so that started() sees only what the test triggers.
     */
    private fun game() = GameHarness().launch().waitForGame().also {
        it.waitFor("social media") { ASCore.core.m_socialMedia != null }
        shadowOf(app).clearNextStartedActivities()
    }

    /**
     * Returns the data URI of the next started activity, unwrapping a chooser first, or null when
     * nothing was started.
     */
    private fun started(): String? = shadowOf(app).nextStartedActivity?.let { (it.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: it).dataString }

    /**
     * Registers a resolver for a VIEW intent on the URI, optionally bound to pkg, so a query for
     * that intent finds an activity. The package name defaults to web.
     */
    private fun resolves(uri: String, pkg: String? = null) {
        val i = Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setPackage(pkg)
        shadowOf(app.packageManager).addResolveInfoForIntent(i, ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = pkg ?: "web"; name = "A" } })
    }

    /**
     * Checks that the about dialog shows the app's title, icon, text and link, and that its
     * consent, policy, more-games, Facebook and OK buttons each act.
     */
    @Test
    fun aboutShowsTheAppAndItsButtonsWork() {
        val game = game()
        val icon = ColorDrawable()
        shadowOf(app.packageManager).setApplicationIcon(app.packageName, icon)
        ASCore.showAbout()
        game.pump(100)
        val about = ShadowDialog.getLatestDialog() as ASAbout
        fun click(id: Int) = about.findViewById<View>(id).performClick()
        assertEquals("AS Game", about.findViewById<TextView>(R.id.about_title).text.toString())
        assertEquals(icon, about.findViewById<ImageView>(R.id.about_icon).drawable)
        val text = about.findViewById<TextView>(R.id.about_text).text as Spanned
        assertTrue(text.toString(), Regex("Version 1.0 \\(Google Play\\)\nID: 1_9d5e252e\nBuild: (\\d{4})_.*\n\n© \\1 GameStudio\n\nhttps://studio.example").matches(text))
        assertEquals("https://studio.example", text.getSpans(0, text.length, URLSpan::class.java).single().url)
        // aboutText must return the same plain text the dialog displays.
        assertEquals(text.toString(), ASCore.aboutText())

        val unlock = about.findViewById<View>(R.id.unlock)
        assertEquals("Update ad consent", about.findViewById<TextView>(R.id.unlock_text).text.toString())
        // The consent state is read from and written to this preferences file.
        val ump = app.getSharedPreferences("ump_stand_in", 0)
        ump.edit().putInt("consent_status", ConsentStatus.REQUIRED).commit() // only the privacy options form makes it obtained
        // Clicking unlock while consent is REQUIRED must leave OBTAINED in those preferences.
        unlock.performClick()
        game.pump(100)
        assertEquals(ConsentStatus.OBTAINED, ump.getInt("consent_status", ConsentStatus.UNKNOWN))

        // With activity checking on, the policy intent resolves to nothing, so an error dialog is
        // expected instead of a started activity.
        shadowOf(app).checkActivities(true)
        click(R.id.policy)
        game.pump(100)
        assertEquals("Can't open the page", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        // With checking off, any intent starts, so the policy URL is recorded.
        shadowOf(app).checkActivities(false)
        click(R.id.policy)
        assertEquals("https://studio.example/privacy.php", started())
        click(R.id.more_games)
        assertTrue(started()!!.endsWith("Store"))
        // The Facebook page is made resolvable before its button is clicked.
        resolves("https://www.facebook.com/GameStudio")
        click(R.id.facebook)
        assertEquals("https://www.facebook.com/GameStudio", started())
        click(R.id.ok)
        assertFalse(about.isShowing)
    }

    /**
     * Checks that the star count picks the store, feedback or cancel, and that the threshold for a
     * positive rating depends on the day id.
     */
    @Test
    fun rateDialogByStarsAndDay() {
        val game = game()
        fun show(): ASRateDialog { ASCore.showRateDialog(); game.pump(100); return ShadowDialog.getLatestDialog() as ASRateDialog }
        var rate = show()
        val (ok, cancel) = listOf(R.id.ok, R.id.cancel).map { rate.findViewById<Button>(it) }
        assertEquals("No, thanks", cancel.text.toString())
        // Picking any rating relabels both buttons.
        rate.findViewById<RatingBar>(R.id.ratingBar).rating = 5f
        assertEquals("Rate now" to "Cancel", ok.text.toString() to cancel.text.toString())
        ok.performClick()
        // Five stars lead to the store details page of the app's own package.
        assertEquals("market://details?id=com.bririmex.core", started())
        // Each further show starts from a zeroed social_media_start_counts setting.
        ASCore.saveSetting("social_media_start_counts", 0)
        rate = show()
        rate.findViewById<RatingBar>(R.id.ratingBar).rating = 2f
        val send = rate.findViewById<Button>(R.id.ok)
        assertEquals("Send feedback", send.text.toString())
        send.performClick()
        // The app name, package, version, code and tag are form-encoded together into the single
        // app parameter.
        assertEquals("https://feedback.example/index.php?page=feedback&app=AS+Game+%28Package%3Acom.bririmex.core+Version%3A+1.0+Code%3A+1+Tag%3A+9d5e252e%29&platform=Android", started())

        ASCore.saveSetting("social_media_start_counts", 0)
        rate = show()
        rate.findViewById<Button>(R.id.cancel).performClick()
        // After a cancel, with the counter not reset, the latest dialog is still the old one, so
        // no new dialog opened.
        ASCore.showRateDialog()
        game.pump(100)
        assertEquals(rate, ShadowDialog.getLatestDialog())

        // 4 stars on even day ids, 3 on odd ones; zones a day apart give both
        val zone = TimeZone.getDefault()
        // Etc/GMT+12 is UTC-12 and Etc/GMT-14 is UTC+14, the two ends of the zone range.
        for (id in listOf("Etc/GMT+12", "Etc/GMT-14")) {
            TimeZone.setDefault(TimeZone.getTimeZone(id))
            val odd = ASCore.core.dayID() % 2 == 1
            for (stars in 2..4) {
                rate.updateByValue(stars)
                // m_rate must be true for 4 stars, true for 3 only on an odd day id, and false for
                // 2.
                assertEquals("$id $stars", stars == 4 || stars == 3 && odd, rate.m_rate)
            }
        }
        // Restores the default zone so later tests see the original one.
        TimeZone.setDefault(zone)
    }

    /**
     * Checks the social, store and link openers, and the referrer each one appends.
     */
    @Test
    fun socialAndStoreLinksAndReferrers() {
        game()
        val pages = listOf("https://www.facebook.com/GameStudio", "https://x.com/GameStudio", "https://instagram.com/gamestudio", "https://www.youtube.com/c/GameStudio")
        pages.forEach { resolves(it) }
        // Each opener is paired by position with the page it must open.
        for ((open, page) in listOf(ASCore::openFacebook, ASCore::openTwitter, ASCore::openInstagram, ASCore::openYouTube).zip(pages)) {
            open()
            assertEquals(page, started())
        }
        // Once the YouTube app can handle the page, the intent must be bound to that package.
        resolves("https://www.youtube.com/c/GameStudio", "com.google.android.youtube")
        ASCore.openYouTube()
        assertEquals("com.google.android.youtube", shadowOf(app).nextStartedActivity.`package`)
        ASCore.openTiktok()
        assertEquals("https://www.tiktok.com/@gamestudio", started())
        ASCore.showApp("com.other.game")
        // The referrer is URL-encoded, uses the package with dots replaced by underscores as
        // source, and has Banner as medium.
        assertEquals("market://details?id=com.other.game&referrer=utm_source%3Dcom_bririmex_core%26utm_medium%3DBanner", started())
        ASCore.openLink("https://studio.example/news")
        assertEquals("https://studio.example/news", started())

        val dev = "https://play.google.com/store/apps/dev?id=YOUR_DEVELOPER_ID&referrer=utm_source%3Dcom_bririmex_core%26utm_medium%3D"
        ASCore.showMoreGames()
        assertEquals(dev + "Banner", started())
        ASCore.core.showStore()
        assertEquals(dev + "Store", started())
        ASCore.core.m_socialMedia.showMoreGames(false, false)
        // The medium is encoded twice: the space in More Games becomes %20, and then its percent
        // sign becomes %25.
        assertEquals(dev + "More%2520Games", started())
    }

    /**
     * Checks the shared text, and that a screenshot is written as a PNG and offered through the
     * content provider, with text alone when capture fails.
     */
    @Test
    fun shareGameAndScreenshot() {
        val game = game()
        val text = "Try AS Game from #GameStudio : https://studio.example/?id=com.bririmex.core&sys=ply"
        // Reads the intent wrapped by the chooser.
        fun shared() = shadowOf(app).nextStartedActivity?.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
        ASCore.shareGame()
        assertEquals(text, shared()!!.getStringExtra(Intent.EXTRA_TEXT))

        val file = File(app.cacheDir, "images/screen2share.png")
        // With the first argument true, a non-empty PNG must be written to the cache and shared
        // along with the text.
        ASCore.shareScreenshot(true, false)
        assertTrue(file.length() > 0)
        val shot = shared()!!
        assertEquals("image/png" to text, shot.type to shot.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals("content://com.bririmex.core.provider/images/screen2share.png", shot.getParcelableExtra<Uri>(Intent.EXTRA_STREAM).toString())

        // A zero width makes the capture fail, so a toast and a text-only share are expected.
        ASCore.core.m_rawWidth = 0
        ASCore.shareScreenshot(true, true)
        game.pump(100)
        assertEquals("Can not create screenshot for sharing :-(", ShadowToast.getTextOfLatestToast())
        assertEquals(text, shared()!!.getStringExtra(Intent.EXTRA_TEXT))
    }

    /**
     * Checks the GL area read for a screenshot and the row and byte order of the resulting bitmap.
     */
    @Test
    fun screenshotAreaAndPixelOrder() {
        game()
        val core = ASCore.core
        // The screen is 300x400 with a 50 px banner and safe insets of 10 left, 20 right, 30 top
        // and 40 bottom.
        core.m_rawWidth = 300; core.m_rawHeight = 400; core.m_bannerHeight = 50
        core.m_safeAreaLeft = 10; core.m_safeAreaRight = 20; core.m_safeAreaTop = 30; core.m_safeAreaBottom = 40
        ASCore.setBannerPos(ASCore.BOTTOM)
        ASCore.shareScreenshot(false, false)
        // With the banner at the bottom, GL's origin is bottom-left, so x = 10 and y = 40 + 50 =
        // 90. The width is 300 - 10 - 20 = 270 and the height is 400 - 30 - 40 - 50 = 280.
        assertEquals(listOf(10, 90, 270, 280), ReadPixelsShadow.area)
        // With the first argument false, nothing is shared.
        assertNull(shadowOf(app).nextStartedActivity)
        ASCore.setBannerPos(ASCore.TOP)
        ASCore.shareScreenshot(false, false)
        // With the banner at the top it no longer sits above the bottom inset, so y = 40 and the
        // size stays 270x280.
        assertEquals(listOf(10, 40, 270, 280), ReadPixelsShadow.area)

        // In a 2x3 capture the upper GL rows (G=CC) must end up at the bitmap's top and the bottom
        // GL row (R=CC) at its last row. So rows are flipped and the bytes are repacked as ARGB.
        val bitmap = core.createBitmapFromGLSurface(0, 0, 2, 3)
        assertEquals(listOf(0xFF00CC00, 0xFFCC0000).map { it.toInt() }, listOf(bitmap.getPixel(0, 0), bitmap.getPixel(1, 2)))
    }

    /**
     * Checks the build-info toast of a monkey launch, a titled dialog, and a plain toast.
     */
    @Test
    fun dialogsToastsAndMonkeyBuildInfo() {
        // The monkey launch option is expected to show the build info as a toast.
        val game = GameHarness().launch(mapOf("monkey" to "true"))
        game.pump(100)
        assertTrue(Regex("Version: 1.0\nCode: 1\nTag: 9d5e252e\nBuild: \\d{4}_.*").matches(ShadowToast.getTextOfLatestToast()))
        ASCore.showDialog("Title", "Text")
        game.pump(100)
        val dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals("Title" to "Text", dialog.title to dialog.message)
        ASCore.core.showToast("Hello")
        game.pump(100)
        assertEquals("Hello", ShadowToast.getTextOfLatestToast())
    }
}
