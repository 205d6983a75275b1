package com.melrania.strongreminder

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.reminder.NotifiedReporter
import app.reminder.ReminderIntents
import app.reminder.ReminderNotifier

/** Shows a fired reminder, re-arms its repeat and reports it; after a reboot re-arms every reminder. */
class ReminderAlarmReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    if (intent.action == Intent.ACTION_BOOT_COMPLETED) {
      ReminderScheduler.rescheduleAll(context)
      return
    }
    if (intent.action != ACTION_ALARM) return
    val fired = ReminderIntents.parseReminder(intent) ?: return
    // The stored copy is preferred, since it holds the latest edit of the reminder.
    val reminder = ReminderStateRepository(context).loadAll().find { it.id == fired.id } ?: fired
    ReminderNotifier.showNotification(context, reminder)
    if (reminder.keepRinging) ReminderAlertService.start(context, reminder)
    val interval = reminder.repeatIntervalMinutes
    if (interval == -1) {
      ReminderScheduler.snoozeReminder(context, reminder, 10)
    } else if (interval != null && interval > 0) {
      ReminderScheduler.scheduleNext(context, reminder)
    }
    NotifiedReporter.markNotified(context, reminder.id, System.currentTimeMillis(), goAsync())
  }

  companion object {
    const val ACTION_ALARM = "com.melrania.strongreminder.ALARM"
  }
}
