package app.reminder

/**
 * One stored strong reminder. A null [repeatIntervalMinutes] means no repeat and -1 means "again in
 * 10 minutes"; [nextTriggerAtMs] is the armed time when it differs from [scheduledAtMs].
 */
data class Reminder(
  val id: String,
  val taskId: String,
  val title: String,
  val body: String,
  val scheduledAtMs: Long,
  val repeatIntervalMinutes: Int?,
  val nextTriggerAtMs: Long?,
  @get:JvmName("isKeepRinging") val keepRinging: Boolean,
) {
  /** The time the alert is for. */
  val forTimeMs: Long
    get() = nextTriggerAtMs ?: scheduledAtMs
}
