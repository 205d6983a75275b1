/*
 * Every change reads the whole stored array, edits the list in memory and writes it back with
 * commit, so each write blocks until the preferences are updated and a later loadAll sees it. save
 * drops any reminder with the same id and appends the new one, so an edited reminder moves to the
 * end of the list.
 */
package com.melrania.strongreminder

import android.content.Context
import app.reminder.Reminder
import org.json.JSONArray
import org.json.JSONObject

/** Stored reminders, kept as a JSON array in the strong reminder preferences. */
class ReminderStateRepository(context: Context) {
  private val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

  fun loadAll(): List<Reminder> {
    val raw = prefs.getString(KEY_REMINDERS, null) ?: return emptyList()
    // Unparseable text counts as an empty array, so loadAll returns nothing instead of throwing,
    // and the next write replaces the stored text.
    val array = runCatching { JSONArray(raw) }.getOrDefault(JSONArray())
    // An element lacking a required key makes fromJson throw JSONException, which fails the whole
    // load.
    return (0 until array.length()).map { fromJson(array.getJSONObject(it)) }
  }

  /** Inserts the reminder, or replaces the stored one with the same id. */
  fun save(reminder: Reminder) = write(loadAll().filter { it.id != reminder.id } + reminder)

  fun remove(id: String) = write(loadAll().filter { it.id != id })

  fun clearAll() {
    // Removes the key, so loadAll then takes the null branch and returns an empty list.
    prefs.edit().remove(KEY_REMINDERS).commit()
  }

  private fun write(reminders: List<Reminder>) {
    val array = JSONArray()
    reminders.forEach { array.put(toJson(it)) }
    prefs.edit().putString(KEY_REMINDERS, array.toString()).commit()
  }

  /**
   * org.json drops a key whose value is put as null, so an absent repeatIntervalMinutes or
   * nextTriggerAtMs is simply missing from the object.
   */
  private fun toJson(reminder: Reminder) = JSONObject()
    .put("id", reminder.id)
    .put("taskId", reminder.taskId)
    .put("title", reminder.title)
    .put("body", reminder.body)
    .put("scheduledAtMs", reminder.scheduledAtMs)
    .put("repeatIntervalMinutes", reminder.repeatIntervalMinutes)
    .put("nextTriggerAtMs", reminder.nextTriggerAtMs)
    .put("keepRinging", reminder.keepRinging)

  /**
   * The has() checks pair with toJson: a missing optional key reads back as null.
   */
  private fun fromJson(json: JSONObject) = Reminder(
    id = json.getString("id"),
    taskId = json.getString("taskId"),
    title = json.getString("title"),
    body = json.getString("body"),
    scheduledAtMs = json.getLong("scheduledAtMs"),
    repeatIntervalMinutes = if (json.has("repeatIntervalMinutes")) json.getInt("repeatIntervalMinutes") else null,
    nextTriggerAtMs = if (json.has("nextTriggerAtMs")) json.getLong("nextTriggerAtMs") else null,
    keepRinging = json.getBoolean("keepRinging"),
  )

  private companion object {
    const val PREFS_NAME = "strong_reminder_prefs"
    const val KEY_REMINDERS = "reminder_states"
  }
}
