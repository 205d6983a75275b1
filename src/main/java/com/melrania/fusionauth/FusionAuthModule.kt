/*
 * Bridges JS calls to the fusion auth SDK. Most function bodies cast their arguments and post a
 * task to mainHandler, so SDK work runs on the main looper in call order while the JS call returns
 * at once. The task classes and both listeners are handed this module and work through its public
 * fields. initialize has to run first: until then business is null, each business?. call here does
 * nothing, and configurePhoneNumberAuth refuses the helper.
 */
package com.melrania.fusionauth

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper

import com.alicom.fusion.auth.FusionBusiness
import com.alicom.fusion.auth.FusionSceneCallback
import com.alicom.fusion.auth.FusionToken
import com.alicom.fusion.auth.numberauth.FusionNumberAuthModel
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper

import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import org.json.JSONObject

import kotlin.jvm.functions.Function0
import kotlin.reflect.KType

/**
 * 号码认证（融合认证）桥接模块：每个 JS 调用都把任务投递到主线程执行，结果以事件回传 JS。
 */
class FusionAuthModule : Module() {
  /**
   * Null until the first initialize task runs; each later initialize calls destory on the old
   * instance and replaces it.
   */
  var business: FusionBusiness? = null
  var envCheckInFlight = false
  var preloginInFlight = false
  /**
   * Starts at 0, so the first startScene returns 1. Each scene callback reports the id its attempt
   * started with, so events from an older attempt carry an older id.
   */
  var sceneAttemptSequence = 0
  /**
   * Every task goes through this one Handler, so tasks run one at a time in the order the JS calls
   * were made.
   */
  val mainHandler = Handler(Looper.getMainLooper())
  /**
   * Built once per module; getPhoneNumberAuthHelper passes this same listener to the SDK.
   */
  val envCheckTokenListener = EnvCheckTokenListener(this)
  val preloginResultListener = PreloginResultCallback(this)

  private var schemeCode: String? = null
  private var authPageStyle: AuthPageStyle? = null
  private var phoneNumberAuthHelper: PhoneNumberAuthHelper? = null
  private val numberAuthModel = FusionNumberAuthModel()

  /**
   * Throws ReactContextLost when the React context is gone, so code that builds an SDK object
   * fails that way rather than with a null Context.
   */
  private val context: Context
    get() = appContext.reactContext ?: throw Exceptions.ReactContextLost()

  /**
   * Fetches the helper on first use and caches it; later calls reuse it without asking the SDK
   * again.
   */
  fun getPhoneNumberAuthHelper(): PhoneNumberAuthHelper =
    phoneNumberAuthHelper ?: PhoneNumberAuthHelper.getInstance(context, envCheckTokenListener)
      .also { phoneNumberAuthHelper = it }

  /** False until initialize gave the scheme; then applies the scheme, the page style and the click listener. */
  fun configurePhoneNumberAuth(helper: PhoneNumberAuthHelper): Boolean {
    // Without a scheme it returns false before touching the helper, so no style or listener is set
    // either.
    val scheme = schemeCode ?: return false
    helper.setAuthSDKInfo(scheme)
    // Applied only after setAuthPageStyle has stored a style; its colours are already ints from
    // Color.parseColor.
    authPageStyle?.let { style ->
      helper.setAuthUIConfig(
        mapOf(
          "pageBackgroundColor" to style.pageBackgroundColor,
          "primaryColor" to style.primaryColor,
          "textColor" to style.textColor,
          "subTextColor" to style.subTextColor,
          "surfaceColor" to style.surfaceColor,
          "borderColor" to style.borderColor,
          "authHorizontalPadding" to style.authHorizontalPadding,
          "loginButtonText" to style.loginButtonText,
          "switchLoginText" to style.switchLoginText,
          "agreementOneName" to style.agreementOneName,
          "agreementOneUrl" to style.agreementOneUrl,
          "agreementTwoName" to style.agreementTwoName,
          "agreementTwoUrl" to style.agreementTwoUrl,
        ),
      )
    }
    // Creates a new listener on each call; every such listener shares the one numberAuthModel.
    helper.setUIClickListener(OtherLoginClickListener(numberAuthModel))
    return true
  }

  /** The SDK's JSON result as (code, msg); blank or unparseable text gives ("", text). */
  fun parseResult(json: String?): Pair<String, String> {
    val text = json.orEmpty()
    return try {
      // For example, {"code":"1","msg":"ok"} gives ("1", "ok") and a missing key gives "". Text
      // such as "[]" or "" fails to parse and gives ("", text); null input is treated as "".
      val result = JSONObject(text)
      result.optString("code") to result.optString("msg")
    } catch (e: Exception) {
      "" to text
    }
  }

  fun preparationPayload(status: String, code: String, message: String): Map<String, Any?> =
    mapOf("status" to status, "code" to code, "message" to message)

  fun initializeOnMain(schemeCode: String, authToken: String, useCaptchaModule: Boolean, enableSdkLog: Boolean) {
    this.schemeCode = schemeCode
    // On the first initialize business is null, so nothing is destroyed.
    business?.destory()
    business = FusionBusiness(context, schemeCode, buildToken(authToken), useCaptchaModule, enableSdkLog)
  }

  fun startSceneOnMain(templateId: String, attemptId: Int) {
    // Does nothing while business is null. attemptId is captured by the callback object, so all
    // three events of one attempt share it.
    business?.startSceneWithTemplateId(templateId, object : FusionSceneCallback {
      override fun onTokenUpdate(templateId: String) =
        sendEvent("onTokenUpdate", mapOf("attemptId" to attemptId, "templateId" to templateId))

      override fun onVerifySuccess(templateId: String, verifyToken: String) =
        sendEvent("onVerifySuccess", mapOf("attemptId" to attemptId, "templateId" to templateId, "token" to verifyToken))

      override fun onVerifyFailed(templateId: String, code: String, message: String) = sendEvent(
        "onVerifyFailed",
        mapOf("attemptId" to attemptId, "templateId" to templateId, "code" to code, "message" to message),
      )
    })
  }

  fun buildToken(authToken: String) = FusionToken(authToken)

  private fun post(task: Runnable) {
    mainHandler.post(task)
  }

  /**
   * Gathers the argument type suppliers into the array handed to Function and AsyncFunction.
   */
  private fun types(vararg suppliers: Function0<KType>) = arrayOf(*suppliers)

  override fun definition() = ModuleDefinition {
    Name("FusionAuth")

    Events(
      "onEnvAvailable", "onEnvUnavailable", "onPreloginSuccess", "onPreloginFailed",
      "onTokenUpdate", "onVerifySuccess", "onVerifyFailed",
    )

    // args follow the order of the suppliers, so these casts must stay in step with them.
    Function("initialize", types(StringClassSupplier1, StringClassSupplier2, BooleanClassSupplier3, BooleanClassSupplier5)) { args ->
      post(InitializeOnMainTask(this@FusionAuthModule, args[0] as String, args[1] as String, args[2] as Boolean, args[3] as Boolean))
    }

    Function("updateToken", types(StringClassSupplier6)) { args ->
      post(UpdateTokenTask(this@FusionAuthModule, args[0] as String))
    }

    // The counter is bumped and returned synchronously, so JS has the attempt id before the posted
    // task runs with that same id.
    Function("startScene") {
      sceneAttemptSequence += 1
      post(StartSceneTask(this@FusionAuthModule, sceneAttemptSequence))
      sceneAttemptSequence
    }

    Function("restartScene", types(StringClassSupplier9)) { args ->
      post(RestartSceneTask(this@FusionAuthModule, args[0] as String))
    }

    Function("continueScene", types(StringClassSupplier20, BooleanClassSupplier21)) { args ->
      post(ContinueSceneTask(this@FusionAuthModule, args[0] as String, args[1] as Boolean))
    }

    Function("checkEnvAvailable", types(IntClassSupplier15)) { args ->
      post(EnvCheckTask(this@FusionAuthModule, args[0] as Int))
    }

    Function("prelogin", types(IntClassSupplier18)) { args ->
      post(PreloginTask(this@FusionAuthModule, args[0] as Int))
    }

    // Colours are parsed here, so a bad #RRGGBB string rejects the call.
    Function("setAuthPageStyle", types(AuthPageStyleClassSupplier12)) { args ->
      val record = args[0] as AuthPageStyleRecord
      // All six colours are parsed before anything is posted, so one bad value leaves the previous
      // style in place.
      val style = AuthPageStyle(
        Color.parseColor(record.pageBackgroundColor),
        Color.parseColor(record.primaryColor),
        Color.parseColor(record.textColor),
        Color.parseColor(record.subTextColor),
        Color.parseColor(record.surfaceColor),
        Color.parseColor(record.borderColor),
        record.authHorizontalPadding,
        record.loginButtonText,
        record.switchLoginText,
        record.agreementOneName,
        record.agreementOneUrl,
        record.agreementTwoName,
        record.agreementTwoUrl,
      )
      // The style is stored on the main looper, after any task posted before it.
      post { authPageStyle = style }
    }

    Function("destroy") {
      // Runs after every task posted before it.
      post(DestroyBusinessTask(this@FusionAuthModule))
    }

    // log is synchronous and logAsync is promise-based; each takes one String and hands it to its
    // own function object.
    Function("log", types(StringClassSupplier24), LogFirstArgFunction())

    AsyncFunction("logAsync", types(StringClassSupplier27), LogPromiseFunction())
  }
}
