/*
 * Runnable that hands its four initialization arguments, unchanged, to the owner's
 * initializeOnMain.
 */
package com.melrania.fusionauth

internal class InitializeOnMainTask(
  private val owner: FusionAuthModule,
  private val schemeCode: String,
  private val authToken: String,
  private val useCaptchaModule: Boolean,
  private val enableSdkLog: Boolean
) : Runnable {
  override fun run() {
    owner.initializeOnMain(schemeCode, authToken, useCaptchaModule, enableSdkLog)
  }
}
