package com.bririmex.core

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.ListenableWorker.Result
import androidx.work.Worker
import androidx.work.WorkerParameters

import java.time.Duration

class ASNotificationWorker(context: Context, workerParams: WorkerParameters) :
    Worker(context, workerParams) {

    companion object {
        // Stable SharedPreferences keys and names.
        private const val KEY_ENABLE_NOTIFICATIONS = "enable_notifications"
        private const val PREFERENCES_NAME = "AppPrefs"

        // Static method to get the notification preference state
        @JvmStatic
        fun isNotificationsEnabled(context: Context): Boolean {
            val preferences: SharedPreferences =
                context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
            // An unset preference counts as enabled.
            return preferences.getBoolean(KEY_ENABLE_NOTIFICATIONS, true)
        }
        // Static method to set the notification preference state
        @JvmStatic
        fun setEnableNotifications(context: Context, enable: Boolean) {
            val sharedPrefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
            // apply() updates the in-memory value at once and writes to disk in the background.
            sharedPrefs.edit().putBoolean(KEY_ENABLE_NOTIFICATIONS, enable).apply()
        }
    }

    // Function to send the actual notification.
    private fun sendNotification() {
        // Bail out early when required runtime permission has not been granted.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) && ContextCompat.checkSelfPermission(
                applicationContext,
                Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // Returning here also leaves the rotation index unchanged.
            return
        }

        // Register the notification channel on modern Android versions before publishing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel("default_channel_id", "Daily notifications", NotificationManager.IMPORTANCE_HIGH)

            val notificationManager: NotificationManager? =
                applicationContext.getSystemService(NotificationManager::class.java)
            notificationManager?.createNotificationChannel(channel)
        }

        // Define the rotation pool of notification messages shown by this app.
        val allNotifications = listOf(
            Triple(
                applicationContext.getString(R.string.notification_coin_gift),
                R.drawable.ic_gift,
                "daily_gift"
            ),
            Triple(
                applicationContext.getString(R.string.notification_daily_puzzle),
                R.drawable.ic_puzzle_piece_daily,
                "daily_puzzle"
            ),
            Triple(
                applicationContext.getString(R.string.notification_fallback_general),
                R.drawable.ic_puzzle_piece,
                "general_message"
            )
        )

        // Keep the entries enabled by the resources; the general message is always included.
        val enabledNotifications = ArrayList<Triple<String, Int, String>>()

        if (applicationContext.resources.getBoolean(R.bool.show_gift_notifications)) {
            enabledNotifications.add(allNotifications[0])
        }

        if (applicationContext.resources.getBoolean(R.bool.show_daily_notifications)) {
            enabledNotifications.add(allNotifications[1])
        }

        enabledNotifications.add(allNotifications[2])

        // Rotate through enabled notifications instead of selecting randomly each time.
        val sharedPreferences = applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
        val notificationIndex = sharedPreferences.getInt("notification_index", 0)
        // The general entry is always added, so the size is at least 1 and the modulo cannot
        // divide by zero. With 3 entries and a stored 4, entry 1 is shown and 2 is stored. If
        // entries drop from 3 to 1, a stored 2 gives 0.
        val selectedIndex = notificationIndex % enabledNotifications.size

        val selectedNotification = enabledNotifications[selectedIndex]
        val message = selectedNotification.first
        val smallIconResId = selectedNotification.second
        val notificationId = selectedNotification.third

        // Advance the rotation index for the next notification run.
        sharedPreferences.edit()
            .putInt("notification_index", (notificationIndex + 1) % enabledNotifications.size)
            .apply()

        // The same string key always gives the same id, so a new post of the same kind replaces
        // the earlier one.
        val id = notificationId.hashCode()

        // Build the launch intent used by the notification tap action.
        val intent = Intent(applicationContext, ASActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            // Pass the selected notification id on to the activity.
            putExtra("notification_id", notificationId)
        }
        // The id as request code keeps each posted kind's own extra when a newer kind is posted.
        val pendingIntent: PendingIntent = PendingIntent.getActivity(
            applicationContext, id, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // Build the finished compat notification.
        val builder = NotificationCompat.Builder(applicationContext, "default_channel_id")
        builder.setContentTitle(getAppName(applicationContext)) // title
        builder.setContentText(message) // text
        builder.setSmallIcon(smallIconResId)
        builder.setPriority(NotificationCompat.PRIORITY_HIGH) // high priority
        builder.setAutoCancel(true)
        builder.setContentIntent(pendingIntent)

        val notification: Notification = builder.build()
        // Use a deterministic id from the notification config so repeated sends update cleanly.
        val notificationManager = NotificationManagerCompat.from(applicationContext)
        // NotificationManagerCompat queues side-channel notifications itself.
        notificationManager.notify(id, notification)
    }

    /**
     * Every path returns the same success result, including skipped and disabled runs.
     */
    override fun doWork(): Result {
        // Allow the build configuration to disable notifications entirely.
        if (!applicationContext.resources.getBoolean(R.bool.enable_notifications)) {
            return Result.success()
        }
        // Respect the runtime preference before attempting to send anything.
        val sharedPreferences = applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
        // The default must match isNotificationsEnabled.
        val enableNotifications = sharedPreferences.getBoolean(KEY_ENABLE_NOTIFICATIONS, true)

        if (!enableNotifications) {
            return Result.success()
        }

        // Read the last successful send time.
        val lastUsedTimestamp = sharedPreferences.getLong("as_notification_last_used", 0)
        val currentTime = System.currentTimeMillis()
        val elapsed = Duration.ofMillis(currentTime - lastUsedTimestamp)

        // Enforce the minimum gap before showing another notification.
        if (elapsed.toDays() >= 3) {
            try {
                sendNotification()
                // This is written whenever sendNotification returns normally, including its early
                // return when permission is missing.
                sharedPreferences.edit().putLong("as_notification_last_used", currentTime).apply()
            } catch (e: Exception) {
                // Swallow send errors so a single notification failure does not fail the worker.
            }
        }

        return Result.success()
    }

    /**
     * The label is used when non-empty. An empty label or a lookup exception falls back to the
     * string resource.
     */
    fun getAppName(context: Context): String {
        return try {
            val pm = context.packageManager
            val appInfo = pm.getApplicationInfo(context.packageName, 0)
            val appName = pm.getApplicationLabel(appInfo).toString()
            // Use the application label when available and fall back to translated text otherwise.
            if (appName.isNotEmpty()) {
                appName
            } else {
                context.getString(R.string.notification_title_we_miss_you)
            }
        } catch (e: Exception) {
            // Package lookup can fail unexpectedly, so fall back to the shared fallback title.
            context.getString(R.string.notification_title_we_miss_you)
        }
    }
}
