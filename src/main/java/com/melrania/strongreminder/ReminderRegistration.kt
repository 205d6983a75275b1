package com.melrania.strongreminder

import t8.e_2
import t8.a_2
import z8.Z_2

/**
 * Times are milliseconds held as Double; trailing fields have defaults, so callers may omit them.
 */
@Z_2
class ReminderRegistration(
  @a_2 var reminderId: String,
  @a_2 var taskId: String,
  @a_2 var title: String,
  @a_2 var body: String,
  @a_2 var scheduledAtMs: Double,
  @a_2 var repeatIntervalMinutes: Double?,
  @a_2 var nextTriggerAtMs: Double? = null,
  @a_2 var keepRinging: Boolean = false,
  @a_2 var fireImmediately: Boolean = false,
  /** Optional API base URL; empty when not set. */
  @a_2 var apiBaseUrl: String = "",
  /** Optional auth token; empty when not set. */
  @a_2 var authToken: String = "",
) : e_2
