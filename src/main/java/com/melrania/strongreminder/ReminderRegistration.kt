package com.melrania.strongreminder

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

/**
 * Times are milliseconds held as Double; trailing fields have defaults, so callers may omit them.
 */
class ReminderRegistration(
  @Field var reminderId: String,
  @Field var taskId: String,
  @Field var title: String,
  @Field var body: String,
  @Field var scheduledAtMs: Double,
  @Field var repeatIntervalMinutes: Double?,
  @Field var nextTriggerAtMs: Double? = null,
  @Field var keepRinging: Boolean = false,
  @Field var fireImmediately: Boolean = false,
  /** Optional API base URL; empty when not set. */
  @Field var apiBaseUrl: String = "",
  /** Optional auth token; empty when not set. */
  @Field var authToken: String = "",
) : Record
