/*
 * Drives StrongReminderModule through ModuleHost.call by function name, with a ReportServer
 * standing in as the reporting API. Results are checked through Robolectric's alarm, notification,
 * service and activity shadows and through ReminderStateRepository. Firing an alarm leads to a
 * notification, an optional ringing service, a re-armed alarm and a report. The report goes out on
 * a background thread and is queued in preferences until the server accepts it. JUnit creates a
 * new instance for every test, so each test has its own host, server and inAnHour.
 */
package app.reminder

import android.app.NotificationManager
import android.content.Intent
import android.os.Build
import android.provider.Settings
import app.ModuleHost
import com.melrania.strongreminder.ReminderAlarmReceiver
import com.melrania.strongreminder.ReminderAlertService
import com.melrania.strongreminder.ReminderFullScreenActivity
import com.melrania.strongreminder.ReminderStateRepository
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class StrongReminderModuleTest {
  private val host = ModuleHost(StrongReminderModule())
  private val server = ReportServer()
  /**
   * Fixed once per test so the registered time and the asserted trigger time are the same exact
   * number.
   */
  private val inAnHour = System.currentTimeMillis() + 3_600_000

  @After
  fun closeServer() = server.close()

  /**
   * The title is blank, the body is empty and the token is padded with spaces, to check
   * normalisation. Map.plus lets the extra fields replace the defaults of the same key. The
   * trailing slash on the base URL still yields the single-slash path asserted below.
   */
  private fun register(id: String = "r1", vararg fields: Pair<String, Any?>) = host.call(
    "registerReminder",
    mapOf(
      "reminderId" to id, "taskId" to "t-$id", "title" to " ", "body" to "", "scheduledAtMs" to inAnHour.toDouble(),
      "repeatIntervalMinutes" to null, "apiBaseUrl" to server.url + "/", "authToken" to " tok ",
    ) + fields,
  )

  private fun stored() = ReminderStateRepository(app).loadAll()

  @Test
  fun registerStoresAndArmsTheAlarm() {
    register("r1")
    register("r2", "fireImmediately" to true)
    // Sorting by descending trigger time puts r1, an hour ahead, first and the immediate r2
    // second. The destructuring needs at least two alarms.
    val (first, second) = alarms.scheduledAlarms.sortedByDescending { it.triggerAtMs }
    assertEquals(inAnHour, first.triggerAtMs)
    // fireImmediately arms the alarm about one second out. The 500 to 1,500 ms window allows for
    // time the test itself takes.
    assertTrue(second.triggerAtMs - System.currentTimeMillis() in 500..1_500)
    val saved = stored().first { it.id == "r1" }
    // The blank title and empty body were replaced with the module's default texts.
    assertEquals("家庭提醒" to "你有一条新的家庭提醒", saved.title to saved.body)

    alarms.fireAlarm(second)
    idle()
    awaitReports { server.requests.isNotEmpty() }
    // The header shows the padded token was trimmed before "Bearer " was prefixed.
    assertEquals("Bearer tok", server.requests[0].second)
  }

  @Test
  fun firedAlarmNotifiesRingsRearmsAndReports() {
    // A 503 makes r1's report fail, so it stays in the pending queue.
    server.codes["r1"] = 503
    // The scheduled time of 1,000 ms is long past, and the repeat is 30 minutes, so the re-armed
    // alarm must fall on the next 30-minute step after now.
    register("r1", "repeatIntervalMinutes" to 30.0, "keepRinging" to true, "scheduledAtMs" to 1_000.0)
    alarms.fireAlarm(alarms.scheduledAlarms.single())
    idle()

    val notification = notifications.single()
    assertEquals(ResourceIds.notificationIcon, notification.smallIcon.resId)
    assertNotNull(notification.fullScreenIntent)
    assertEquals(ReminderAlertService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    val rearmed = alarms.scheduledAlarms.single().triggerAtMs
    // Each step is 1,800,000 ms from 1,000, so the rearmed time is 1,000 + k × 1,800,000 for some
    // k, and it lies in the future.
    assertTrue(rearmed > System.currentTimeMillis() && (rearmed - 1_000) % 1_800_000 == 0L)

    awaitReports { server.requests.isNotEmpty() }
    val (path, auth, body) = server.requests.single()
    assertEquals("/api/reminders/r1/notified" to "Bearer tok", path to auth)
    assertTrue(body.matches(Regex("""\{"notifiedAtMs":\d+}""")))
    assertEquals(setOf("r1"), pendingReports())

    // The next module start flushes the queue.
    server.codes.clear()
    // Building a new module flushes the queue. With the codes cleared, the retry gets a 200, so
    // the total is the failed attempt plus the retry.
    ModuleHost(StrongReminderModule())
    awaitReports { pendingReports().isEmpty() }
    assertEquals(2, server.requests.size)
  }

  @Test
  fun fullScreenActivityAcknowledgesAndSnoozes() {
    register("r1", "keepRinging" to true, "scheduledAtMs" to 1_000.0, "fireImmediately" to true)
    alarms.fireAlarm(alarms.scheduledAlarms.single())
    idle()
    // savedIntent is the Intent wrapped by the full-screen PendingIntent. It is what the activity
    // is launched with.
    val fullScreen = shadowOf(notifications.single().fullScreenIntent).savedIntent
    assertEquals(ReminderFullScreenActivity::class.java.name, fullScreen.component!!.className)

    val acknowledged = Robolectric.buildActivity(ReminderFullScreenActivity::class.java, fullScreen).setup().get()
    // Acknowledging finishes the activity, clears the notification and stops the ringing service.
    clickButton(acknowledged, "我知道了")
    assertTrue(acknowledged.isFinishing)
    assertEquals(0, notifications.size)
    assertEquals(ReminderAlertService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)

    val snoozed = Robolectric.buildActivity(ReminderFullScreenActivity::class.java, fullScreen).setup().get()
    clickButton(snoozed, "稍后提醒")
    val next = alarms.scheduledAlarms.single().triggerAtMs - System.currentTimeMillis()
    // Snoozing re-arms the alarm 10 minutes (600,000 ms) out. The lower bound allows for up to a
    // second spent in the test.
    assertTrue(next in 599_000..600_000)
    assertTrue(snoozed.isFinishing)
  }

  private fun clickButton(activity: android.app.Activity, text: String) {
    val found = ArrayList<android.view.View>()
    activity.window.decorView.findViewsWithText(found, text, android.view.View.FIND_VIEWS_WITH_TEXT)
    // single() fails if no view or several views carry the text.
    found.single().performClick()
  }

  @Test
  fun cancelStopsEverythingForTheReminder() {
    // A 500 keeps r1 in the pending queue, so the test can check that cancelling removes it from
    // there as well.
    server.codes["r1"] = 500
    register("r1", "scheduledAtMs" to 1_000.0, "fireImmediately" to true, "keepRinging" to true)
    alarms.fireAlarm(alarms.scheduledAlarms.single())
    idle()
    awaitReports { server.requests.isNotEmpty() }
    register("r2")
    register("r3")

    host.call("cancelReminder", "r1")
    assertEquals(setOf("r2", "r3"), stored().map { it.id }.toSet())
    assertEquals(emptySet<String>(), pendingReports())
    assertEquals(0, notifications.size)
    assertNotNull(shadowOf(app).nextStoppedService)
    // Only r2's and r3's alarms remain.
    assertEquals(2, alarms.scheduledAlarms.size)

    host.call("cancelAllReminders")
    assertEquals(0, alarms.scheduledAlarms.size)
    assertEquals(emptyList<Reminder>(), stored())
  }

  @Test
  fun statesAndReporterReset() {
    register("r1", "repeatIntervalMinutes" to 5.0, "keepRinging" to true)
    // scheduledAtMs comes back as a Long and the 5.0 interval as the Int 5. Title, body and
    // reporter settings are not part of a state.
    assertEquals(
      listOf(mapOf("reminderId" to "r1", "taskId" to "t-r1", "scheduledAtMs" to inAnHour, "repeatIntervalMinutes" to 5,
        "nextTriggerAtMs" to null, "keepRinging" to true)),
      host.call("getReminderStates"),
    )
    host.call("clearNotifiedReporter")
    val prefs = app.getSharedPreferences("strong_reminder_prefs", 0)
    // The elvis makes the assertion pass only when both the base URL and the token are gone.
    assertNull(prefs.getString("notified_api_base_url", null) ?: prefs.getString("notified_auth_token", null))
  }

  @Test
  fun permissionsAndSettingsScreens() {
    ShadowBuild.setManufacturer("Xiaomi")
    val permissions = host.call("getPermissions") as Map<*, *>
    // The manufacturer is lower-cased into the vendor family, which picks the list of vendor
    // settings screens.
    assertEquals("xiaomi", permissions["vendorFamily"])
    assertEquals(listOf("autoStart", "associatedStartup", "backgroundPopup", "vendorPowerSaving"), permissions["vendorSettings"])
    assertEquals(true, permissions["notifications"])

    // Each settings target maps to the Intent action it must open. "autoStart" opens an Intent
    // with no action, and an unknown target falls back to the app details screen.
    val expected = mapOf(
      "notifications" to Settings.ACTION_APP_NOTIFICATION_SETTINGS,
      "lockScreen" to Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS,
      "fullScreen" to Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
      "exactAlarm" to Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
      "batteryOptimization" to Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
      "autoStart" to null,
      "unknown" to Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
    )
    for ((target, action) in expected) {
      host.call("openPermissionSettings", target)
      // nextStartedActivity removes the activity from the shadow's queue, so each pass sees only
      // the Intent just started.
      val started = shadowOf(app).nextStartedActivity
      assertEquals(target, action, started.action)
      // Activities started from a non-Activity context need FLAG_ACTIVITY_NEW_TASK.
      assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }
  }

  @Test
  fun bootRearmsStoredReminders() {
    // Saved straight to the repository, so no alarm exists until the boot broadcast re-arms it.
    ReminderStateRepository(app).save(reminder("r1", scheduledAtMs = inAnHour))
    app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
    idle()
    assertEquals(inAnHour, alarms.scheduledAlarms.single().triggerAtMs)
  }
}
