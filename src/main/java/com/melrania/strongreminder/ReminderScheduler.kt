package com.melrania.strongreminder

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import app.reminder.Reminder
import app.reminder.ReminderIntents
import app.reminder.ReminderNotifier
import app.reminder.NotifiedReporter

object ReminderScheduler {

  fun deleteReminder(context: Context, reminderId: String) {
    NotifiedReporter.removePending(context.applicationContext, reminderId)
    // Cancel any pending alarm before removing local state.
    val repo = ReminderStateRepository(context)
    // The alarm is cancelled only if the reminder is still stored, because its intent is built
    // from the stored copy.
    repo.loadAll().find { it.id == reminderId }?.let { reminder ->
      val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
      // Cancel matches on request code, action and component but not extras, so this rebuilt
      // intent finds the alarm set by scheduleAlarm.
      am.cancel(
        PendingIntent.getBroadcast(
          context,
          requestCode(reminderId),
          ReminderIntents.putReminder(
            Intent(context, ReminderAlarmReceiver::class.java)
              .setAction("com.melrania.strongreminder.ALARM"),
            reminder,
          ),
          PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        ),
      )
    }
    repo.remove(reminderId)
    ReminderAlertService.stop(context)
    ReminderNotifier.cancel(context, reminderId)
  }

  fun rescheduleAll(context: Context) {
    // One timestamp is taken so every reminder is compared against the same instant.
    val now = System.currentTimeMillis()
    ReminderStateRepository(context).loadAll().forEach { reminder ->
      when {
        // -1: re-arm 10 minutes from now unless a later trigger is already set.
        reminder.repeatIntervalMinutes == -1 -> {
          // A stored future trigger is kept; a missing or past one becomes now plus 600000 ms.
          val trigger = reminder.nextTriggerAtMs?.takeIf { it > now }
            ?: (now + 600_000L)
          val cloned = reminder.copy(nextTriggerAtMs = trigger)
          ReminderStateRepository(context).save(cloned)
          scheduleAlarm(context, cloned, trigger)
        }
        // A snooze or a first time still ahead is kept; otherwise the next repeat is armed.
        reminder.repeatIntervalMinutes != null && reminder.repeatIntervalMinutes > 0 -> {
          if (reminder.forTimeMs > now) {
            scheduleAlarm(context, reminder, reminder.forTimeMs)
          } else {
            scheduleNext(context, reminder)
          }
        }
        // One-shot reminders are re-armed at their snooze or scheduled time, unless it has passed.
        reminder.forTimeMs > now -> {
          scheduleAlarm(context, reminder, reminder.forTimeMs)
        }
      }
    }
  }

  fun clearAll(context: Context) {
    val repo = ReminderStateRepository(context)
    val reminders = repo.loadAll()
    reminders.forEach { reminder ->
      val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
      alarmManager.cancel(
        PendingIntent.getBroadcast(
          context,
          requestCode(reminder.id),
          ReminderIntents.putReminder(
            Intent(context, ReminderAlarmReceiver::class.java)
              .setAction("com.melrania.strongreminder.ALARM"),
            reminder,
          ),
          PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        ),
      )
    }
    // Alarms are cancelled before clearing, since rebuilding their intents needs the loaded
    // reminders.
    repo.clearAll()
    ReminderAlertService.stop(context)
    ReminderNotifier.cancelAll(context, reminders.map { it.id })
  }

  /**
   * Compute the next future trigger from now using scheduledAtMs + n*intervalMs, with n >= 1.
   */
  fun computeNextTrigger(reminder: Reminder, now: Long): Long {
    val interval = reminder.repeatIntervalMinutes
    // Returns scheduledAtMs unchanged, even if it is in the past.
    if (interval == null || interval <= 0) return reminder.scheduledAtMs
    val intervalMs = interval * 60_000L
    val base = reminder.scheduledAtMs + intervalMs
    if (base > now) return base
    val elapsed = now - base
    // Example: interval 5 min, scheduledAtMs 0, now 1000000 gives elapsed 700000, n 3 and a result
    // of 1200000. The result is always after now.
    val n = elapsed / intervalMs + 1
    return base + n * intervalMs
  }

  /**
   * Persists the reminder and arms its alarm.
   * Callers may pass any [scheduledAtMs]; this method derives the trigger time
   * so it is in the future (or immediate when [shouldFireImmediate] is true).
   */
  fun saveReminder(context: Context, reminder: Reminder, shouldFireImmediate: Boolean) {
    val repo = ReminderStateRepository(context)
    val existing = repo.loadAll().firstOrNull { it.id == reminder.id }
    // If the user edited the alarm time, clear prior pending notified timestamp.
    if (existing != null && existing.scheduledAtMs != reminder.scheduledAtMs) {
      NotifiedReporter.removePending(context.applicationContext, reminder.id)
    }
    val now = System.currentTimeMillis()
    // Branch order matters: a future trigger wins over firing immediately, and firing immediately
    // means 1.5 s ahead.
    val nextTrigger: Long? = when {
      // If nextTriggerAtMs is already in the future, keep it.
      reminder.nextTriggerAtMs != null && reminder.nextTriggerAtMs > now -> reminder.nextTriggerAtMs
      shouldFireImmediate -> now + 1500
      reminder.scheduledAtMs > now -> reminder.scheduledAtMs
      reminder.repeatIntervalMinutes != null && reminder.repeatIntervalMinutes > 0 -> computeNextTrigger(reminder, now)
      reminder.repeatIntervalMinutes == -1 -> now + 600_000L
      else -> null
    }
    // Only -1 keeps nextTriggerAtMs, so other reminders are recomputed from scheduledAtMs.
    val saved = if (reminder.repeatIntervalMinutes == -1) {
      reminder.copy(nextTriggerAtMs = nextTrigger)
    } else {
      reminder.copy(nextTriggerAtMs = null)
    }
    repo.save(saved)
    if (nextTrigger != null) scheduleAlarm(context, saved, nextTrigger)
  }

  fun snoozeReminder(context: Context, reminder: Reminder, minutes: Int) {
    if (minutes <= 0) return
    // The Long multiplier keeps large minute values from overflowing Int.
    val next = System.currentTimeMillis() + (minutes * 60_000L)
    val cloned = reminder.copy(nextTriggerAtMs = next)
    ReminderStateRepository(context).save(cloned)
    scheduleAlarm(context, cloned, next)
  }

  /** Schedules the next trigger for a repeating reminder. */
  fun scheduleNext(context: Context, reminder: Reminder) {
    // The reminder is not saved; only the alarm is armed.
    val next = computeNextTrigger(reminder, System.currentTimeMillis())
    scheduleAlarm(context, reminder, next)
  }

  private fun scheduleAlarm(context: Context, reminder: Reminder, triggerAt: Long) {
    val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    val intent = ReminderIntents.putReminder(
      Intent(context, ReminderAlarmReceiver::class.java)
        .setAction("com.melrania.strongreminder.ALARM"),
      reminder,
    )
    val pendingIntent = PendingIntent.getBroadcast(
      context,
      requestCode(reminder.id),
      intent,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
    )

    // Always use exact alarms when permitted. On Android S+ with exact alarms
    // not granted, fall back to setAndAllowWhileIdle (fires within a window).
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
      alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent)
    } else {
      alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent)
    }
  }

  /**
   * Clearing the sign bit keeps the code non-negative; for example, a hashCode of -5 gives
   * 2147483643. Equal ids always get the same code, but distinct ids can collide.
   */
  fun requestCode(reminderId: String): Int = reminderId.hashCode() and 0x7fffffff
}
