/*
 * Builds a Robolectric host for every module class listed under android.modules in
 * expo-module.config.json, keys each definition by its Name, and drives the modules through one
 * fixed script. Every step goes through call, which needs modules to be filled first. call prints
 * the arguments and either the result or the thrown message, then drains the main looper, so work
 * a module posted to its Handler has run before the next step. All modules print their events
 * through one shared sink. The cache and the debugger bridge are then called directly, with no
 * module in between.
 */
package app.example

import android.app.AlarmManager
import android.content.Intent
import android.os.Looper
import app.cache.EmptyBitmapCache
import app.devsupport.DevSupportManager
import app.devsupport.ExecutionMode
import com.facebook.react.bridge.ReactContext
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.lang.reflect.Proxy

/**
 * The start: does the Expo host's part on Robolectric's Android. It reads expo-module.config.json,
 * creates each listed module with an AppContext on the application, runs its OnCreate, calls its
 * functions by name with JS-like values (numbers as Double, objects as Map) and prints each result,
 * rejection and event; then plays Android's and React Native's part: a reboot, and the library pieces.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {
  /**
   * Set once at the start of run; a call before that throws UninitializedPropertyAccessException.
   */
  private lateinit var modules: Map<String, ModuleDefinitionData>

  private fun call(module: String, function: String, vararg args: Any?) {
    // An unknown module name makes getValue throw NoSuchElementException, which runCatching turns
    // into a rejected line, just like a failing function.
    val outcome = runCatching { modules.getValue(module).call(function, *args) }
    // Success prints the value's string form, so a null result shows as null.
    println("$module.$function${args.toList()} -> " + outcome.fold({ "$it" }, { "rejected: ${it.message}" }))
    // Posted work (the sign-in module's tasks) runs as the main looper would run it.
    shadowOf(Looper.getMainLooper()).idle()
  }

  @Test
  fun run() {
    val app = RuntimeEnvironment.getApplication()
    // The path is relative to the working directory; a missing android or modules key throws
    // JSONException and ends the run.
    val classes = JSONObject(File("expo-module.config.json").readText()).getJSONObject("android").getJSONArray("modules")
    // With associate, two classes whose definitions share a Name keep only the later one.
    modules = (0 until classes.length()).map { classes.getString(it) }.associate { className ->
      val module = Class.forName(className).getDeclaredConstructor().newInstance() as Module
      module.appContext = AppContext(ReactContext(app)) { name, body -> println("  event $name $body") }
      val definition = module.definition()
      // onCreate is optional, so a module without one starts without it.
      definition.onCreate?.invoke()
      definition.name to definition
    }
    // Converted to Double because numbers arrive from JS as Double; adding 60,000 ms puts the
    // reminder one minute ahead.
    val inOneMinute = (System.currentTimeMillis() + 60_000).toDouble()

    call("LegalPage", "open", " https://example.com/terms ", "用户协议")
    // A non-http scheme with a null name, which LegalPageModuleTest expects to answer false.
    call("LegalPage", "open", "ftp://x", null)

    call(
      "StrongReminder", "registerReminder",
      mapOf(
        "reminderId" to "r1", "taskId" to "t1", "title" to "", "body" to "该吃药了",
        "scheduledAtMs" to inOneMinute, "repeatIntervalMinutes" to 30.0, "keepRinging" to true,
      ),
    )
    // Only reminderId is given, so every other field is missing from the map.
    call("StrongReminder", "registerReminder", mapOf("reminderId" to "r2"))
    call("StrongReminder", "getReminderStates")
    call("StrongReminder", "getPermissions")

    // A reboot as Android does it: alarms are gone, then BOOT_COMPLETED reaches the application.
    val alarmManager = app.getSystemService(AlarmManager::class.java)!!
    // Cancelling through each alarm's PendingIntent leaves the schedule empty, so the alarms
    // listed afterwards are the ones re-armed by the boot broadcast.
    shadowOf(alarmManager).scheduledAlarms.forEach { alarmManager.cancel(it.operation!!) }
    // setPackage keeps the broadcast within this app's receivers.
    app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
    shadowOf(Looper.getMainLooper()).idle()
    // generateSequence stops at the first null, so this drains every service started so far.
    println("boot started " + generateSequence { shadowOf(app).nextStartedService }.map { it.component!!.shortClassName }.toList())
    shadowOf(alarmManager).scheduledAlarms.forEach { println("boot re-armed ${shadowOf(it.operation).savedIntent.getStringExtra("reminderId")} at ${it.triggerAtMs}") }
    call("StrongReminder", "openPermissionSettings", "autoStart")
    call("StrongReminder", "cancelReminder", "r1")
    call("StrongReminder", "cancelAllReminders")
    call("StrongReminder", "clearNotifiedReporter")

    call("LorsaLor", "canRequestPackageInstalls")
    call("LorsaLor", "openInstallPermissionSettings")
    // A file that does not exist under cacheDir with the hash "00"; the next call uses a path
    // whose .. segment leads out of cacheDir.
    call("LorsaLor", "verifyAndInstall", "file://${app.cacheDir}/updates/missing.apk", "00", 2.0)
    call("LorsaLor", "verifyAndInstall", "file://${app.cacheDir}/../secret.apk", "00", 2.0)

    // Called here before initialize and again after it, so both states print.
    call("FusionAuth", "checkEnvAvailable", 1.0)
    call("FusionAuth", "initialize", "scheme-demo", "", false, true)
    call("FusionAuth", "setAuthPageStyle", mapOf("primaryColor" to "#FF8800", "authHorizontalPadding" to 24.0))
    // Color.parseColor cannot read this value, so the call prints rejected and no new style is
    // posted.
    call("FusionAuth", "setAuthPageStyle", mapOf("primaryColor" to "orange-ish"))
    call("FusionAuth", "checkEnvAvailable", 1.0)
    call("FusionAuth", "prelogin", 3000.0)
    call("FusionAuth", "startScene")
    call("FusionAuth", "updateToken", "fresh-token")
    call("FusionAuth", "continueScene", "100001", true)
    call("FusionAuth", "restartScene", "100002")
    call("FusionAuth", "log", "hello from the example")
    call("FusionAuth", "logAsync", "hello again")
    call("FusionAuth", "destroy")

    // The library pieces as React Native calls them.
    val cache = EmptyBitmapCache()
    println("EmptyBitmapCache acquire=${cache.acquire(10, 10, 0)} get=${cache.get(1)} peek=${cache.peek(1)} contains=${cache.contains(1)}")
    println("EmptyBitmapCache.release(null) -> " + runCatching { cache.release(1, null, 10) }.fold({ "ok" }, { "rejected: ${it.message}" }))
    val manager = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(DevSupportManager::class.java)) { _, method, args -> println("  ${method.name} received ${args[0]}") } as DevSupportManager
    // With mask 0 the host passed in is used; with bit 0 set the bridge uses the default host
    // instead. The two lines show what reaches the proxy in each case.
    for (mask in 0..1) println("DevSupportManager.openDebugger\$default(\"localhost:8081\", mask $mask)").also { DevSupportManager.`openDebugger$default`(manager, "localhost:8081", mask, null) }
    // Prints each constant through its toString.
    println("ExecutionMode labels ${ExecutionMode.values().toList()}")
  }
}
