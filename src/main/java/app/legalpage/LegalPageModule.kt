/*
 * Exposes a JavaScript-callable "open" function that launches AgreementActivity with a web URL and
 * an optional display name. It returns false without launching for non-http(s) URLs, and true once
 * the activity starts.
 */
package app.legalpage

import android.app.Activity
import android.content.Intent
import com.melrania.legalpage.AgreementActivity
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class LegalPageModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("LegalPage")

    Function("open") { url: String, name: String? ->
      val cleanUrl = url.trim()
      if (!cleanUrl.startsWith("http://") && !cleanUrl.startsWith("https://")) {
        return@Function false
      }

      // Falls back to the React context when no activity is current, and throws if neither exists.
      val context = appContext.currentActivity ?: appContext.reactContext
        ?: throw Exceptions.ReactContextLost()

      val intent = Intent(context, AgreementActivity::class.java).apply {
        putExtra("url", cleanUrl)
        // A null or blank name is left out of the extras entirely.
        if (!name.isNullOrBlank()) {
          putExtra("name", name)
        }
      }
      // A non-Activity context cannot start an activity unless the intent carries
      // FLAG_ACTIVITY_NEW_TASK.
      if (context !is Activity) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      }
      context.startActivity(intent)
      true
    }
  }
}
