/*
 * On each start it sets up the notification channel, builds an ongoing low-priority notification,
 * enters the foreground and asks to be restarted if killed.
 */
package keepalive

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import app.reminder.ResourceIds

/** Base keep-alive service: runs in the foreground with a quiet ongoing notification and is sticky. */
open class KeepAliveService : Service() {
  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // Channels exist only from Android O; creating one that already exists is allowed, so repeated
    // starts do no harm.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
        NotificationChannel(CHANNEL_ID, "家庭提醒后台运行", NotificationManager.IMPORTANCE_LOW),
      )
    }
    val notification = NotificationCompat.Builder(this, CHANNEL_ID)
      .setSmallIcon(ResourceIds.notificationIcon)
      .setContentTitle("家庭提醒正在运行")
      .setContentText("保持运行以按时提醒")
      .setPriority(NotificationCompat.PRIORITY_LOW)
      .setOngoing(true)
      .build()
    // The id comes from the runtime class name with the sign bit cleared, so each subclass gets
    // its own non-negative id; for example, a hash of -5 becomes 2147483643.
    startForeground(javaClass.name.hashCode() and 0x7fffffff, notification)
    // START_STICKY lets the system restart the service with a null intent, which this method never
    // reads.
    return START_STICKY
  }

  private companion object {
    const val CHANNEL_ID = "keep_alive"
  }
}
