package keepalive

import android.content.Context

/** Whether keep-alive is switched on (it is until switched off), kept in its own preferences. */
class KeepAliveStateStore(context: Context) {
  private val prefs = context.applicationContext.getSharedPreferences("keep_alive_prefs", Context.MODE_PRIVATE)

  fun isEnabled(): Boolean = prefs.getBoolean(KEY_ENABLED, true)

  fun setEnabled(enabled: Boolean) {
    prefs.edit().putBoolean(KEY_ENABLED, enabled).apply()
  }

  private companion object {
    const val KEY_ENABLED = "enabled"
  }
}
