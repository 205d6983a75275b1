/*
 * Posts the alarm-style notification for a Reminder on one high-importance channel.
 * showNotification first checks whether notifications are blocked for the whole app or for the
 * channel, and only then posts. buildNotification creates the channel if needed and attaches two
 * PendingIntents, a full-screen activity carrying the reminder and a deep link into the app. The
 * notification id and the request codes all come from idFor, so cancel and cancelAll target the
 * same id that showNotification posted.
 */
package app.reminder

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.melrania.strongreminder.ReminderFullScreenActivity

/**
 * 强提醒本地通知：维护强提醒通知渠道，构建并展示带全屏意图的提醒通知。
 *
 * 通知渠道的重要性固定为 [NotificationManager.IMPORTANCE_HIGH]（4）；
 * 渠道已存在时不再修改其设置。
 */
object ReminderNotifier {
    /**
     * The channel's sound and vibration are set only at creation, so editing them below does not
     * affect a channel that already exists under this id.
     */
    private const val CHANNEL_ID = "strong_reminders"

    /** 通知小图标资源。 */
    private fun smallIcon(context: Context): Int = ResourceIds.notificationIcon

    /** 在 Android O 及以上创建强提醒通知渠道（已存在时不做修改）。 */
    fun ensureChannel(context: Context) {
        // Channels exist only from Android O, and below that the builder's priority governs.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return

        val manager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (manager.getNotificationChannel(CHANNEL_ID) != null) return

        val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val channel = NotificationChannel(
            CHANNEL_ID,
            "家庭提醒强提醒",
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = "来电式全屏强提醒"
            enableVibration(true)
            // The pattern waits 0 ms, vibrates 500 ms, pauses 300 ms, then vibrates 500 ms.
            vibrationPattern = longArrayOf(0L, 500, 300, 500)
            lockscreenVisibility = NotificationCompat.VISIBILITY_PUBLIC
            setSound(soundUri, Notification.AUDIO_ATTRIBUTES_DEFAULT)
        }
        manager.createNotificationChannel(channel)
    }

    /**
     * 展示全屏强提醒通知；通知被关闭、渠道被屏蔽或发送失败时返回 false。
     */
    fun showNotification(context: Context, reminder: Reminder): Boolean {
        ensureChannel(context)

        val compatManager = NotificationManagerCompat.from(context)
        if (!compatManager.areNotificationsEnabled()) return false

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val systemManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val channel = systemManager.getNotificationChannel(CHANNEL_ID)
            // A null channel does not equal IMPORTANCE_NONE, so posting continues in that case.
            if (channel?.importance == NotificationManager.IMPORTANCE_NONE) return false
        }

        // Any exception thrown by notify becomes a false result instead of propagating.
        return runCatching {
            compatManager.notify(
                idFor(reminder.id),
                buildNotification(context, reminder, fullScreen = true),
            )
        }.isSuccess
    }

    fun buildNotification(
        context: Context,
        reminder: Reminder,
        fullScreen: Boolean,
    ): Notification {
        ensureChannel(context)

        val fullScreenIntent = ReminderIntents.putReminder(Intent(context, ReminderFullScreenActivity::class.java), reminder)
            .addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP,
            )
        // The request code is tied to the reminder, and FLAG_UPDATE_CURRENT replaces the extras
        // when the same reminder is posted again.
        val fullScreenPendingIntent =
            PendingIntent.getActivity(
                context,
                idFor(reminder.id),
                fullScreenIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )

        // The deep link carries taskId and reminderId as query parameters, and setPackage keeps it
        // from resolving to another app.
        val openAppIntent = Intent(
            Intent.ACTION_VIEW,
            Uri.Builder().apply {
                scheme("exp+app")
                authority("reminder")
                appendQueryParameter("taskId", reminder.taskId)
                appendQueryParameter("reminderId", reminder.id)
            }.build(),
        ).apply {
            setPackage(context.packageName)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        // The "open:" prefix gives this intent a request code distinct from the full-screen one.
        val openAppPendingIntent =
            PendingIntent.getActivity(
                context,
                idFor("open:${reminder.id}"),
                openAppIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )

        // setOngoing keeps the user from swiping the notification away, while setAutoCancel
        // removes it when the content is tapped, and the shown time is the reminder's scheduled
        // time.
        val builder =
            NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(smallIcon(context))
                .setContentTitle(reminder.title)
                .setContentText(reminder.body)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setContentIntent(openAppPendingIntent)
                .setAutoCancel(true)
                .setOngoing(true)
                .setWhen(reminder.forTimeMs)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        // With fullScreen false, the same notification is built without a full-screen launch.
        if (fullScreen) {
            builder.setFullScreenIntent(fullScreenPendingIntent, true)
        }
        return builder.build()
    }

    fun cancel(context: Context, reminderId: String) {
        NotificationManagerCompat.from(context).cancel(idFor(reminderId))
    }

    /**
     * 撤回给定提醒 ID 对应的所有通知。
     */
    fun cancelAll(context: Context, reminderIds: Collection<String>) {
        val manager = NotificationManagerCompat.from(context)
        reminderIds.forEach { manager.cancel(idFor(it)) }
    }

    /**
     * Clearing the sign bit keeps ids non-negative; for example, a hashCode of -1 becomes
     * 2147483647.
     */
    fun idFor(reminderId: String): Int = reminderId.hashCode() and 0x7fffffff
}
