/*
 * Robolectric tests for the reminder rules: the trigger times ReminderScheduler picks, re-arming
 * after a reboot, the intent extras, the notified reporter against a local server, the fallbacks
 * to settings screens, and the alert service. armedAt both reads and clears the alarm schedule, so
 * each save within a test is checked on its own.
 */
package app.reminder

import android.app.AlarmManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Vibrator
import android.provider.Settings
import com.melrania.strongreminder.ReminderAlertService
import com.melrania.strongreminder.ReminderScheduler
import com.melrania.strongreminder.ReminderStateRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class ReminderRulesTest {
  /**
   * Captured when JUnit builds the instance for each test, so armed times are compared either
   * exactly against it or within a small window of the current clock.
   */
  private val now = System.currentTimeMillis()
  private val hour = 3_600_000L

  /**
   * singleOrNull gives null for zero alarms or for several. Every alarm is then cancelled, so the
   * next save starts from an empty schedule.
   */
  private fun armedAt(): Long? = alarms.scheduledAlarms.singleOrNull()?.triggerAtMs
    .also { alarms.scheduledAlarms.forEach { app.getSystemService(AlarmManager::class.java)!!.cancel(it.operation!!) } }

  /**
   * single throws unless exactly one stored reminder has the id.
   */
  private fun stored(id: String) = ReminderStateRepository(app).loadAll().single { it.id == id }

  @Test
  fun saveReminderDerivesTheTrigger() {
    // With the last argument true and a next time given, the alarm is armed at that next time (now
    // + 2 h), while the stored copy keeps no nextTriggerAtMs.
    ReminderScheduler.saveReminder(app, reminder("a", now + hour, next = now + 2 * hour), true)
    assertEquals(now + 2 * hour, armedAt())
    assertNull(stored("a").nextTriggerAtMs)

    ReminderScheduler.saveReminder(app, reminder("b", now + hour), true)
    // With true and no next time, the alarm is expected about one second ahead (500 to 1,500 ms),
    // not at the scheduled hour.
    assertTrue(armedAt()!! - System.currentTimeMillis() in 500..1_500)
    ReminderScheduler.saveReminder(app, reminder("c", now + hour), false)
    // With false, a future reminder is armed at its scheduled time.
    assertEquals(now + hour, armedAt())
    ReminderScheduler.saveReminder(app, reminder("d", now - 90_000, repeat = 1), false)
    // Scheduled 90 s ago with a 1-minute repeat, so whole minutes are stepped past now: now −
    // 90,000 + 120,000 = now + 30,000.
    assertTrue(armedAt()!! in now..now + 60_000)

    ReminderScheduler.saveReminder(app, reminder("e", now - hour, repeat = -1), false)
    val snooze = armedAt()!!
    // Repeat −1 in the past is armed ten minutes from now, within a millisecond of clock drift,
    // and that time is stored as nextTriggerAtMs.
    assertTrue(snooze - System.currentTimeMillis() in 599_000..600_000)
    assertEquals(snooze, stored("e").nextTriggerAtMs)

    ReminderScheduler.saveReminder(app, reminder("f", now - hour), false)
    // A one-off in the past arms nothing, yet it stays stored with its original time.
    assertNull(armedAt())
    assertEquals(now - hour, stored("f").scheduledAtMs)
  }

  @Test
  fun computeNextTriggerStepsWholeIntervalsPastNow() {
    // Steps of 300,000 ms: from 1,000,000 the next step is 1,200,000. 299,999 gives 300,000, and
    // exactly 300,000 moves on to 600,000, because the result must lie strictly after now.
    assertEquals(1_200_000L, ReminderScheduler.computeNextTrigger(reminder(repeat = 5), 1_000_000))
    assertEquals(300_000L, ReminderScheduler.computeNextTrigger(reminder(repeat = 5), 299_999))
    assertEquals(600_000L, ReminderScheduler.computeNextTrigger(reminder(repeat = 5), 300_000))
    // A repeat of 0 does not step; the scheduled time 7 comes back as it is.
    assertEquals(7L, ReminderScheduler.computeNextTrigger(reminder(scheduledAtMs = 7, repeat = 0), 1_000_000))
  }

  @Test
  fun rescheduleAllFollowsEachKindOfReminder() {
    val repo = ReminderStateRepository(app)
    repo.save(reminder("snoozed", now - hour, repeat = -1, next = now + hour))
    repo.save(reminder("overdue", now - hour, repeat = -1, next = now - 1))
    repo.save(reminder("repeat", now - 90_000, repeat = 1))
    repo.save(reminder("future", now + hour))
    repo.save(reminder("past", now - hour))
    repo.save(reminder("snoozedOnce", now - hour, next = now + hour))
    repo.save(reminder("snoozedRepeat", now - 90_000, repeat = 1, next = now + hour))
    repo.save(reminder("repeatAhead", now + hour, repeat = 60))
    ReminderScheduler.rescheduleAll(app)

    val armed = alarms.scheduledAlarms.associate { shadowOf(it.operation).savedIntent.getStringExtra("reminderId") to it.triggerAtMs }
    // Only past is missing, because a one-off whose time has gone is not re-armed.
    assertEquals(setOf("snoozed", "overdue", "repeat", "future", "snoozedOnce", "snoozedRepeat", "repeatAhead"), armed.keys)
    // A future nextTriggerAtMs wins over the schedule, and a repeating reminder that is still
    // ahead keeps its scheduled time.
    assertEquals(listOf(now + hour, now + hour, now + hour), listOf(armed["snoozedOnce"], armed["snoozedRepeat"], armed["repeatAhead"]))
    assertEquals(now + hour, armed["snoozed"])
    // A snooze whose time has already passed is pushed to ten minutes from now, and the new time
    // is stored.
    assertTrue(armed.getValue("overdue") - System.currentTimeMillis() in 599_000..600_000)
    assertEquals(armed["overdue"], stored("overdue").nextTriggerAtMs)
    // Stepped as in the save test, so it lands within the next minute.
    assertTrue(armed.getValue("repeat") in now..now + 60_000)
    assertEquals(now + hour, armed["future"])
  }

  @Test
  fun reminderExtrasRoundTripAndRejectMissingIds() {
    val full = reminder("x", 42, repeat = 15, next = 99, ringing = true)
    // Reminder is a data class, so equals compares every field after the round trip.
    assertEquals(full, ReminderIntents.parseReminder(ReminderIntents.putReminder(Intent(), full)))
    val bare = reminder("y", 42)
    assertEquals(bare, ReminderIntents.parseReminder(ReminderIntents.putReminder(Intent(), bare)))
    // Without taskId, the intent no longer parses into a reminder.
    assertNull(ReminderIntents.parseReminder(ReminderIntents.putReminder(Intent(), bare).apply { removeExtra("taskId") }))
    val zeroRepeat = Intent().putExtra("reminderId", "z").putExtra("taskId", "t").putExtra("repeatIntervalMinutes", 0)
    val parsed = ReminderIntents.parseReminder(zeroRepeat)!!
    // A repeat of 0 reads as no repeat, a missing next time as null, and a missing title as 家庭提醒.
    assertEquals(listOf(null, null, "家庭提醒"), listOf(parsed.repeatIntervalMinutes, parsed.nextTriggerAtMs, parsed.title))
  }

  @Test
  fun reporterSendsInOrderAndKeepsWhatFails() {
    val prefs = app.getSharedPreferences("strong_reminder_prefs", 0)
    // Four queued reports, keyed by reminder id, with notifiedAtMs values 1 to 4.
    prefs.edit().putString("pending_notified_reports", """{"a":1,"b":2,"c":3,"d":4}""").commit()
    ReportServer().use { server ->
      server.codes["b"] = 404
      server.codes["c"] = 500
      NotifiedReporter.configure(app, server.url, "tok")
      awaitReports { server.requests.size == 3 && pendingReports().size == 2 }
      // Index 3 of the request path split on "/" holds the reminder id.
      assertEquals(listOf("a", "b", "c"), server.requests.map { it.first.split("/")[3] })
      assertEquals("""{"notifiedAtMs":3}""", server.requests[2].third)
      assertEquals(setOf("c", "d"), pendingReports())
    }
    // Binds a free loopback port and closes it at once, so the next connection there is refused.
    val closedPort = ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress()).use { it.localPort }
    NotifiedReporter.configure(app, "http://127.0.0.1:$closedPort", "tok")
    // A fixed wait; a refused connection is expected to leave the queue untouched.
    Thread.sleep(300)
    assertEquals(setOf("c", "d"), pendingReports())
  }

  @Test
  fun manufacturerFamilyMatchesManufacturerOrBrandInOrder() {
    // Families are tried in order against both manufacturer and brand. HUAWEI lands in honor, and
    // OnePlus and realme in oppo. Honor with brand Poco ends in xiaomi because that family is
    // tried first.
    val cases = mapOf(
      ("Xiaomi" to "Redmi") to "xiaomi", ("HUAWEI" to "x") to "honor", ("x" to "OnePlus") to "oppo",
      ("realme" to "x") to "oppo", ("Google" to "Pixel") to "other", ("Honor" to "Poco") to "xiaomi",
    )
    for ((build, family) in cases) {
      ShadowBuild.setManufacturer(build.first)
      ShadowBuild.setBrand(build.second)
      // The pair's toString, such as (Xiaomi, Redmi), names the failing case.
      assertEquals(build.toString(), family, PermissionSettings.instance.manufacturerFamily())
    }
  }

  @Test
  fun requestPermissionFallsBackWhenScreensAreMissing() {
    ShadowBuild.setManufacturer("Xiaomi")
    // checkActivities makes startActivity throw for intents that no activity resolves, so only the
    // two registered settings actions can open.
    shadowOf(app).checkActivities(true)
    val settings = ComponentName("com.android.settings", "com.android.settings.Screen")
    shadowOf(app.packageManager).addActivityIfNotPresent(settings)
    shadowOf(app.packageManager).addIntentFilterForActivity(
      settings, IntentFilter(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
        // The package scheme and default category let the details intent, with its package: URI,
        // resolve to this screen.
        addDataScheme("package")
        addCategory(Intent.CATEGORY_DEFAULT)
      },
    )
    shadowOf(app.packageManager).addIntentFilterForActivity(
      settings, IntentFilter(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS).apply { addCategory(Intent.CATEGORY_DEFAULT) },
    )

    // On Xiaomi no vendor screen resolves here, so each permission falls back to one of the
    // registered Android settings screens.
    val expected = mapOf(
      "autoStart" to Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
      "vendorPowerSaving" to Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS,
      "notifications" to Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
    )
    for ((permission, action) in expected) {
      PermissionSettings.instance.requestPermission(app, null, permission)
      assertEquals(permission, action, shadowOf(app).nextStartedActivity.action)
    }
  }

  @Test
  fun alertServiceVibratesUntilStopped() {
    val intent = ReminderIntents.putReminder(Intent(app, ReminderAlertService::class.java), reminder(ringing = true))
    // create and startCommand run onCreate and onStartCommand with flags 0 and startId 1.
    val controller = Robolectric.buildService(ReminderAlertService::class.java, intent).create().startCommand(0, 1)
    assertNotNull(shadowOf(controller.get()).lastForegroundNotification)
    val vibrator = shadowOf(app.getSystemService(Vibrator::class.java))
    assertTrue(vibrator.isVibrating)
    // destroy runs onDestroy, which is expected to cancel the vibration.
    controller.destroy()
    assertFalse(vibrator.isVibrating)
  }
}
