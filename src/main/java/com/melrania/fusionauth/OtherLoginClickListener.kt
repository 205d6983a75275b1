/*
 * Logs every auth-page control click and sends code 700001 to the model's otherPhoneLogin; other
 * codes are only logged.
 */
package com.melrania.fusionauth

import android.content.Context
import android.util.Log

import com.alicom.fusion.auth.numberauth.FusionNumberAuthModel
import com.mobile.auth.gatewayauth.AuthUIControlClickListener

class OtherLoginClickListener(
  private val model: FusionNumberAuthModel
) : AuthUIControlClickListener {
  override fun onClick(code: String?, context: Context?, message: String?) {
    Log.i("FusionAuthJS", "授权页控件点击：code=$code msg=$message")
    // 「700001」= 「更多登录方式」控件被点击 → 走 SDK 短信验证码兜底。
    when (code) {
      "700001" -> {
        Log.i("FusionAuthJS", "「更多登录方式」被点击 → 切换登录方式（短信验证码兜底）")
        model.otherPhoneLogin()
      }
    }
  }
}
