/*
 * Started through start, with the reminder packed into the intent extras. onStartCommand parses
 * the reminder back and goes foreground with a notification whose id comes from "ring:" plus the
 * reminder id. It then loops the default alarm ringtone with alarm usage and starts a repeating
 * vibration. Sound and vibration stop in onDestroy, which the stop helper leads to.
 */
package com.melrania.strongreminder

import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.IBinder
import android.os.VibrationEffect
import android.os.Vibrator
import androidx.core.content.ContextCompat
import app.reminder.Reminder
import app.reminder.ReminderIntents
import app.reminder.ReminderNotifier

/** Foreground service that rings the alarm tone in a loop and vibrates until it is stopped. */
class ReminderAlertService : Service() {
  private var ringtone: Ringtone? = null
  private var vibrator: Vibrator? = null

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    val reminder = intent?.let { ReminderIntents.parseReminder(it) }
    // A missing intent or reminder ends the service without going foreground.
    if (reminder == null) {
      stopSelf()
      return START_NOT_STICKY
    }
    startForeground(
      ReminderNotifier.idFor("ring:${reminder.id}"),
      ReminderNotifier.buildNotification(this, reminder, fullScreen = false),
    )
    // A second start replaces the ringtone and stops the first one, so two never play at once.
    ringtone?.stop()
    // getRingtone can return null, which leaves vibration as the only alert.
    ringtone = RingtoneManager.getRingtone(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM))?.apply {
      audioAttributes = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build()
      isLooping = true
      play()
    }
    vibrator = (getSystemService(Context.VIBRATOR_SERVICE) as Vibrator?)?.apply {
      // Pattern: wait 0 ms, vibrate 500 ms, pause 300 ms, vibrate 500 ms; repeat index 0 loops it
      // until cancel.
      vibrate(VibrationEffect.createWaveform(longArrayOf(0L, 500, 300, 500), 0))
    }
    // Not restarted by the system if the process is killed.
    return START_NOT_STICKY
  }

  override fun onDestroy() {
    ringtone?.stop()
    vibrator?.cancel()
    super.onDestroy()
  }

  companion object {
    fun start(context: Context, reminder: Reminder) {
      ContextCompat.startForegroundService(
        context,
        ReminderIntents.putReminder(Intent(context, ReminderAlertService::class.java), reminder),
      )
    }

    fun stop(context: Context) {
      context.stopService(Intent(context, ReminderAlertService::class.java))
    }
  }
}
