/*
 * Runs on each boot broadcast: reads the saved keep-alive flag from KeepAliveStateStore and, if it
 * is set, asks KeepAliveLauncher to start the service again.
 */
package com.melrania.appkeepalive

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationManagerCompat

import keepalive.KeepAliveLauncher
import keepalive.KeepAliveStateStore

class KeepAliveBootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Any other action delivered to this receiver is ignored.
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) {
            return
        }

        val keepAliveStateStore = KeepAliveStateStore(context)
        if (!keepAliveStateStore.isEnabled()) {
            return
        }

        // Keep-alive is switched off when notifications are blocked or the service cannot be restarted.
        val notificationsEnabled = NotificationManagerCompat.from(context).areNotificationsEnabled()
        if (!notificationsEnabled) {
            keepAliveStateStore.setEnabled(false)
            return
        }

        // A false result clears the flag, so later boots skip the start attempt until something
        // enables it again.
        if (!KeepAliveLauncher.tryStart(context)) {
            keepAliveStateStore.setEnabled(false)
        }
    }
}
