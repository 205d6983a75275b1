/*
 * Starts scene template 100001 on the owner, tagged with the given attempt id.
 */
package com.melrania.fusionauth

internal class StartSceneTask(
  private val owner: FusionAuthModule,
  private val attemptId: Int
) : Runnable {
  override fun run() {
    owner.startSceneOnMain("100001", attemptId)
  }
}
