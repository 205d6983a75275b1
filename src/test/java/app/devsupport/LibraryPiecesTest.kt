/*
 * Checks that EmptyBitmapCache stores nothing and rejects null references, and drives
 * DevSupportManager's openDebugger$default bridge through a dynamic proxy. The proxy records each
 * startDebugger host, runs any default interface method through invokeDefault, and throws for
 * anything else. The assertions therefore show which methods the bridge and the defaults reach.
 */
package app.devsupport

import app.cache.EmptyBitmapCache
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import references.BitmapReference
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Proxy

class LibraryPiecesTest {
  @Test
  fun emptyBitmapCacheHoldsNothing() {
    val cache = EmptyBitmapCache()
    val reference = object : BitmapReference {}
    cache.release(1, reference, 10)
    cache.remove(1, reference, 10)
    cache.clear()
    // The elvis chain is null only when acquire, get and peek all return null.
    assertNull(cache.acquire(10, 10, 0) ?: cache.get(1) ?: cache.peek(1))
    assertFalse(cache.contains(1))
    assertThrows(NullPointerException::class.java) { cache.release(1, null, 10) }
    assertThrows(NullPointerException::class.java) { cache.remove(1, null, 10) }
  }

  @Test
  fun openDebuggerDefaultBridgeAndDefaults() {
    val hosts = mutableListOf<String?>()
    val manager = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(DevSupportManager::class.java)) { proxy, method, args ->
      when {
        // add returns a Boolean, so let swaps it for null as the result of the recorded call.
        method.name == "startDebugger" -> hosts.add(args[0] as String?).let { null }
        // args is null for methods without parameters, hence the empty-array fallback.
        method.isDefault -> InvocationHandler.invokeDefault(proxy, method, *(args ?: emptyArray()))
        else -> throw UnsupportedOperationException(method.name)
      }
    } as DevSupportManager

    // Mask 0 passes the host on; with bit 0 set the default is used instead, and it is recorded as
    // null.
    DevSupportManager.`openDebugger$default`(manager, "localhost:8081", 0, null)
    DevSupportManager.`openDebugger$default`(manager, "ignored", 1, null)
    assertEquals(listOf("localhost:8081", null), hosts)
    assertThrows(UnsupportedOperationException::class.java) {
      // A non-null last argument is expected to make the bridge throw
      // UnsupportedOperationException.
      DevSupportManager.`openDebugger$default`(manager, "host", 0, Any())
    }
    assertNull(manager.debugServerHost)
    assertEquals("Native" to "JS", ExecutionMode.NATIVE.toString() to ExecutionMode.JS.toString())
  }
}
