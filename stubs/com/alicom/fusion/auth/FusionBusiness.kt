// Stand-in for the sign-in SDK's scene business, its token and its callback (a sign-in service,
// not rebuilt). A scene asks for a token while it has none, then verifies against the SIM state.
package com.alicom.fusion.auth

import android.content.Context
import com.mobile.auth.gatewayauth.simStatus
import java.util.UUID

class FusionToken(val value: String)

interface FusionSceneCallback {
  fun onTokenUpdate(templateId: String)
  fun onVerifySuccess(templateId: String, verifyToken: String)
  fun onVerifyFailed(templateId: String, code: String, message: String)
}

class FusionBusiness(
  private val context: Context,
  val schemeCode: String,
  var token: FusionToken,
  val useCaptchaModule: Boolean,
  val enableSdkLog: Boolean,
) {
  private var scene: Pair<String, FusionSceneCallback>? = null
  var destroyed = false
    private set
  var lastContinued: Pair<String, Boolean>? = null
    private set

  fun startSceneWithTemplateId(templateId: String, callback: FusionSceneCallback) {
    if (destroyed) return
    scene = templateId to callback
    if (token.value.isBlank()) callback.onTokenUpdate(templateId) else verify()
  }

  fun continueSceneWithTemplateId(templateId: String, success: Boolean) {
    if (destroyed) return
    lastContinued = templateId to success
    scene = null
  }

  fun updateToken(token: FusionToken) {
    this.token = token
    if (scene != null && token.value.isNotBlank()) verify()
  }

  fun destory() {
    destroyed = true
    scene = null
  }

  private fun verify() {
    val (templateId, callback) = scene ?: return
    val status = simStatus(context)
    if (status == "ready") {
      callback.onVerifySuccess(templateId, UUID.randomUUID().toString())
    } else {
      callback.onVerifyFailed(templateId, status, "no usable SIM")
    }
  }
}
