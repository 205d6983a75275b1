// Stand-in for the carrier phone-number sign-in SDK's helper and listener types (a sign-in
// service, not rebuilt). The carrier check it stands for is answered from the device's SIM state.
package com.mobile.auth.gatewayauth

import android.content.Context
import android.telephony.TelephonyManager
import org.json.JSONObject

interface TokenResultListener {
  fun onTokenSuccess(data: String?)
  fun onTokenFailed(error: String?)
}

interface PreLoginResultListener {
  fun onTokenSuccess(data: String?)
  fun onTokenFailed(errorCode: String?, error: String?)
}

interface AuthUIControlClickListener {
  fun onClick(code: String?, context: Context?, message: String?)
}

/** The SIM state as "ready", or the reason the carrier can't be reached. */
fun simStatus(context: Context): String {
  val telephony = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
  val state = telephony?.simState ?: TelephonyManager.SIM_STATE_UNKNOWN
  return if (state == TelephonyManager.SIM_STATE_READY) "ready" else "sim_state_$state"
}

class PhoneNumberAuthHelper private constructor(private val context: Context, listener: TokenResultListener?) {
  var authListener: TokenResultListener? = listener
    private set
  var schemeInfo: String? = null
    private set
  var uiConfig: Map<String, Any?> = emptyMap()
    private set
  var uiClickListener: AuthUIControlClickListener? = null
    private set

  fun setAuthListener(listener: TokenResultListener?) {
    authListener = listener
  }

  fun setAuthSDKInfo(info: String) {
    schemeInfo = info
  }

  fun setAuthUIConfig(config: Map<String, Any?>) {
    uiConfig = config
  }

  fun setUIClickListener(listener: AuthUIControlClickListener?) {
    uiClickListener = listener
  }

  fun checkEnvAvailable(type: Int) {
    val status = simStatus(context)
    val result = JSONObject().put("code", status).put("msg", "type=$type").toString()
    if (status == "ready") authListener?.onTokenSuccess(result) else authListener?.onTokenFailed(result)
  }

  fun accelerateLoginPage(timeoutMs: Int, listener: PreLoginResultListener) {
    val status = simStatus(context)
    if (status == "ready") {
      listener.onTokenSuccess(JSONObject().put("code", status).put("msg", "timeout=$timeoutMs").toString())
    } else {
      listener.onTokenFailed(status, "no usable SIM")
    }
  }

  companion object {
    @JvmStatic
    fun getInstance(context: Context, listener: TokenResultListener?) =
      PhoneNumberAuthHelper(context.applicationContext, listener)
  }
}
