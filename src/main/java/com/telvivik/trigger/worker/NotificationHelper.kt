/*
 * Builds and posts the app's notifications through one high-importance channel shared by server
 * status alerts and update alerts. Every send first ensures the channel exists, then wraps a
 * MainActivity launch intent, optionally carrying an action_trigger extra, in a PendingIntent
 * keyed by the notification id. Posting reports success as a Boolean, so callers can decide
 * whether to record that an alert went out.
 */
package com.telvivik.trigger.worker

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.telvivik.trigger.MainActivity
import com.telvivik.trigger.R

object NotificationHelper {

    const val CHANNEL_ID = "server_status_channel"
    const val CHANNEL_NAME = "Server Status Alerts"

    /**
     * Does nothing below Android O, where channels do not exist. On newer versions, creating a
     * channel that already exists keeps the user's settings and its original importance, vibration
     * and light values, so edits here take effect only when the channel does not yet exist.
     */
    fun createNotificationChannel(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                CHANNEL_NAME,
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Alerts when your servers go offline or come back online"
                enableVibration(true)
                vibrationPattern = longArrayOf(0, 300, 200, 300)
                enableLights(true)
                lightColor = Color.GREEN
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            }

            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }

    fun areNotificationsEnabled(context: Context): Boolean {
        return NotificationManagerCompat.from(context).areNotificationsEnabled()
    }

    fun sendNotification(
        context: Context,
        id: Int,
        title: String,
        message: String,
        isSuccess: Boolean = true,
        extraAction: String? = null
    ): Boolean {
        createNotificationChannel(context)

        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            if (extraAction != null) {
                putExtra("action_trigger", extraAction)
            }
        }

        // Using the notification id as the request code gives each id its own PendingIntent;
        // FLAG_UPDATE_CURRENT refreshes the action_trigger extra when the same id is posted again.
        val pendingIntent = PendingIntent.getActivity(
            context,
            id,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val color = if (isSuccess) 0xFF22C55E.toInt() else 0xFFFF4757.toInt()

        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setColor(color)
            .setContentTitle(title)
            .setContentText(message)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message))
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)

        // On newer Android, notify throws SecurityException when notification permission is
        // missing; that case becomes a false return, and other exceptions are not caught here.
        var sent = false
        try {
            with(NotificationManagerCompat.from(context)) {
                notify(id, builder.build())
                sent = true
            }
        } catch (e: SecurityException) {
            sent = false
        }
        return sent
    }

    fun sendUpdateAvailableNotification(context: Context, newVersion: String, releaseTitle: String? = null): Boolean {
        // Falls back to the version when the release title is blank or only repeats it; e.g. title
        // v1.4.0 with version 1.4.0 gives the v-prefixed version title instead.
        val titleText = if (!releaseTitle.isNullOrBlank() && releaseTitle != "v$newVersion") {
            "🚀 Update Available: $releaseTitle"
        } else {
            "🚀 Update Available: v$newVersion"
        }
        // A fixed id means a later update alert replaces an earlier one still showing, and
        // open_update reaches MainActivity through the intent extra.
        return sendNotification(
            context = context,
            id = 8888,
            title = titleText,
            message = "A new version (v$newVersion) of Device Trigger is ready to install. Tap to update!",
            isSuccess = true,
            extraAction = "open_update"
        )
    }

    /**
     * Uses its own fixed id, so repeated test alerts replace one another instead of stacking.
     */
    fun sendTestNotification(context: Context): Boolean {
        return sendNotification(
            context = context,
            id = 9999,
            title = "🔔 Test Alert: Notifications Working",
            message = "Server status notifications are properly configured and working on this device!",
            isSuccess = true
        )
    }
}
