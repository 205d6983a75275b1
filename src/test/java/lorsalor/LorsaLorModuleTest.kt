/*
 * Tests verifyAndInstall. It takes a file URI, an expected SHA-256 and an expected version. It
 * accepts only files under cache/updates, and other locations throw. It then returns a result
 * string for the first check that fails: hash, package name, version, signers, install permission
 * and installer. When every check passes, it opens the installer through a FileProvider content
 * URI. setUp installs the app as version 41 signed by a and b, and registers an archive of version
 * 42 signed by b and a.
 */
package lorsalor

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.provider.Settings
import androidx.core.content.FileProvider
import app.ModuleHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import java.io.File
import java.security.MessageDigest

@RunWith(RobolectricTestRunner::class)
class LorsaLorModuleTest {
  private val host = ModuleHost(LorsaLorModule())
  private val app = host.app
  private val packageManager = shadowOf(app.packageManager)
  private val apk = File(app.cacheDir, "updates/app.apk")
  /**
   * Lower-case hex digest of the bytes 1, 2, 3 written to the APK in setUp.
   */
  private val sha256 = MessageDigest.getInstance("SHA-256").digest(byteArrayOf(1, 2, 3)).joinToString("") { "%02x".format(it) }

  private fun signedBy(vararg signers: String) = Shadow.newInstanceOf(SigningInfo::class.java).also {
    shadowOf(it).setSignatures(signers.map { signer -> Signature(signer.toByteArray()) }.toTypedArray())
  }

  @Before
  fun setUp() {
    // FileProvider keeps its roots in a static, and each test has its own cache folder.
    FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as HashMap<*, *>).clear() }
    apk.parentFile!!.mkdirs()
    apk.writeBytes(byteArrayOf(1, 2, 3))
    packageManager.getInternalMutablePackageInfo(app.packageName).apply {
      longVersionCode = 41
      // The archive lists the same signers in the other order, so signers are compared as sets.
      signingInfo = signedBy("a", "b")
    }
    setArchive()
    packageManager.setCanRequestPackageInstalls(true)
  }

  /**
   * The defaults describe a valid update: same package, version 42 and the same signers.
   */
  private fun setArchive(pkg: String = app.packageName, version: Long = 42, signing: SigningInfo = signedBy("b", "a")) =
    packageManager.setPackageArchiveInfo(apk.absolutePath, PackageInfo().apply {
      packageName = pkg
      longVersionCode = version
      signingInfo = signing
    })

  private fun install(uri: String = "file://${apk.path}", hash: String = sha256, version: Double = 42.0) =
    host.call("verifyAndInstall", uri, hash, version)

  @Test
  fun verifiedApkGoesToTheInstaller() {
    // An upper-case hash is accepted, so the comparison ignores case.
    assertEquals("started", install(hash = sha256.uppercase()))
    val intent = shadowOf(app).nextStartedActivity
    // The provider exposes cache/updates under the "updates" path of the authority packageName +
    // ".lorsalor.provider".
    assertEquals("content://${app.packageName}.lorsalor.provider/updates/app.apk", intent.data.toString())
    assertEquals("application/vnd.android.package-archive", intent.type)
    assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
  }

  @Test
  fun eachFailedCheckHasItsResult() {
    // A wrong hash is reported before any archive check.
    assertEquals("sha256_mismatch", install(hash = "00"))
    // The archive version must equal the expected one: 42 against 43 fails.
    assertEquals("version_mismatch", install(version = 43.0))
    setArchive(version = 41)
    // Matching the expected version is not enough. 41 is not above the installed 41.
    assertEquals("version_mismatch", install(version = 41.0))
    setArchive(signing = signedBy("a"))
    // A single shared signer does not match the installed pair.
    assertEquals("signature_mismatch", install())
    setArchive(signing = signedBy())
    packageManager.getInternalMutablePackageInfo(app.packageName).signingInfo = signedBy()
    // Empty signer sets on both sides are not taken as a match.
    assertEquals("signature_mismatch", install())
    setArchive(pkg = "com.other")
    assertEquals("package_mismatch", install())

    setArchive()
    packageManager.getInternalMutablePackageInfo(app.packageName).signingInfo = signedBy("a", "b")
    packageManager.setCanRequestPackageInstalls(false)
    assertEquals("permission_required", install())
    packageManager.setCanRequestPackageInstalls(true)
    // From here, startActivity throws ActivityNotFoundException when nothing resolves the Intent,
    // and the result is installer_unavailable. This stays in effect for the next call.
    shadowOf(app).checkActivities(true)
    assertEquals("installer_unavailable", install())
    apk.delete()
    assertEquals("installer_unavailable", install())
  }

  @Test
  fun onlyFilesInsideCacheUpdatesAreAccepted() {
    val unparsed = File(app.cacheDir, "updates/other.apk").apply { writeBytes(byteArrayOf(1, 2, 3)) }
    // A file in the right folder with no archive info registered yields package_mismatch.
    assertEquals("package_mismatch", install("file://${unparsed.path}"))
    for (uri in listOf(
      "file://${app.cacheDir}/updates/../app.apk", "file://${app.cacheDir}/updates", "file://${app.cacheDir}/updates2/app.apk",
      "file://${app.filesDir}/app.apk", "content://${app.packageName}.lorsalor.provider/updates/app.apk",
    )) {
      val error = runCatching { install(uri) }.exceptionOrNull()
      assertTrue(uri, error?.message?.contains("只允许本地 cache 文件") == true || error?.message?.contains("更新文件不在允许目录") == true)
    }
  }

  @Test
  fun installPermissionCheckAndSettings() {
    assertEquals(true, host.call("canRequestPackageInstalls"))
    host.call("openInstallPermissionSettings")
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)

    // With no handler registered for the unknown-sources screen, that start now fails. The module
    // then opens the app details screen, which resolves to the settings activity added below.
    shadowOf(app).checkActivities(true)
    val settings = ComponentName("com.android.settings", "com.android.settings.Screen")
    packageManager.addActivityIfNotPresent(settings)
    packageManager.addIntentFilterForActivity(settings, IntentFilter(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
      addDataScheme("package")
      addCategory(Intent.CATEGORY_DEFAULT)
    })
    host.call("openInstallPermissionSettings")
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).nextStartedActivity.action)
  }
}
