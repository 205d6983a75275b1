/*
 * Runnable that starts one pre-login request through accelerateLoginPage, using the given timeout
 * and the owner's preloginResultListener.
 */
package com.melrania.fusionauth

import android.util.Log

internal class PreloginTask(
  private val owner: FusionAuthModule,
  private val timeoutMs: Int
) : Runnable {
  override fun run() {
    // Repeat requests are dropped while one is pending, and PreloginResultCallback clears the
    // flag.
    if (owner.preloginInFlight) {
      Log.i("FusionAuthJS", "号码认证预取号正在进行，忽略重复请求")
      return
    }
    val phoneNumberAuthHelper = owner.getPhoneNumberAuthHelper()
    if (!owner.configurePhoneNumberAuth(phoneNumberAuthHelper)) {
      owner.sendEvent(
        "onPreloginFailed",
        owner.preparationPayload(
          "failed",
          "",
          "号码认证方案信息尚未就绪"
        )
      )
      // The flag stays false on this path, so a later request can retry.
      return
    }
    owner.preloginInFlight = true
    Log.i("FusionAuthJS", "开始号码认证预取号 timeout=${timeoutMs}ms")
    phoneNumberAuthHelper.accelerateLoginPage(timeoutMs, owner.preloginResultListener)
  }
}
