/*
 * Keeps a queue of reminder ids and the times they were notified, stored as one JSON object in
 * SharedPreferences, and POSTs each entry to a configured backend on one background thread.
 * markNotified writes the entry synchronously, then schedules a drain and finishes the broadcast's
 * PendingResult once that drain ends. configure and flushAsync also schedule drains. A drain sends
 * entries one at a time: a 2xx or 4xx reply removes the entry, and anything else stops the drain
 * until the next one. A shared lock guards every read-modify-write of the queue, and network calls
 * run outside it.
 */
package app.reminder

import android.content.BroadcastReceiver
import android.content.Context
import android.content.SharedPreferences

import org.json.JSONObject

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * 向后端上报 notifiedAt 的轻量可靠队列。
 * 待上报记录持久化为 JSON，发送失败时保留以便重试。
 */
object NotifiedReporter {
    /**
     * SUCCESS and DISCARD both drop the entry, while RETRY keeps it and ends the current drain.
     */
    private enum class SendResult {
        SUCCESS,
        DISCARD,
        RETRY,
    }

    /**
     * Every drain runs on this one thread, so two drains never post entries at the same time.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    private val lock = Any()

    /**
     * After this, drains return RETRY at once for lack of a URL and token, until configure is
     * called again.
     */
    fun clear(context: Context) {
        synchronized(lock) {
            prefs(context).edit()
                .remove(KEY_API_BASE_URL)
                .remove(KEY_AUTH_TOKEN)
                .remove(KEY_PENDING)
                .apply()
        }
    }

    /**
     * No lock is taken here because only the URL and token keys are written, not the queue.
     */
    fun configure(context: Context, apiBaseUrl: String, authToken: String) {
        prefs(context).edit()
            .putString(KEY_API_BASE_URL, apiBaseUrl.trim())
            .putString(KEY_AUTH_TOKEN, authToken.trim())
            .apply()
        // Sends any entries that were queued while no URL or token was configured.
        flushAsync(context)
    }

    fun markNotified(
        context: Context,
        reminderId: String,
        notifiedAtMs: Long,
        pendingResult: BroadcastReceiver.PendingResult,
    ) {
        val appContext = context.applicationContext
        try {
            // recordPending uses commit, so the entry is on disk before the send is scheduled and
            // outlives the process if the send never runs.
            recordPending(appContext, reminderId, notifiedAtMs)
            executor.execute {
                try {
                    sendPending(appContext)
                } finally {
                    // Runs after the drain so the broadcast stays alive for the whole network
                    // exchange.
                    pendingResult.finish()
                }
            }
        } catch (e: Exception) {
            // Finishes the broadcast even when recording or scheduling throws, so it is not left
            // open.
            pendingResult.finish()
        }
    }

    fun flushAsync(context: Context) {
        val appContext = context.applicationContext
        executor.execute { sendPending(appContext) }
    }

    /**
     * Does nothing when the id is absent, and the write is asynchronous through apply.
     */
    fun removePending(context: Context, reminderId: String) {
        val prefs = prefs(context)
        synchronized(lock) {
            val pending = loadPending(prefs)
            if (pending.has(reminderId)) {
                pending.remove(reminderId)
                prefs.edit().putString(KEY_PENDING, pending.toString()).apply()
            }
        }
    }

    private fun recordPending(context: Context, reminderId: String, notifiedAtMs: Long) {
        val prefs = prefs(context)
        synchronized(lock) {
            val pending = loadPending(prefs)
            // put replaces any earlier time for the same id, so repeated notifications collapse to
            // the latest one.
            pending.put(reminderId, notifiedAtMs)
            prefs.edit().putString(KEY_PENDING, pending.toString()).commit()
        }
    }

    // 逐条发送队列中的记录，直到队列为空或需要稍后重试。
    private fun sendPending(context: Context) {
        val prefs = prefs(context)
        while (true) {
            // The queue is reloaded on each pass, so removals and new records from other threads
            // are seen.
            val pending = synchronized(lock) { loadPending(prefs) }
            val reminderId = pending.keys().asSequence().firstOrNull() ?: return
            // The current time is used only if the stored value is missing or not a number.
            val notifiedAtMs = pending.optLong(reminderId, System.currentTimeMillis())
            when (postNotified(prefs, reminderId, notifiedAtMs)) {
                // The entry goes only if it still holds the sent time; a newer one recorded during
                // the send stays queued.
                SendResult.SUCCESS, SendResult.DISCARD -> synchronized(lock) {
                    if (loadPending(prefs).optString(reminderId) == pending.optString(reminderId)) {
                        removePending(context, reminderId)
                    }
                }
                // The entry stays at the front of the queue, and the next drain starts from it
                // again.
                SendResult.RETRY -> return
            }
        }
    }

    private fun postNotified(
        prefs: SharedPreferences,
        reminderId: String,
        notifiedAtMs: Long,
    ): SendResult {
        // Trailing slashes are stripped so the appended path does not produce a double slash.
        val baseUrl = prefs.getString(KEY_API_BASE_URL, null)?.trim()?.trimEnd('/') ?: return SendResult.RETRY
        val token = prefs.getString(KEY_AUTH_TOKEN, null)?.trim() ?: return SendResult.RETRY
        if (baseUrl.isEmpty() || token.isEmpty()) return SendResult.RETRY

        val connection = try {
            // The id is URL-encoded so that characters such as slashes cannot change the path.
            val url = URL("$baseUrl/api/reminders/${URLEncoder.encode(reminderId, "UTF-8")}/notified")
            url.openConnection() as HttpURLConnection
        } catch (e: Exception) {
            return SendResult.RETRY
        }
        return try {
            val body = JSONObject()
                .put("notifiedAtMs", notifiedAtMs)
                .toString()
                .toByteArray(Charsets.UTF_8)
            connection.requestMethod = "POST"
            connection.connectTimeout = 5000
            connection.readTimeout = 5000
            connection.doOutput = true
            connection.setRequestProperty("Authorization", "Bearer $token")
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            // Fixed-length streaming sends a Content-Length equal to the encoded body size.
            connection.setFixedLengthStreamingMode(body.size)
            connection.outputStream.use { it.write(body) }
            val code = connection.responseCode
            // The reply body is read and discarded to finish the exchange, and errorStream may be
            // null, hence the safe call.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            stream?.use { it.readBytes() }
            // A 4xx reply is treated as permanent and the entry is dropped, while 3xx, 5xx and
            // unusual codes are retried.
            when (code) {
                in 200..299 -> SendResult.SUCCESS
                in 400..499 -> SendResult.DISCARD
                else -> SendResult.RETRY
            }
        } catch (e: Exception) {
            SendResult.RETRY
        } finally {
            // Runs whether the request succeeded, failed or threw.
            connection.disconnect()
        }
    }

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    private fun loadPending(prefs: SharedPreferences): JSONObject {
        val raw = prefs.getString(KEY_PENDING, null) ?: return JSONObject()
        // Missing or unparsable JSON yields an empty queue, and the next write then replaces the
        // stored text.
        return runCatching { JSONObject(raw) }.getOrDefault(JSONObject())
    }

    private const val PREFS_NAME = "strong_reminder_prefs"
    private const val KEY_API_BASE_URL = "notified_api_base_url"
    private const val KEY_AUTH_TOKEN = "notified_auth_token"
    private const val KEY_PENDING = "pending_notified_reports"
}
