package com.melrania.appkeepalive

import keepalive.ReminderIntents

/**
 * Like MainProcessKeepAliveService, an empty ReminderIntents subclass that differs only by name.
 */
class PushCoreKeepAliveService : ReminderIntents() {
}
