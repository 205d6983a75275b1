// Stand-in for Expo's Promise: the host's handle on one async call.
package expo.modules.kotlin

class Promise {
  var settled = false
    private set
  var value: Any? = null
    private set
  var error: Throwable? = null
    private set

  fun resolve(value: Any?) {
    check(!settled) { "promise already settled" }
    settled = true
    this.value = if (value == Unit) null else value
  }

  fun reject(code: String, message: String?, cause: Throwable?) {
    check(!settled) { "promise already settled" }
    settled = true
    error = IllegalStateException("$code: $message", cause)
  }
}
