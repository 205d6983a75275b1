/*
 * Increments the owner's attempt counter and starts the given template scene with the new attempt
 * number.
 */
package com.melrania.fusionauth

internal class RestartSceneTask(
  private val owner: FusionAuthModule,
  private val templateId: String
) : Runnable {
  override fun run() {
    owner.sceneAttemptSequence += 1
    owner.startSceneOnMain(templateId, owner.sceneAttemptSequence)
  }
}
