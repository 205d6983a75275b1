/*
 * Exercises FusionAuthModule against the SDK stubs, whose results depend only on the
 * TelephonyManager SIM state. Robolectric reports a ready SIM unless simAbsent() changes it. The
 * module delivers results as events recorded in host.events as (name, body) pairs. The call helper
 * idles the main looper after every call so that posted events are recorded before the test
 * asserts. Checks need initialize first, and each check kind runs only while its in-flight flag
 * allows it.
 */
package com.melrania.fusionauth

import android.graphics.Color
import android.os.Looper
import android.telephony.TelephonyManager
import app.ModuleHost
import com.alicom.fusion.auth.numberauth.FusionNumberAuthModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FusionAuthModuleTest {
  private val host = ModuleHost(FusionAuthModule())
  private val module = host.module
  /**
   * The failure body that checks report when initialize has not run.
   */
  private val notReady = mapOf("status" to "failed", "code" to "", "message" to "号码认证方案信息尚未就绪")

  private fun call(function: String, vararg args: Any?): Any? =
    host.call(function, *args).also { shadowOf(Looper.getMainLooper()).idle() }

  private fun simAbsent() = shadowOf(host.app.getSystemService(TelephonyManager::class.java))
    .setSimState(TelephonyManager.SIM_STATE_ABSENT)

  @Test
  fun initializeUpdateTokenAndDestroyDriveTheBusiness() {
    call("updateToken", "t0")
    call("destroy")
    call("continueScene", "100001", true)
    // None of these calls creates a business before initialize.
    assertNull(module.business)

    call("initialize", "scheme", "t1", true, false)
    val business = module.business!!
    // The initialize arguments are the scheme code, token, captcha flag and SDK log flag, in that
    // order.
    assertEquals(listOf("scheme", "t1", true, false), listOf(business.schemeCode, business.token.value, business.useCaptchaModule, business.enableSdkLog))
    call("updateToken", "t2")
    assertEquals("t2", business.token.value)
    call("destroy")
    assertTrue(business.destroyed)
  }

  @Test
  fun scenesReportResultsWithTheirAttemptId() {
    call("initialize", "scheme", "", false, false)
    // startScene returns a new attempt id. An empty token makes the scene ask for one with the
    // default template 100001.
    assertEquals(1, call("startScene"))
    assertEquals("onTokenUpdate" to mapOf("attemptId" to 1, "templateId" to "100001"), host.events.single())
    // A non-blank token lets the pending scene verify, and the success carries the same attempt
    // id.
    call("updateToken", "t1")
    assertEquals("onVerifySuccess", host.events.last().first)
    assertEquals(1, host.events.last().second!!["attemptId"])
    call("continueScene", "100001", false)
    assertEquals("100001" to false, module.business!!.lastContinued)

    simAbsent()
    call("restartScene", "100002")
    val (name, body) = host.events.last()
    // With the token already set, the restart verifies at once and fails on the absent SIM.
    // Attempt ids count up, so this is attempt 2.
    assertEquals("onVerifyFailed" to listOf(2, "100002"), name to listOf(body!!["attemptId"], body["templateId"]))
  }

  @Test
  fun envCheckAndPreloginSendTheirEvents() {
    call("checkEnvAvailable", 2.0)
    call("prelogin", 3000.0)
    assertEquals(listOf("onEnvUnavailable" to notReady, "onPreloginFailed" to notReady), host.events)

    call("initialize", "scheme", "t", false, false)
    call("checkEnvAvailable", 2.0)
    call("prelogin", 3000.0)
    assertEquals(
      listOf("onEnvAvailable" to "success", "onPreloginSuccess" to "success"),
      host.events.drop(2).map { it.first to it.second!!["status"] },
    )
    simAbsent()
    call("checkEnvAvailable", 2.0)
    call("prelogin", 3000.0)
    assertEquals(listOf("onEnvUnavailable", "onPreloginFailed"), host.events.drop(4).map { it.first })
    // SIM_STATE_ABSENT is 1, so the stub's code "sim_state_1" is passed through unchanged.
    assertEquals("failed" to "sim_state_1", host.events.last().second!!.let { it["status"] to it["code"] })
    assertFalse(module.envCheckInFlight || module.preloginInFlight)
  }

  @Test
  fun onlyOneCheckIsInFlight() {
    call("initialize", "scheme", "t", false, false)
    // Setting the flags by hand makes the module treat a check as running, so new requests send no
    // event.
    module.envCheckInFlight = true
    module.preloginInFlight = true
    call("checkEnvAvailable", 2.0)
    call("prelogin", 3000.0)
    assertEquals(emptyList<Any>(), host.events)

    module.envCheckInFlight = false
    // With no check in flight, late listener callbacks are dropped instead of producing events.
    module.envCheckTokenListener.onTokenSuccess("""{"code":"late"}""")
    module.envCheckTokenListener.onTokenFailed("""{"code":"late"}""")
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(emptyList<Any>(), host.events)
  }

  @Test
  fun parseResultReadsCodeAndMessage() {
    assertEquals("600" to "ok", module.parseResult("""{"code":"600","msg":"ok"}"""))
    assertEquals("" to "", module.parseResult(null))
    assertEquals("" to " ", module.parseResult(" "))
    // Input that is null or not JSON gives an empty code. A non-null raw string is kept as the
    // message, spaces included.
    assertEquals("" to "not json", module.parseResult("not json"))
  }

  @Test
  fun authPageStyleReachesTheAuthPage() {
    call("initialize", "scheme", "t", false, false)
    call("setAuthPageStyle", mapOf("primaryColor" to "#112233", "authHorizontalPadding" to 20.0, "agreementOneName" to "协议"))
    // The style is applied to the helper when the check builds it.
    call("checkEnvAvailable", 2.0)
    val helper = module.getPhoneNumberAuthHelper()
    assertEquals("scheme", helper.schemeInfo)
    assertEquals(Color.rgb(0x11, 0x22, 0x33), helper.uiConfig["primaryColor"])
    // The background colour was not given, so it takes its default.
    assertEquals(Color.rgb(0xF5, 0xF1, 0xEA), helper.uiConfig["pageBackgroundColor"])
    // The padding 20.0 reaches the config as the Int 20, and keys that were not given come through
    // as null.
    assertEquals(listOf(20, "协议", null), listOf("authHorizontalPadding", "agreementOneName", "agreementTwoUrl").map { helper.uiConfig[it] })
    assertTrue(helper.uiClickListener is OtherLoginClickListener)

    // The malformed hex colour makes the call fail instead of being ignored.
    val rejected = runCatching { call("setAuthPageStyle", mapOf("textColor" to "#12345G")) }
    assertTrue(rejected.isFailure)
  }

  @Test
  fun logAndOtherLoginClick() {
    assertEquals(true, call("log", "hello"))
    assertEquals(true, call("logAsync", "hello"))

    val model = FusionNumberAuthModel()
    OtherLoginClickListener(model).onClick("700002", host.app, "")
    assertFalse(model.smsLogin)
    // Only code 700001 switches the page to SMS login, and 700002 leaves it unchanged.
    OtherLoginClickListener(model).onClick("700001", host.app, "")
    assertTrue(model.smsLogin)
  }
}
