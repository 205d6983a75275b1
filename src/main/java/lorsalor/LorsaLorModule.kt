/*
 * Checks that an APK sitting in the app's cache "updates" directory is a proper update of this
 * same app, then hands it to the system package installer. Each check in verifyAndInstall runs in
 * a fixed order: the path is confined, then the file hash is checked, then the package name, then
 * the version code, then the signer certificates, and finally the install permission. Each failure
 * returns its own status string instead of throwing. The helper methods are private and are
 * reached only through verifyAndInstall. The two settings functions let the JS side check for and
 * request the install-unknown-apps permission.
 */
package lorsalor

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import expo.modules.kotlin.exception.Exceptions

import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.net.Uri
import android.os.Build
import android.provider.Settings

import androidx.core.content.FileProvider

import java.io.File
import java.security.MessageDigest

/**
 * APK 自更新原生桥接模块。
 *
 * 这个模块只负责 3 件事：
 *
 * 1. 校验待安装文件是不是我们自己的 cache 更新文件，避免 JS 层传任意路径。
 * 2. 校验安装包的包名、版本号、SHA-256 和签名是否和当前 App 匹配。
 * 3. 通过 FileProvider 把 APK 交给系统安装器，不在 App 内执行 shell 安装。
 *
 * 它不读取下载地址，也不判断“是否需要更新”。
 * 原生层只做“文件是不是可以安全交给系统安装器”的最后一道身份校验。
 */
class LorsaLorModule : Module() {
  /**
   * Turns a file URI into a canonical File and throws IllegalArgumentException unless it lies
   * strictly inside cacheDir/updates.
   */
  private fun toValidatedCacheFile(fileUri: String): File {
    // 拿不到 Context 时明确失败，不继续触碰更新文件。
    val context = appContext.currentActivity ?: appContext.reactContext ?: throw Exceptions.ReactContextLost()
    val uri = Uri.parse(fileUri)
    require(uri.scheme == "file") { "只允许本地 cache 文件" }

    val file = File(requireNotNull(uri.path)).canonicalFile
    val updateDir = File(context.cacheDir, "updates").canonicalFile
    // Canonicalizing first resolves ".." and symlinks, and the trailing separator rejects
    // siblings. For example, cache/updates/../x.apk becomes cache/x.apk and fails. Likewise
    // cache/updatesX/a.apk and the updates directory itself both fail.
    require(file.path.startsWith(updateDir.path + File.separator)) { "更新文件不在允许目录" }
    return file
  }

  /**
   * Compares the two packages as sets of SHA-256 hex digests of their signer certificates, so the
   * order of signers does not matter.
   */
  private fun compareSignatures(archive: PackageInfo, current: PackageInfo): Boolean {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      val archiveSigners = archive.signingInfo?.apkContentsSigners
        ?.map { signatureToSha256Hex(it) }
        ?.toSet()
        .orEmpty()
      val currentSigners = current.signingInfo?.apkContentsSigners
        ?.map { signatureToSha256Hex(it) }
        ?.toSet()
        .orEmpty()
      // An archive with no readable signers never matches, even if the installed app also reports
      // none.
      return archiveSigners.isNotEmpty() && archiveSigners == currentSigners
    }
    @Suppress("DEPRECATION")
    val archiveSigners = archive.signatures
      ?.map { signatureToSha256Hex(it) }
      ?.toSet()
      .orEmpty()
    @Suppress("DEPRECATION")
    val currentSigners = current.signatures
      ?.map { signatureToSha256Hex(it) }
      ?.toSet()
      .orEmpty()
    return archiveSigners.isNotEmpty() && archiveSigners == currentSigners
  }

  /**
   * Streams the file in 64 KiB chunks so large APKs are never loaded into memory whole.
   */
  private fun sha256Hex(file: File): String {
    val digest = MessageDigest.getInstance("SHA-256")
    file.inputStream().use { input ->
      val buffer = ByteArray(64 * 1024)
      while (true) {
        val read = input.read(buffer)
        // read returns -1 at end of stream, which ends the loop.
        if (read <= 0) break
        digest.update(buffer, 0, read)
      }
    }
    // Renders each byte as two lowercase hex digits, so 32 digest bytes become 64 characters. The
    // caller compares this result without regard to case.
    return digest.digest().joinToString(separator = "") { "%02x".format(it) }
  }

  private fun signatureToSha256Hex(signature: Signature): String {
    val digest = MessageDigest.getInstance("SHA-256")
    return digest.digest(signature.toByteArray()).joinToString(separator = "") { "%02x".format(it) }
  }

  override fun definition() = ModuleDefinition {
    Name("LorsaLor")

    Function("canRequestPackageInstalls") {
      val context = appContext.currentActivity ?: appContext.reactContext ?: throw Exceptions.ReactContextLost()
      // Below Android 8 this returns true without querying the package manager.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) true
      else context.packageManager.canRequestPackageInstalls()
    }

    Function("openInstallPermissionSettings") {
      val context = appContext.currentActivity ?: appContext.reactContext ?: throw Exceptions.ReactContextLost()
      val packageUri = Uri.parse("package:${context.packageName}")
      val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageUri)
      } else {
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri)
      }.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      // If the first settings screen cannot be opened, the app details page is tried instead. An
      // exception from that second attempt propagates to JS.
      try {
        context.startActivity(intent)
      } catch (_: Exception) {
        context.startActivity(
          Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
      }
    }

    /**
     * 在原生层复检文件哈希、包名、版本号和签名，全部通过才交给系统安装器。
     */
    Function("verifyAndInstall") { fileUri: String, expectedSha256: String, expectedVersionCode: Int ->
      val context = appContext.currentActivity ?: appContext.reactContext ?: throw Exceptions.ReactContextLost()
      val file = toValidatedCacheFile(fileUri)
      // Cheap existence checks and the hash run before the APK is parsed, so a tampered or partial
      // download is rejected early.
      if (!file.exists() || !file.isFile) return@Function "installer_unavailable"
      if (!sha256Hex(file).equals(expectedSha256, ignoreCase = true)) return@Function "sha256_mismatch"

      // Android 9 才加入 GET_SIGNING_CERTIFICATES；低版本用传统 GET_SIGNATURES。
      // 新旧两条路径都比较同一份 APK 签名，确认它是同一个 App，才交给系统安装器。
      val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        PackageManager.GET_SIGNING_CERTIFICATES
      } else {
        @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
      }
      // A null result means the file could not be parsed as an APK, and this is reported the same
      // way as a wrong package.
      val archiveInfo = context.packageManager.getPackageArchiveInfo(file.absolutePath, flags)
        ?: return@Function "package_mismatch"
      val currentInfo = context.packageManager.getPackageInfo(context.packageName, flags)

      if (archiveInfo.packageName != context.packageName) return@Function "package_mismatch"

      val archiveCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) archiveInfo.longVersionCode else @Suppress("DEPRECATION") archiveInfo.versionCode.toLong()
      val currentCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) currentInfo.longVersionCode else @Suppress("DEPRECATION") currentInfo.versionCode.toLong()
      // The version code must equal the expected one and also be strictly newer. For example, with
      // 5 installed and 6 expected, an archive with version 6 passes, while 5 or 7 fails.
      if (archiveCode != expectedVersionCode.toLong() || archiveCode <= currentCode) return@Function "version_mismatch"
      if (!compareSignatures(archiveInfo, currentInfo)) return@Function "signature_mismatch"
      // The permission is checked only after every identity check passes, so permission_required
      // means the file itself is acceptable.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !context.packageManager.canRequestPackageInstalls()) {
        return@Function "permission_required"
      }

      // 只把 JS 指向的这一个校验过的文件授权给系统安装器，临时权限不应该扩散到 cache 根。
      val apkUri = FileProvider.getUriForFile(context, "${context.packageName}.lorsalor.provider", file)
      val intent = Intent(Intent.ACTION_VIEW).apply {
        setDataAndType(apkUri, "application/vnd.android.package-archive")
        // The URI is put in clipData as well as in data, so that FLAG_GRANT_READ_URI_PERMISSION
        // also covers the ClipData URI.
        clipData = ClipData.newRawUri("记得更新安装包", apkUri)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      }
      // Returns "started" once the installer activity launches. Any launch exception is mapped to
      // "installer_unavailable", the same status used for a missing file.
      try {
        context.startActivity(intent)
        "started"
      } catch (_: Exception) {
        "installer_unavailable"
      }
    }
  }
}
