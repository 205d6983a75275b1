/*
 * Relays the SDK pre-login result on the main handler: both outcomes clear preloginInFlight and
 * emit onPreloginSuccess or onPreloginFailed.
 */
package com.melrania.fusionauth

import android.util.Log

import com.mobile.auth.gatewayauth.PreLoginResultListener

class PreloginResultCallback(
  private val owner: FusionAuthModule
) : PreLoginResultListener {
  override fun onTokenSuccess(data: String?) {
    owner.mainHandler.post {
      // Clearing the flag lets PreloginTask accept a new request; no in-flight check guards this,
      // so every callback emits an event.
      owner.preloginInFlight = false
      val (resultCode, resultMessage) = owner.parseResult(data)
      Log.i(
        "FusionAuthJS",
        "号码认证预取号成功 code=${resultCode.ifBlank { "-" }}"
      )
      owner.sendEvent(
        "onPreloginSuccess",
        owner.preparationPayload("success", resultCode, resultMessage)
      )
    }
  }

  /**
   * Failure uses the SDK's separate code and message directly, with nulls turned into empty
   * strings, instead of parsing a result string.
   */
  override fun onTokenFailed(errorCode: String?, error: String?) {
    owner.mainHandler.post {
      owner.preloginInFlight = false
      Log.w(
        "FusionAuthJS",
        "号码认证预取号失败 code=${errorCode.orEmpty()} msg=${error.orEmpty()}"
      )
      owner.sendEvent(
        "onPreloginFailed",
        owner.preparationPayload("failed", errorCode.orEmpty(), error.orEmpty())
      )
    }
  }
}
