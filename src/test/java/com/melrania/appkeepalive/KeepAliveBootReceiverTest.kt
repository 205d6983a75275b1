/*
 * Checks KeepAliveBootReceiver against KeepAliveStateStore. On boot, with keep-alive enabled and
 * notifications allowed, the receiver starts the main-process service and then the push-core
 * service as foreground services. Blocked notifications, or a start that throws, switch the stored
 * flag off, and later boots then start nothing. A fresh install counts as enabled. Other broadcast
 * actions change nothing.
 */
package com.melrania.appkeepalive

import android.app.NotificationManager
import android.app.Service
import android.content.ContextWrapper
import android.content.Intent
import android.os.Looper
import keepalive.KeepAliveStateStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class KeepAliveBootReceiverTest {
  private val app = RuntimeEnvironment.getApplication()
  private val store = KeepAliveStateStore(app)

  /**
   * Idling the main looper delivers the broadcast to the receiver before the test asserts.
   */
  private fun broadcast(action: String) {
    app.sendBroadcast(Intent(action).setPackage(app.packageName))
    shadowOf(Looper.getMainLooper()).idle()
  }

  /**
   * Drains the shadow's started-service queue until it yields null. Each call consumes what it
   * reads, so a later call sees only later starts.
   */
  private fun startedServices() = generateSequence { shadowOf(app).nextStartedService }.map { it.component!!.className }.toList()

  @Test
  fun aFreshInstallsBootStartsBothServicesInTheForeground() {
    broadcast(Intent.ACTION_BOOT_COMPLETED)
    assertEquals(
      listOf(MainProcessKeepAliveService::class.java.name, PushCoreKeepAliveService::class.java.name),
      startedServices(),
    )
    for (service in listOf(MainProcessKeepAliveService::class.java, PushCoreKeepAliveService::class.java)) {
      val controller = Robolectric.buildService(service).create()
      // The services ask to be restarted by the system after being killed, and they run with an
      // ongoing foreground notification.
      assertEquals(Service.START_STICKY, controller.get().onStartCommand(Intent(), 0, 1))
      assertTrue(shadowOf(controller.get()).lastForegroundNotification.flags and android.app.Notification.FLAG_ONGOING_EVENT != 0)
    }
    assertTrue(store.isEnabled())
  }

  @Test
  fun blockedNotificationsOrAFailedStartSwitchItOff() {
    shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
    broadcast(Intent.ACTION_BOOT_COMPLETED)
    assertFalse(store.isEnabled())
    shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(true)
    broadcast(Intent.ACTION_BOOT_COMPLETED)
    // Notifications are allowed again, but the flag stays off, so this boot starts nothing. The
    // empty list also shows the earlier blocked boot started nothing.
    assertEquals(emptyList<String>(), startedServices())

    store.setEnabled(true)
    val failing = object : ContextWrapper(app) {
      // IllegalStateException is the exception Android raises when a foreground service can't be
      // started from the background.
      override fun startForegroundService(service: Intent) = throw IllegalStateException("not allowed in background")
    }
    // The call returns normally, so the receiver catches the failure and records it by turning the
    // flag off.
    KeepAliveBootReceiver().onReceive(failing, Intent(Intent.ACTION_BOOT_COMPLETED))
    assertFalse(store.isEnabled())
  }

  @Test
  fun otherBroadcastsAreIgnored() {
    KeepAliveBootReceiver().onReceive(app, Intent(Intent.ACTION_SCREEN_ON))
    assertNull(shadowOf(app).nextStartedService)
    // An unrelated action leaves the flag as it was.
    assertTrue(store.isEnabled())
  }
}
