package com.melrania.appkeepalive

import keepalive.ReminderIntents

/**
 * Adds nothing to ReminderIntents; all behaviour comes from the parent class.
 */
class MainProcessKeepAliveService : ReminderIntents() {
}
