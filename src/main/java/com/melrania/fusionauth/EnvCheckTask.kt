/*
 * Runnable that starts one phone-number auth environment check and reports onEnvUnavailable when
 * configuration is not ready.
 */
package com.melrania.fusionauth

import android.util.Log

internal class EnvCheckTask(
  private val owner: FusionAuthModule,
  private val type: Int
) : Runnable {
  override fun run() {
    // A repeated request is dropped until EnvCheckTokenListener clears the flag on a result.
    if (owner.envCheckInFlight) {
      Log.i("FusionAuthJS", "号码认证环境检查正在进行，忽略重复请求")
      return
    }
    val phoneNumberAuthHelper = owner.getPhoneNumberAuthHelper()
    if (!owner.configurePhoneNumberAuth(phoneNumberAuthHelper)) {
      owner.sendEvent(
        "onEnvUnavailable",
        owner.preparationPayload(
          "failed",
          "",
          "号码认证方案信息尚未就绪"
        )
      )
      return
    }
    // This is set before checkEnvAvailable because the listener ignores any result that arrives
    // while the flag is false.
    owner.envCheckInFlight = true
    phoneNumberAuthHelper.setAuthListener(owner.envCheckTokenListener)
    Log.i("FusionAuthJS", "检查号码认证环境 type=$type")
    phoneNumberAuthHelper.checkEnvAvailable(type)
  }
}
