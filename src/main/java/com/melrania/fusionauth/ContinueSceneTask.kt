/*
 * Runnable that passes a template id and success flag to the owner's business, and does nothing
 * when business is null.
 */
package com.melrania.fusionauth

internal class ContinueSceneTask(
  private val owner: FusionAuthModule,
  private val templateId: String,
  private val success: Boolean
) : Runnable {
  override fun run() {
    owner.business?.continueSceneWithTemplateId(templateId, success)
  }
}
