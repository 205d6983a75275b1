package app.reminder;

import android.content.Intent;

public abstract class ReminderIntents {
    /**
     * Read a {@link Reminder} from this Intent's extras. Returns `null` if required
     * fields (id + taskId) are missing.
     */
    public static final Reminder parseReminder(Intent $this$parseReminder) {
        // reminderId and taskId are both required. If either is missing, the result is null rather
        // than a partial reminder.
        String stringExtra = $this$parseReminder.getStringExtra("reminderId");
        if (stringExtra == null) {
            return null;
        }
        String id = stringExtra;
        String stringExtra2 = $this$parseReminder.getStringExtra("taskId");
        if (stringExtra2 == null) {
            return null;
        }
        String taskId = stringExtra2;
        // -1 is the marker putReminder writes for no interval. Zero and negative values also
        // become null, so a stored 0 reads back as null.
        Integer num = Integer.valueOf($this$parseReminder.getIntExtra("repeatIntervalMinutes", -1));
        if (num.intValue() == -1) {
            num = null;
        } else if (num.intValue() <= 0) {
            num = null;
        }
        Integer repeatMinutes = num;
        String stringExtra3 = $this$parseReminder.getStringExtra("title");
        if (stringExtra3 == null) {
            // Fallback text is used when the extra is absent, so title and body are never null.
            stringExtra3 = "家庭提醒";
        }
        String title = stringExtra3;
        String stringExtra4 = $this$parseReminder.getStringExtra("body");
        if (stringExtra4 == null) {
            stringExtra4 = "你有一条新的家庭提醒";
        }
        String body = stringExtra4;
        // A missing schedule time defaults to the current time, so parsing the same intent twice
        // can give different values.
        long scheduledAt = $this$parseReminder.getLongExtra("scheduledAtMs", System.currentTimeMillis());
        // putReminder writes -1 for null. Any value at or below zero reads back as null.
        Long l = Long.valueOf($this$parseReminder.getLongExtra("nextTriggerAtMs", -1L));
        if (l.longValue() <= 0) {
            l = null;
        }
        return new Reminder(id, taskId, title, body, scheduledAt, repeatMinutes, l, $this$parseReminder.getBooleanExtra("keepRinging", false));
    }

    /**
     * Write a {@link Reminder}'s fields into this Intent's extras.
     */
    public static final Intent putReminder(Intent $this$putReminder, Reminder reminder) {
        $this$putReminder.putExtra("reminderId", reminder.getId());
        $this$putReminder.putExtra("taskId", reminder.getTaskId());
        $this$putReminder.putExtra("title", reminder.getTitle());
        $this$putReminder.putExtra("body", reminder.getBody());
        $this$putReminder.putExtra("scheduledAtMs", reminder.getScheduledAtMs());
        Integer repeatIntervalMinutes = reminder.getRepeatIntervalMinutes();
        // Extras cannot hold a null primitive, so null is encoded as -1. parseReminder maps it
        // back.
        $this$putReminder.putExtra("repeatIntervalMinutes", repeatIntervalMinutes != null ? repeatIntervalMinutes.intValue() : -1);
        Long nextTriggerAtMs = reminder.getNextTriggerAtMs();
        $this$putReminder.putExtra("nextTriggerAtMs", nextTriggerAtMs != null ? nextTriggerAtMs.longValue() : -1L);
        $this$putReminder.putExtra("keepRinging", reminder.isKeepRinging());
        return $this$putReminder;
    }
}
