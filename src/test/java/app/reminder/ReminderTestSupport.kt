/*
 * Shared helpers for the reminder tests. ReportServer is a local HTTP server that records every
 * report request and answers each with a status code chosen per reminder id. The other helpers
 * reach the Robolectric application, its alarm and notification shadows, and the pending-report
 * queue kept in shared preferences. Reports arrive on a worker thread, so tests point the module
 * at ReportServer.url and call awaitReports before they read requests.
 */
package app.reminder

import android.app.AlarmManager
import android.app.NotificationManager
import android.os.Looper
import com.sun.net.httpserver.HttpServer
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress

/** A server on 127.0.0.1 that answers each reminder's report with the code set for it (200 by default). */
class ReportServer : AutoCloseable {
  val codes = mutableMapOf<String, Int>()
  /**
   * The list is synchronized because the server's dispatcher thread appends to it while the test
   * thread reads it.
   */
  val requests = java.util.Collections.synchronizedList(mutableListOf<Triple<String, String?, String>>())
  /**
   * Port 0 lets the system pick a free port, so parallel or repeated runs don't clash.
   */
  private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
    createContext("/") { exchange ->
      val path = exchange.requestURI.path
      requests += Triple(path, exchange.requestHeaders.getFirst("Authorization"), exchange.requestBody.readBytes().decodeToString())
      // The reminder id is the fourth path segment: "/api/reminders/r1/notified" splits into "",
      // "api", "reminders", "r1" and "notified", so index 3 is "r1". A length of -1 sends no
      // response body.
      exchange.sendResponseHeaders(codes[path.split("/")[3]] ?: 200, -1)
      exchange.close()
    }
    start()
  }
  /**
   * Read after start(), so it holds the port that was actually bound.
   */
  val url = "http://127.0.0.1:${server.address.port}"

  override fun close() = server.stop(0)
}

val app get() = RuntimeEnvironment.getApplication()
val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** The ids still queued for a report. */
fun pendingReports(): Set<String> {
  // A missing value is read as "{}", which gives an empty set. The queue is a JSON object keyed by
  // reminder id.
  val raw = app.getSharedPreferences("strong_reminder_prefs", 0).getString("pending_notified_reports", null) ?: "{}"
  return org.json.JSONObject(raw).keys().asSequence().toSet()
}

/** Waits for the reporter's worker thread until [done] holds. */
fun awaitReports(done: () -> Boolean) {
  // Polls every 20 ms for up to 10 s, then fails through check's IllegalStateException.
  val end = System.currentTimeMillis() + 10_000
  while (!done()) {
    check(System.currentTimeMillis() < end) { "reports did not settle" }
    Thread.sleep(20)
  }
}

/**
 * The task id follows the same "t-<id>" form as the register helper in the module test.
 */
fun reminder(id: String = "r1", scheduledAtMs: Long = 0, repeat: Int? = null, next: Long? = null, ringing: Boolean = false) =
  Reminder(id, "t-$id", "title", "body", scheduledAtMs, repeat, next, ringing)
