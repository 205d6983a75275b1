/*
 * Starts the main-process and push-core keep-alive services from one call, in that order.
 */
package keepalive

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import com.melrania.appkeepalive.MainProcessKeepAliveService
import com.melrania.appkeepalive.PushCoreKeepAliveService

object KeepAliveLauncher {
  /** Starts both keep-alive services in the foreground; false if a start throws. */
  fun tryStart(context: Context): Boolean = try {
    ContextCompat.startForegroundService(context, Intent(context, MainProcessKeepAliveService::class.java))
    // If the first start throws, this one is never tried. If this one throws, the first service
    // stays started while the result is false.
    ContextCompat.startForegroundService(context, Intent(context, PushCoreKeepAliveService::class.java))
    true
  } catch (e: Exception) {
    false
  }
}
