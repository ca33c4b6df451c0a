/*
 * Exposes a native module that lets JavaScript check whether this build may update itself from a
 * website, download an APK into the app cache, verify it and hand it to the system installer.
 * prepareUpdate must run before installPreparedUpdate. downloadAndVerify streams the APK into a
 * ".part" file while hashing it, checks its size, SHA-256, package name, version and signing
 * certificates, and only then moves it to the fixed prepared path. installPreparedUpdate checks
 * that prepared file's identity again before launching the installer through a FileProvider URI.
 * Whether the website path is open at all depends on whether the installed package requests
 * REQUEST_INSTALL_PACKAGES, and download progress reaches JavaScript through onDownloadProgress
 * events.
 */
package ru.fendedor.siteupdater

import android.Manifest
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.functions.Coroutine
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.security.MessageDigest
import java.util.Locale

class FendeDorSiteUpdaterModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("FendeDorSiteUpdater")
    Events("onDownloadProgress")

    // From API 30 the installer name comes from getInstallSourceInfo, and runCatching turns any
    // failure there into null instead of an error. Older versions use the deprecated lookup. The
    // channel is "website" only when the install permission is declared; otherwise it is the other
    // fixed string.
    Function("getBuildInfo") {
      val context = requireContext()
      val packageInfo = installedPackageInfo(0)
      val installer = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        runCatching {
          context.packageManager.getInstallSourceInfo(context.packageName).installingPackageName
        }.getOrNull()
      } else {
        @Suppress("DEPRECATION")
        context.packageManager.getInstallerPackageName(context.packageName)
      }
      val websiteEnabled = isInstallPermissionDeclared()
      mapOf(
        "channel" to if (websiteEnabled) "website" else "rustore",
        "installerPackageName" to installer,
        "packageName" to context.packageName,
        "versionCode" to packageInfo.longVersionCode,
        "versionName" to (packageInfo.versionName ?: ""),
        "websiteUpdatesEnabled" to websiteEnabled
      )
    }

    Function("canInstallPackages") {
      canInstallPackages()
    }

    // Both files live in a directory that preparedUpdateFile creates on demand, so this call can
    // throw if that directory cannot be made.
    Function("clearPreparedUpdate") {
      preparedUpdateFile().delete()
      partialUpdateFile().delete()
    }

    // This only opens settings on API 26 or later and only while canInstallPackages is false. That
    // is also the case when the permission is not declared at all. On older versions it does
    // nothing and returns null.
    AsyncFunction("openInstallPermissionSettings") {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !canInstallPackages()) {
        val context = requireContext()
        val intent = Intent(
          Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
          Uri.parse("package:${context.packageName}")
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
      }
      null
    }

    // JavaScript numbers arrive as Double, so both values go through exactPositiveLong before use.
    // The blocking network and file work runs on Dispatchers.IO.
    AsyncFunction("prepareUpdate") Coroutine { apkUrl: String, expectedSha256: String, expectedSizeBytes: Double, expectedVersionCode: Double ->
      withContext(Dispatchers.IO) {
        downloadAndVerify(
          rawUrl = apkUrl,
          expectedSha256 = expectedSha256,
          expectedSizeBytes = exactPositiveLong(expectedSizeBytes, "APK size"),
          expectedVersionCode = exactPositiveLong(expectedVersionCode, "version code")
        )
      }
    }

    // The guards run in order: permission declared, permission granted, file present, identity
    // re-checked. No expected version is passed here, but the archive must still be newer than the
    // installed app and share its signers.
    AsyncFunction("installPreparedUpdate") {
      if (!isInstallPermissionDeclared()) {
        throw CodedException("Website update installation is disabled in this build.")
      }
      if (!canInstallPackages()) {
        throw CodedException("Android installation permission is required.")
      }
      val context = requireContext()
      val apkFile = preparedUpdateFile()
      if (!apkFile.isFile) {
        throw CodedException("The downloaded update is no longer available.")
      }
      verifyArchiveIdentity(apkFile, expectedVersionCode = null)
      val uri = FileProvider.getUriForFile(context, "${context.packageName}.site-updater", apkFile)
      val intent = Intent(Intent.ACTION_VIEW).apply {
        setDataAndType(uri, APK_MIME_TYPE)
        // The ClipData together with FLAG_GRANT_READ_URI_PERMISSION gives the installer activity
        // read access to the content URI.
        clipData = ClipData.newRawUri("Psy-Com update", uri)
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
      }
      context.startActivity(intent)
    }
  }

  private fun requireContext(): Context =
    appContext.reactContext ?: throw CodedException("Android application context is unavailable.")

  /**
   * Both file helpers go through this method, so the cache "updates" directory exists before any
   * read, write or delete.
   */
  private fun preparedUpdateFile(): File {
    val directory = File(requireContext().cacheDir, UPDATE_DIRECTORY)
    if (!directory.exists() && !directory.mkdirs()) {
      throw CodedException("Unable to create the update directory.")
    }
    return File(directory, UPDATE_FILE_NAME)
  }

  /**
   * The partial file sits beside the target, so the later renameTo stays within one directory.
   */
  private fun partialUpdateFile(): File =
    File(preparedUpdateFile().parentFile, "$UPDATE_FILE_NAME.part")

  // Only builds that declare the install permission may update from the website.
  private fun isInstallPermissionDeclared(): Boolean {
    val requestedPermissions = installedPackageInfo(PackageManager.GET_PERMISSIONS).requestedPermissions
    return requestedPermissions?.any { it == Manifest.permission.REQUEST_INSTALL_PACKAGES } == true
  }

  /**
   * Before API 26 the declared permission is enough. From API 26 the user must also allow this app
   * as an install source.
   */
  private fun canInstallPackages(): Boolean {
    if (!isInstallPermissionDeclared()) {
      return false
    }
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
      requireContext().packageManager.canRequestPackageInstalls()
  }

  private fun installedPackageInfo(flags: Int): PackageInfo {
    val context = requireContext()
    // API 33 and later need the PackageInfoFlags overload, so the int flags are widened to Long.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      context.packageManager.getPackageInfo(context.packageName, PackageManager.PackageInfoFlags.of(flags.toLong()))
    } else {
      @Suppress("DEPRECATION")
      context.packageManager.getPackageInfo(context.packageName, flags)
    }
  }

  private fun archivePackageInfo(apkFile: File, flags: Int): PackageInfo {
    val info = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      requireContext().packageManager.getPackageArchiveInfo(
        apkFile.absolutePath,
        PackageManager.PackageInfoFlags.of(flags.toLong())
      )
    } else {
      @Suppress("DEPRECATION")
      requireContext().packageManager.getPackageArchiveInfo(apkFile.absolutePath, flags)
    }
    // getPackageArchiveInfo returns null when the file cannot be parsed as a package.
    return info ?: throw CodedException("The downloaded file is not a valid Android package.")
  }

  private fun signingFlags(): Int =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES
    else
      @Suppress("DEPRECATION")
      PackageManager.GET_SIGNATURES

  // SHA-256 digests of the package's signing certificates.
  private fun signingDigests(packageInfo: PackageInfo): Set<String> {
    // On API 28 and later this reads apkContentsSigners from signingInfo. Older versions read the
    // legacy signatures array. A null array from either path throws.
    val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      val signingInfo = packageInfo.signingInfo
        ?: throw CodedException("The Android package has no signing information.")
      signingInfo.apkContentsSigners
    } else {
      @Suppress("DEPRECATION")
      packageInfo.signatures
    } ?: throw CodedException("The Android package has no signing certificates.")
    return signatures.map { sha256(it.toByteArray()) }.toSet()
  }

  /**
   * The version must be strictly newer: with 42 installed, an archive at 42 is rejected. The two
   * digest sets must be equal, so a missing or extra signer also fails.
   */
  private fun verifyArchiveIdentity(apkFile: File, expectedVersionCode: Long?) {
    val context = requireContext()
    val flags = signingFlags()
    val archiveInfo = archivePackageInfo(apkFile, flags)
    val installedInfo = installedPackageInfo(flags)
    if (archiveInfo.packageName != context.packageName) {
      throw CodedException("The update package name does not match Psy-Com.")
    }
    if (expectedVersionCode != null && archiveInfo.longVersionCode != expectedVersionCode) {
      throw CodedException("The APK version does not match the update manifest.")
    }
    if (archiveInfo.longVersionCode <= installedInfo.longVersionCode) {
      throw CodedException("The downloaded APK is not newer than the installed app.")
    }
    if (signingDigests(archiveInfo) != signingDigests(installedInfo)) {
      throw CodedException("The update APK is signed with a different key.")
    }
  }

  private fun validateApkUri(rawUrl: String): URL {
    val uri = try {
      URI(rawUrl)
    } catch (error: Throwable) {
      throw CodedException("The APK URL is invalid.", error)
    }
    // Normalizing removes "." and ".." segments before the prefix check. For example,
    // "/downloads/android/../x.apk" becomes "/downloads/x.apk" and is refused.
    val path = uri.normalize().path.orEmpty()
    val valid =
      uri.scheme?.lowercase(Locale.US) == "https" &&
        uri.host?.lowercase(Locale.US) == ALLOWED_HOST &&
        (uri.port == -1 || uri.port == 443) &&
        uri.userInfo == null &&
        uri.query == null &&
        uri.fragment == null &&
        path.startsWith(ALLOWED_PATH_PREFIX) &&
        path.endsWith(".apk")
    if (!valid) {
      throw CodedException("The APK URL is outside the approved Psy-Com download path.")
    }
    return uri.toURL()
  }

  // Accepts only finite, positive whole numbers that fit a Long exactly.
  private fun exactPositiveLong(value: Double, label: String): Long {
    // toLong truncates, so the round-trip comparison rejects fractions: 3.7 becomes 3, and 3.0
    // does not equal 3.7.
    val exact = value.toLong()
    if (!value.isFinite() || exact <= 0L || exact.toDouble() != value) {
      throw CodedException("Invalid $label in the update manifest.")
    }
    return exact
  }

  private fun downloadAndVerify(
    rawUrl: String,
    expectedSha256: String,
    expectedSizeBytes: Long,
    expectedVersionCode: Long
  ): Map<String, Any> {
    if (!isInstallPermissionDeclared()) {
      throw CodedException("Website update downloads are disabled in this build.")
    }
    // Lowercasing lets an uppercase manifest hash match the lowercase hex computed later. The
    // regex then requires exactly 64 hex characters.
    val expected = expectedSha256.lowercase(Locale.US)
    if (!expected.matches(Regex("^[a-f0-9]{64}$"))) {
      throw CodedException("Invalid SHA-256 value in the update manifest.")
    }
    if (expectedSizeBytes > MAX_APK_BYTES) {
      throw CodedException("The update APK exceeds the allowed size.")
    }

    val targetFile = preparedUpdateFile()
    val partialFile = partialUpdateFile()
    // Old files are removed first, so a failed run never leaves an earlier prepared APK behind to
    // install.
    targetFile.delete()
    partialFile.delete()

    val connection = (validateApkUri(rawUrl).openConnection() as HttpURLConnection).apply {
      connectTimeout = CONNECT_TIMEOUT_MS
      readTimeout = READ_TIMEOUT_MS
      // With redirects off, a 3xx reply surfaces as a non-200 status and is rejected below instead
      // of being followed.
      instanceFollowRedirects = false
      useCaches = false
      setRequestProperty("Accept", APK_MIME_TYPE)
      setRequestProperty("Cache-Control", "no-cache")
      setRequestProperty("User-Agent", "FendeDorAndroidUpdater")
    }

    try {
      val status = connection.responseCode
      if (status != HttpURLConnection.HTTP_OK) {
        throw CodedException("The update server returned HTTP $status.")
      }
      val reportedSize = connection.contentLengthLong
      // contentLengthLong is -1 when the server sends no length, so the early check only applies
      // when a length is reported.
      if (reportedSize > 0 && reportedSize != expectedSizeBytes) {
        throw CodedException("The APK size does not match the update manifest.")
      }

      val digest = MessageDigest.getInstance("SHA-256")
      var receivedBytes = 0L
      var reportedBytes = 0L
      connection.inputStream.use { input ->
        partialFile.outputStream().use { output ->
          val buffer = ByteArray(DOWNLOAD_BUFFER_BYTES)
          while (true) {
            val bytesRead = input.read(buffer)
            if (bytesRead < 0) {
              break
            }
            receivedBytes += bytesRead.toLong()
            // The download stops as soon as the count passes the expected size or the cap, before
            // those bytes are hashed or written.
            if (receivedBytes > expectedSizeBytes || receivedBytes > MAX_APK_BYTES) {
              throw CodedException("The downloaded APK is larger than expected.")
            }
            digest.update(buffer, 0, bytesRead)
            output.write(buffer, 0, bytesRead)
            // Progress fires at most once per PROGRESS_STEP_BYTES. With full 64 KiB reads, that is
            // one event every 8 reads.
            if (receivedBytes - reportedBytes >= PROGRESS_STEP_BYTES) {
              reportedBytes = receivedBytes
              sendEvent(
                "onDownloadProgress",
                mapOf("receivedBytes" to receivedBytes.toDouble(), "totalBytes" to expectedSizeBytes.toDouble())
              )
            }
          }
          // Syncing forces the bytes to storage before the file is parsed, verified and renamed.
          output.fd.sync()
        }
      }

      if (receivedBytes != expectedSizeBytes) {
        throw CodedException("The downloaded APK size is incomplete.")
      }
      // Each byte is formatted as two lowercase hex digits, the same form the expected value was
      // normalized to.
      val actualSha256 = digest.digest().joinToString(separator = "") { "%02x".format(it) }
      if (actualSha256 != expected) {
        throw CodedException("The downloaded APK failed its SHA-256 check.")
      }
      // Identity is checked on the partial file, so the prepared path only receives an APK that
      // passed every check.
      verifyArchiveIdentity(partialFile, expectedVersionCode)

      // If the rename fails, the file is copied and the partial file removed, which gives the same
      // end state.
      if (!partialFile.renameTo(targetFile)) {
        partialFile.copyTo(targetFile, overwrite = true)
        partialFile.delete()
      }
      // A final event reports the full size, because the last step-based event may have fired
      // before the end.
      sendEvent(
        "onDownloadProgress",
        mapOf("receivedBytes" to receivedBytes.toDouble(), "totalBytes" to expectedSizeBytes.toDouble())
      )
      return mapOf("receivedBytes" to receivedBytes.toDouble(), "sha256" to actualSha256)
    } catch (error: Throwable) {
      partialFile.delete()
      if (error is CodedException) {
        throw error
      }
      throw CodedException("Unable to download the update APK.", error)
    } finally {
      // The connection is released on both success and failure.
      connection.disconnect()
    }
  }

  private fun sha256(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(bytes).joinToString(separator = "") { "%02x".format(it) }

  private companion object {
    const val APK_MIME_TYPE = "application/vnd.android.package-archive"
    const val UPDATE_DIRECTORY = "updates"
    const val UPDATE_FILE_NAME = "fendedor-update.apk"
    const val ALLOWED_HOST = "downloads-host.example"
    const val ALLOWED_PATH_PREFIX = "/downloads/android/"
    const val CONNECT_TIMEOUT_MS = 15_000
    const val READ_TIMEOUT_MS = 30_000
    /**
     * The buffer is 64 KiB, the progress step is 512 KiB, and the size cap is 250 MiB, which is
     * 262,144,000 bytes. The timeouts are in milliseconds.
     */
    const val DOWNLOAD_BUFFER_BYTES = 64 * 1024
    const val PROGRESS_STEP_BYTES = 512 * 1024L
    const val MAX_APK_BYTES = 250L * 1024L * 1024L
  }
}
