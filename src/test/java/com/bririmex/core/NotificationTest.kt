/*
 * Drives ASNotificationWorker once per run through a real WorkManager under Robolectric, then
 * reads what the shadow NotificationManager holds. Each test sets the last-use time in AppPrefs,
 * runs the worker, and checks the posted texts, the saved notification_index and the saved time.
 * The assertions fix the worker's rules: it posts only when the last use is at least three days
 * old, notifications are switched on and POST_NOTIFICATIONS is granted. Each post saves the time
 * and advances the index, which wraps over the enabled texts.
 */
package com.bririmex.core

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import androidx.work.Configuration
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class NotificationTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("AppPrefs", 0)
    private val manager = app.getSystemService(NotificationManager::class.java)
    private val lastUsed get() = prefs.getLong("as_notification_last_used", 0)

    /** Each test starts as a new process would, without WorkManager (its statics outlive a test here). */
    @Before
    fun noWorkManager() {
        // Clearing both private singletons by reflection makes WorkManager.isInitialized false
        // again, which the first test asserts and runWorker checks before calling initialize.
        for (name in listOf("sDelegatedInstance", "sDefaultInstance")) {
            WorkManagerImpl::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
    }

    /**
     * Backdates the last use in days of 86,400,000 ms: 3.0 gives 259,200,000 ms before now, and
     * 2.99 gives 258,336,000. commit writes at once, so the worker sees the new value.
     */
    private fun usedDaysAgo(days: Double) =
        prefs.edit().putLong("as_notification_last_used", System.currentTimeMillis() - (days * 86_400_000).toLong()).commit()

    /** Runs ASNotificationWorker once through WorkManager; returns what it posted. */
    private fun runWorker(clear: Boolean = true): List<Notification> {
        // Clearing first leaves only this run's posts in the list. clear = false keeps the earlier
        // ones, so the second run there counts two.
        if (clear) manager.cancelAll()
        // WorkManager.initialize throws if called twice, hence the check.
        if (!WorkManager.isInitialized()) WorkManager.initialize(app, Configuration.Builder().build())
        val request = OneTimeWorkRequest.from(ASNotificationWorker::class.java)
        val work = WorkManager.getInstance(app).apply { enqueue(request) }
        // Polls the request's WorkInfo until it reads SUCCEEDED, so the worker's whole run, posts
        // and saves included, is over before the shade is read.
        GameHarness().waitFor("the worker") { work.getWorkInfoById(request.id).get().state == WorkInfo.State.SUCCEEDED }
        return shadowOf(manager).allNotifications
    }

    /**
     * Each run first backdates the last use past the gap, then joins the texts it posted. A run
     * that posts nothing yields "", which the tests read as silence.
     */
    private fun texts(runs: Int) = (1..runs).map {
        usedDaysAgo(3.0)
        runWorker().joinToString { n -> n.extras.getCharSequence(Notification.EXTRA_TEXT).toString() }
    }

    @Test
    fun startSchedulesTheDailyWorkerAndResumeSavesTheTime() {
        usedDaysAgo(1.0) // under the gap: the worker saves nothing
        val start = System.currentTimeMillis()
        assertFalse(WorkManager.isInitialized())
        val game = GameHarness().launch()
        // WorkManager tags each request with its worker's class name, so this finds the request
        // the launch enqueued.
        val work = WorkManager.getInstance(app).getWorkInfosByTag(ASNotificationWorker::class.java.name).get()
        assertEquals(1, work.size)
        // An unfinished state shows the launch left the work scheduled rather than already done.
        assertFalse(work[0].state.isFinished)
        assertTrue(lastUsed >= start)

        usedDaysAgo(1.0)
        game.controller.pause().resume()
        assertTrue(lastUsed >= start)
    }

    @Test
    fun theWorkerPostsTheNextNotification() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        usedDaysAgo(3.0)
        val start = System.currentTimeMillis()
        val posted = runWorker().single()
        assertEquals("AS Game", posted.extras.getCharSequence(Notification.EXTRA_TITLE))
        assertEquals(app.getString(R.string.notification_coin_gift), posted.extras.getCharSequence(Notification.EXTRA_TEXT))
        assertEquals(R.drawable.ic_gift, posted.smallIcon.resId)
        // One post moves the index from 0 to 1.
        assertEquals(1, prefs.getInt("notification_index", 0))
        assertTrue(lastUsed >= start)
    }

    @Test
    fun tappingTheNotificationHandsItsIdToTheEngine() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        usedDaysAgo(3.0)
        val gift = runWorker().single()
        usedDaysAgo(3.0)
        assertEquals(2, runWorker(clear = false).size) // the daily puzzle joins it in the shade
        // Sending the content intent lets Robolectric record the activity it would start, which is
        // then launched with the same extra.
        gift.contentIntent.send()
        val tapped = shadowOf(app).nextStartedActivity
        assertEquals(ASActivity::class.java.name, tapped.component!!.className)
        val game = GameHarness().launch(mapOf("notification_id" to tapped.getStringExtra("notification_id")!!))
        assertEquals("daily_gift", game.activity.notificationId)
        game.awaitCall("addParameter notification_id=daily_gift")
    }

    @Test
    fun notificationsRotateThroughTheEnabledOnes() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val (gift, puzzle, general) = listOf(R.string.notification_coin_gift, R.string.notification_daily_puzzle,
            R.string.notification_fallback_general).map { app.getString(it) }
        // Four runs from index 0 give positions 0, 1 and 2, then 3 wrapped to 0.
        assertEquals(listOf(gift, puzzle, general, gift), texts(4))
        prefs.edit().putInt("notification_index", 4).commit() // past the end: wraps
        assertEquals(listOf(puzzle), texts(1))
        // Index 4 over three texts lands on 1, the puzzle, and that post saves 2.
        assertEquals(2, prefs.getInt("notification_index", 0))
    }

    @Test
    fun nothingIsPostedUnderTheGapWhenSwitchedOffOrWithoutPermission() {
        assertEquals(listOf(""), texts(1)) // no permission
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // 2.99 days is just under the gap: nothing is posted and the saved time stays as it was.
        usedDaysAgo(2.99)
        val before = lastUsed
        assertEquals(listOf<Notification>(), runWorker())
        assertEquals(before, lastUsed)

        ASNotificationWorker.setEnableNotifications(app, false)
        assertFalse(ASNotificationWorker.isNotificationsEnabled(app))
        assertEquals(listOf(""), texts(1))
        ASNotificationWorker.setEnableNotifications(app, true)
        assertEquals(listOf(app.getString(R.string.notification_coin_gift)), texts(1)) // skipped runs kept the turn
    }
}
