/*
 * Receives the SDK's environment-check result and re-emits it on the main thread as onEnvAvailable
 * or onEnvUnavailable, with a code and message parsed by the owner.
 */
package com.melrania.fusionauth

import android.util.Log

import com.mobile.auth.gatewayauth.TokenResultListener

class EnvCheckTokenListener(
  private val owner: FusionAuthModule
) : TokenResultListener {
  override fun onTokenSuccess(data: String?) {
    // Callbacks that arrive while no check is in flight produce no event.
    if (!owner.envCheckInFlight) {
      return
    }
    owner.mainHandler.post {
      // The flag is cleared on the main handler before the event is sent, so a later EnvCheckTask
      // is accepted.
      owner.envCheckInFlight = false
      val (resultCode, resultMessage) = owner.parseResult(data)
      Log.i(
        "FusionAuthJS",
        "号码认证环境可用 code=${resultCode.ifBlank { "-" }}"
      )
      owner.sendEvent(
        "onEnvAvailable",
        owner.preparationPayload("success", resultCode, resultMessage)
      )
    }
  }

  override fun onTokenFailed(error: String?) {
    if (!owner.envCheckInFlight) {
      return
    }
    owner.mainHandler.post {
      owner.envCheckInFlight = false
      val (resultCode, resultMessage) = owner.parseResult(error)
      Log.w(
        "FusionAuthJS",
        "号码认证环境不可用 code=$resultCode msg=$resultMessage"
      )
      owner.sendEvent(
        "onEnvUnavailable",
        owner.preparationPayload("failed", resultCode, resultMessage)
      )
    }
  }
}
