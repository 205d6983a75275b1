/*
 * Runnable that passes a token built from authToken to business.updateToken; because of the safe
 * call, buildToken runs only when business is non-null.
 */
package com.melrania.fusionauth

internal class UpdateTokenTask(
  private val owner: FusionAuthModule,
  private val authToken: String
) : Runnable {
  override fun run() {
    owner.business?.updateToken(owner.buildToken(authToken))
  }
}
