/*
 * Runs LegalPageModule through ModuleHost and reads what it started from Robolectric's shadow
 * application. The first test follows the intent into AgreementActivity to check that the trimmed
 * URL and the name reach the WebView and the title. The second test checks which URLs and names
 * are refused or left out.
 */
package app.legalpage

import android.content.Intent
import android.view.ViewGroup
import android.webkit.WebView
import app.ModuleHost
import com.melrania.legalpage.AgreementActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LegalPageModuleTest {
  /**
   * JUnit makes a new instance per test, so each test gets a fresh host.
   */
  private val host = ModuleHost(LegalPageModule())

  @Test
  fun openStartsAgreementActivityTitledByName() {
    assertEquals(true, host.call("open", "  https://example.com/terms ", "用户协议"))
    val intent = shadowOf(host.app).nextStartedActivity
    assertEquals(AgreementActivity::class.java.name, intent.component!!.className)
    assertEquals("https://example.com/terms", intent.getStringExtra("url"))
    // Starting an activity from the application context needs FLAG_ACTIVITY_NEW_TASK.
    assertTrue(intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)

    val activity = Robolectric.buildActivity(AgreementActivity::class.java, intent).setup().get()
    assertEquals("用户协议", activity.title)
    // The WebView is the only view set as content, so it is child 0 of android.R.id.content.
    val webView = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
    assertEquals("https://example.com/terms", shadowOf(webView).lastLoadedUrl)
  }

  @Test
  fun onlyHttpUrlsOpenAndBlankNamesAreLeftOut() {
    assertEquals(true, host.call("open", "http://example.com", "  "))
    // A name made only of spaces is left off the intent entirely.
    assertFalse(shadowOf(host.app).nextStartedActivity.hasExtra("name"))
    // Uppercase HTTPS is among the refused values, so the scheme check is case-sensitive.
    for (url in listOf("ftp://x", "HTTPS://example.com", "javascript:alert(1)", "")) {
      assertEquals(false, host.call("open", url, null))
    }
    // Null means none of the refused calls started anything.
    assertNull(shadowOf(host.app).nextStartedActivity)
  }
}
