/*
 * Exposes reminder scheduling and permission checks to JavaScript as an Expo module named
 * StrongReminder. registerReminder first configures NotifiedReporter with the registration's API
 * base URL and token, then turns the registration into a Reminder and passes it to
 * ReminderScheduler. getReminderStates reads the stored reminders back as maps. getPermissions
 * gathers system permission states together with the settings for the device's manufacturer
 * family. Every function looks up the context again when it runs.
 */
package app.reminder

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.os.PowerManager
import androidx.core.app.NotificationManagerCompat
import com.melrania.strongreminder.ReminderRegistration
import com.melrania.strongreminder.ReminderScheduler
import com.melrania.strongreminder.ReminderStateRepository
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class StrongReminderModule() : Module() {
  /**
   * Evaluated on each access, so any call made after the React context is released throws
   * ReactContextLost.
   */
  private val context: Context
    get() = appContext.reactContext ?: throw Exceptions.ReactContextLost()

  private fun checkExactAlarmPermission(): Boolean {
    // Below Android 12 exact alarms need no grant, so the check reports true.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
      return alarmManager.canScheduleExactAlarms()
    }
    return true
  }

  private fun checkFullScreenPermission(): Boolean {
    // canUseFullScreenIntent exists only from Android 14; earlier versions report true.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
      return notificationManager.canUseFullScreenIntent()
    }
    return true
  }

  private fun checkBatteryOptimizationIgnored(): Boolean {
    val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
    return powerManager.isIgnoringBatteryOptimizations(context.packageName)
  }

  override fun definition() = ModuleDefinition {
    Name("StrongReminder")

    OnCreate {
      // Calls NotifiedReporter.flushAsync with the application context when the module is created.
      NotifiedReporter.flushAsync(context.applicationContext)
    }

    AsyncFunction("registerReminder") { registration: ReminderRegistration ->
      NotifiedReporter.configure(context.applicationContext, registration.apiBaseUrl, registration.authToken)
      // Blank title or body fall back to fixed default texts. An interval of 30 stays 30, -1 stays
      // -1, and 0 or -5 become null; a nextTriggerAtMs of 0 becomes null.
      val reminder = Reminder(
        id = registration.reminderId,
        taskId = registration.taskId,
        title = registration.title.takeIf { it.isNotBlank() } ?: "家庭提醒",
        body = registration.body.takeIf { it.isNotBlank() } ?: "你有一条新的家庭提醒",
        scheduledAtMs = registration.scheduledAtMs.toLong(),
        // -1 is kept as is; other non-positive intervals mean no repeat
        repeatIntervalMinutes = registration.repeatIntervalMinutes?.toInt()?.takeIf { it == -1 || it > 0 },
        nextTriggerAtMs = registration.nextTriggerAtMs?.toLong()?.takeIf { it > 0 },
        keepRinging = registration.keepRinging,
      )
      ReminderScheduler.saveReminder(context, reminder, registration.fireImmediately)
    }

    AsyncFunction("cancelReminder") { reminderId: String ->
      ReminderScheduler.deleteReminder(context, reminderId)
    }

    AsyncFunction("cancelAllReminders") {
      ReminderScheduler.clearAll(context)
    }

    AsyncFunction("getReminderStates") {
      // Each map uses the keys registerReminder reads, with the entry's id exposed as reminderId.
      ReminderStateRepository(context).loadAll().map { entry -> mapOf(
        "reminderId" to entry.id,
        "taskId" to entry.taskId,
        "scheduledAtMs" to entry.scheduledAtMs,
        "repeatIntervalMinutes" to entry.repeatIntervalMinutes,
        "nextTriggerAtMs" to entry.nextTriggerAtMs,
        "keepRinging" to entry.keepRinging,
      ) }
    }

    AsyncFunction("clearNotifiedReporter") {
      NotifiedReporter.clear(context.applicationContext)
    }

    AsyncFunction("getPermissions") {
      ReminderNotifier.ensureChannel(context)
      val ps = PermissionSettings.instance
      val fam = ps.manufacturerFamily()

      // lockScreen is always reported as "manual", because no system check is made for it.
      mapOf(
        "notifications" to NotificationManagerCompat.from(context).areNotificationsEnabled(),
        "fullScreen" to checkFullScreenPermission(),
        "exactAlarm" to checkExactAlarmPermission(),
        "batteryOptimization" to checkBatteryOptimizationIgnored(),
        "lockScreen" to "manual",
        "vendorFamily" to fam,
        "vendorSettings" to ps.permissionsForFamily(fam),
      )
    }

    // currentActivity may be null and is passed on unchanged.
    AsyncFunction("openPermissionSettings") { target: String ->
      PermissionSettings.instance.requestPermission(context, appContext.currentActivity, target)
    }
  }
}
