/*
 * Runnable that calls destory on the owner's business, if business exists.
 */
package com.melrania.fusionauth

internal class DestroyBusinessTask(private val owner: FusionAuthModule) : Runnable {
  override fun run() {
    owner.business?.destory()
  }
}
