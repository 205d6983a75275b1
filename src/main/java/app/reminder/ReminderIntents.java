/*
 * Converts a Reminder to and from Intent extras with a shared set of string keys, so putReminder
 * and parseReminder must agree on the keys and on -1 as the marker for an absent optional number.
 * parseReminder rejects intents missing either id and fills the other fields with defaults.
 */
package app.reminder;

import android.content.Intent;

public abstract class ReminderIntents {
    /**
     * Read a {@link Reminder} from this Intent's extras. Returns `null` if required
     * fields (id + taskId) are missing.
     */
    public static final Reminder parseReminder(Intent intent) {
        String id = intent.getStringExtra("reminderId");
        if (id == null) {
            return null;
        }
        String taskId = intent.getStringExtra("taskId");
        if (taskId == null) {
            return null;
        }
        // -1 is the marker putReminder writes for a null interval, and zero or negative values
        // also become null; for example 0 gives null and 15 stays 15.
        Integer repeatMinutes = intent.getIntExtra("repeatIntervalMinutes", -1);
        if (repeatMinutes == -1) {
            repeatMinutes = null;
        } else if (repeatMinutes <= 0) {
            repeatMinutes = null;
        }
        String title = intent.getStringExtra("title");
        if (title == null) {
            // A missing title or body gets a fixed fallback text instead of failing the parse.
            title = "家庭提醒";
        }
        String body = intent.getStringExtra("body");
        if (body == null) {
            body = "你有一条新的家庭提醒";
        }
        // A missing scheduled time defaults to the moment of parsing, so two parses of the same
        // intent can disagree.
        long scheduledAt = intent.getLongExtra("scheduledAtMs", System.currentTimeMillis());
        Long nextTriggerAt = intent.getLongExtra("nextTriggerAtMs", -1L);
        // Any non-positive value, including the -1 marker, means there is no next trigger.
        if (nextTriggerAt <= 0) {
            nextTriggerAt = null;
        }
        return new Reminder(id, taskId, title, body, scheduledAt, repeatMinutes, nextTriggerAt, intent.getBooleanExtra("keepRinging", false));
    }

    /**
     * Write a {@link Reminder}'s fields into this Intent's extras.
     */
    public static final Intent putReminder(Intent intent, Reminder reminder) {
        intent.putExtra("reminderId", reminder.getId());
        intent.putExtra("taskId", reminder.getTaskId());
        intent.putExtra("title", reminder.getTitle());
        intent.putExtra("body", reminder.getBody());
        intent.putExtra("scheduledAtMs", reminder.getScheduledAtMs());
        Integer repeatIntervalMinutes = reminder.getRepeatIntervalMinutes();
        // Null optional numbers are stored as -1, which parseReminder maps back to null.
        intent.putExtra("repeatIntervalMinutes", repeatIntervalMinutes != null ? repeatIntervalMinutes : -1);
        Long nextTriggerAtMs = reminder.getNextTriggerAtMs();
        intent.putExtra("nextTriggerAtMs", nextTriggerAtMs != null ? nextTriggerAtMs : -1L);
        intent.putExtra("keepRinging", reminder.isKeepRinging());
        return intent;
    }
}
