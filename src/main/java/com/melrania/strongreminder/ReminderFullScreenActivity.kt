/*
 * Parses the reminder from the launching intent and finishes at once when there is none. Otherwise
 * it shows over the keyguard, turns the screen on, asks to dismiss the keyguard, and lays out the
 * title, the body and two buttons. Both buttons end in close, which stops ReminderAlertService,
 * cancels the reminder's notification and finishes the activity.
 */
package com.melrania.strongreminder

import android.app.Activity
import android.app.KeyguardManager
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import app.reminder.KeyguardCallbacks
import app.reminder.ReminderIntents
import app.reminder.ReminderNotifier

/** Shows a fired reminder over the lock screen, to acknowledge it or to snooze it for 10 minutes. */
class ReminderFullScreenActivity : Activity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val reminder = ReminderIntents.parseReminder(intent)
    if (reminder == null) {
      finish()
      return
    }
    setShowWhenLocked(true)
    setTurnScreenOn(true)
    (getSystemService(KEYGUARD_SERVICE) as KeyguardManager?)
      ?.requestDismissKeyguard(this, KeyguardCallbacks.toDismissCallback(object : KeyguardManager.KeyguardDismissCallback() {}))

    fun close() {
      ReminderAlertService.stop(this)
      ReminderNotifier.cancel(this, reminder.id)
      finish()
    }
    setContentView(LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      addView(TextView(context).apply { text = reminder.title; textSize = 28f })
      addView(TextView(context).apply { text = reminder.body; textSize = 18f })
      addView(Button(context).apply {
        text = "我知道了"
        setOnClickListener { close() }
      })
      addView(Button(context).apply {
        text = "稍后提醒"
        setOnClickListener {
          // The snooze is stored before close runs, so the new alarm exists even though the
          // activity then finishes.
          ReminderScheduler.snoozeReminder(this@ReminderFullScreenActivity, reminder, 10)
          close()
        }
      })
    })
  }
}
