// Stand-in for Expo's AppContext: what the modules read (current activity, react context) and the
// way their events reach the host.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context

class AppContext(
  val reactContext: Context?,
  var currentActivity: Activity? = null,
  private val eventSink: (String, Map<String, Any?>?) -> Unit = { _, _ -> },
) {
  fun sendEvent(name: String, body: Map<String, Any?>?) = eventSink(name, body)
}
