/*
 * Checks FendeDorSiteUpdaterModule through the name-based calls the Expo host makes, with
 * Robolectric standing for Android and DownloadServer serving the update over HTTPS. Each test
 * gets a fresh module and event list, but all tests share the lazily started server. Before each
 * test, installs are disallowed and the installed app is signed with the -Dsigner certificate.
 * Tests change the installed package record, the install switch or the served files, then compare
 * results, rejection messages, events, started activities and leftover cache files.
 */
package ru.fendedor.siteupdater

import android.content.Intent
import android.provider.Settings
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.exception.CodedException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.DownloadServer
import stubs.signInstalledApp
import java.io.File
import java.security.MessageDigest

// Calls the module as the Expo host does; downloads come from the stand-in download server.
@RunWith(RobolectricTestRunner::class)
class FendeDorSiteUpdaterModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  /**
   * Bodies of the events the module sends, newest last.
   */
  private val events = mutableListOf<Map<String, Any?>>()
  private val js = FendeDorSiteUpdaterModule().apply { appContext = AppContext(app) { _, body -> events += body } }.definition()
  /**
   * Robolectric's editable record of the installed package; tests change its version code,
   * permissions or signer to stand for the system state the module reads.
   */
  private val installed get() = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
  private val prepared get() = File(app.cacheDir, "updates/fendedor-update.apk")
  private val partial get() = File(app.cacheDir, "updates/fendedor-update.apk.part")

  @Before
  fun startServer() {
    // Touching the lazy server starts it once for the whole run; it is never stopped.
    server
    // Each test starts with installs disallowed and opts in with allowInstalls().
    allowInstalls(false)
    // Restores the -Dsigner certificate, since a test may record another key as the installed
    // signer.
    signInstalledApp(app, File(System.getProperty("signer")))
  }

  private fun allowInstalls(allowed: Boolean = true) = shadowOf(app.packageManager).setCanRequestPackageInstalls(allowed)

  /**
   * The defaults describe the served APK at version 7, one above the installed versionCode 6, so
   * prepare() alone succeeds.
   */
  private fun prepare(url: String = URL, sha256: String = APK_SHA, size: Double = APK_SIZE, version: Double = 7.0) =
    js.call("prepareUpdate", url, sha256, size, version)

  /**
   * Returns the rejection message, or null when the call returns; other exceptions still fail the
   * test.
   */
  private fun rejection(block: () -> Any?): String? =
    try {
      block()
      null
    } catch (error: CodedException) {
      error.message
    }

  @Test
  fun getBuildInfoReportsTheWebsiteBuild() {
    assertEquals(
      mapOf(
        "channel" to "website",
        "installerPackageName" to null,
        "packageName" to "ru.fendedor.app",
        "versionCode" to 6L,
        "versionName" to "0.6.0",
        "websiteUpdatesEnabled" to true
      ),
      js.call("getBuildInfo")
    )
  }

  @Test
  fun aBuildWithoutTheInstallPermissionIsTheRustoreChannelAndCannotUpdate() {
    // No requested permissions stands for a build without the install permission; allowing
    // installs afterwards shows that the user's switch cannot turn updates on.
    installed.requestedPermissions = null
    allowInstalls()
    val info = js.call("getBuildInfo") as Map<*, *>
    assertEquals("rustore", info["channel"])
    assertEquals(false, info["websiteUpdatesEnabled"])
    assertEquals(false, js.call("canInstallPackages"))
    assertEquals("Website update downloads are disabled in this build.", rejection { prepare() })
    assertEquals("Website update installation is disabled in this build.", rejection { js.call("installPreparedUpdate") })
  }

  @Test
  fun canInstallPackagesFollowsTheUsersSwitch() {
    assertEquals(false, js.call("canInstallPackages"))
    allowInstalls()
    assertEquals(true, js.call("canInstallPackages"))
  }

  @Test
  fun openInstallPermissionSettingsOpensThisAppsPageOnlyWhileInstallsAreNotAllowed() {
    // The function returns nothing; the page it opened is read back from Robolectric's
    // started-activity record.
    assertNull(js.call("openInstallPermissionSettings"))
    val intent = shadowOf(app).nextStartedActivity
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, intent.action)
    assertEquals("package:ru.fendedor.app", intent.dataString)
    allowInstalls()
    assertNull(js.call("openInstallPermissionSettings"))
    assertNull(shadowOf(app).nextStartedActivity)
  }

  @Test
  fun clearPreparedUpdateDeletesThePreparedAndPartialDownloads() {
    prepared.parentFile!!.mkdirs()
    prepared.writeText("apk")
    partial.writeText("part")
    js.call("clearPreparedUpdate")
    assertFalse(prepared.exists() || partial.exists())
  }

  @Test
  fun prepareUpdateDownloadsAndVerifiesTheUpdate() {
    // Uppercase hex from the manifest is accepted.
    val result = prepare(sha256 = APK_SHA.uppercase())
    // The hash comes back lowercase, though it was passed in uppercase.
    assertEquals(mapOf("receivedBytes" to APK_SIZE, "sha256" to APK_SHA), result)
    assertEquals(mapOf("receivedBytes" to APK_SIZE, "totalBytes" to APK_SIZE), events.last())
    assertTrue(APK.readBytes().contentEquals(prepared.readBytes()))
    assertFalse(partial.exists())
  }

  @Test
  fun installPreparedUpdateStartsTheSystemInstaller() {
    allowInstalls()
    prepare()
    assertNull(js.call("installPreparedUpdate"))
    val intent = shadowOf(app).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, intent.action)
    // A content URI under the site-updater authority, so the installer reads the cache file
    // through a provider, with the read grant checked below.
    assertEquals("content://ru.fendedor.app.site-updater/updates/fendedor-update.apk", intent.dataString)
    assertEquals("application/vnd.android.package-archive", intent.type)
    assertEquals(intent.data, intent.clipData!!.getItemAt(0).uri)
    assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
  }

  @Test
  fun installPreparedUpdateNeedsInstallsAllowedAndAValidPreparedUpdate() {
    prepare()
    // The install permission is checked again at install time; the update prepared above, while
    // installs were disallowed, is refused.
    assertEquals("Android installation permission is required.", rejection { js.call("installPreparedUpdate") })
    allowInstalls()
    // The app was updated another way after the update was prepared.
    installed.longVersionCode = 7
    assertEquals("The downloaded APK is not newer than the installed app.", rejection { js.call("installPreparedUpdate") })
    prepared.delete()
    assertEquals("The downloaded update is no longer available.", rejection { js.call("installPreparedUpdate") })
    assertNull(shadowOf(app).nextStartedActivity)
  }

  @Test
  fun prepareUpdateRejectsUrlsOutsideTheApprovedDownloadPath() {
    // Each URL differs from the approved form in one part: scheme, host, port, user info, query,
    // fragment, folder, a .. segment or extension.
    listOf(
      "http://downloads-host.example/downloads/android/a.apk",
      "https://other.example/downloads/android/a.apk",
      "https://downloads-host.example:8443/downloads/android/a.apk",
      "https://user@downloads-host.example/downloads/android/a.apk",
      "https://downloads-host.example/downloads/android/a.apk?x=1",
      "https://downloads-host.example/downloads/android/a.apk#x",
      "https://downloads-host.example/downloads/ios/a.apk",
      "https://downloads-host.example/downloads/android/../a.apk",
      "https://downloads-host.example/downloads/android/a.zip"
    ).forEach { url ->
      assertEquals(url, "The APK URL is outside the approved Psy-Com download path.", rejection { prepare(url = url) })
    }
    // A space makes the URL unparsable, which gives its own message.
    assertEquals("The APK URL is invalid.", rejection { prepare(url = "https://downloads-host.example/a b.apk") })
  }

  @Test
  fun prepareUpdateRejectsInvalidManifestValues() {
    assertEquals("Invalid SHA-256 value in the update manifest.", rejection { prepare(sha256 = APK_SHA.drop(1)) })
    // The size must be a whole, positive, finite number; 3.5 fails even though it is positive.
    listOf(0.0, -1.0, 3.5, Double.NaN, Double.POSITIVE_INFINITY).forEach { size ->
      assertEquals("Invalid APK size in the update manifest.", rejection { prepare(size = size) })
    }
    assertEquals("Invalid version code in the update manifest.", rejection { prepare(version = 7.5) })
    // 250 MiB is 262,144,000 bytes; one byte more is refused.
    assertEquals("The update APK exceeds the allowed size.", rejection { prepare(size = 250.0 * 1024 * 1024 + 1) })
  }

  @Test
  fun prepareUpdateRejectsAServerAnswerThatDiffersFromTheManifestAndKeepsNothing() {
    // A good prepare runs first, so each rejection below also shows that a failed prepareUpdate
    // removes the earlier prepared file.
    prepare()
    mapOf(
      "The update server returned HTTP 404." to { prepare(url = "$PATH/missing.apk") },
      "The APK size does not match the update manifest." to { prepare(size = APK_SIZE + 1) },
      "The downloaded APK failed its SHA-256 check." to { prepare(sha256 = "0".repeat(64)) },
      // Without a Content-Length only the received bytes tell.
      "The downloaded APK is larger than expected." to { prepare(url = "$PATH/unsized/fendedor-0.7.0.apk", size = APK_SIZE - 1) },
      "The downloaded APK size is incomplete." to { prepare(url = "$PATH/unsized/fendedor-0.7.0.apk", size = APK_SIZE + 1) }
    ).forEach { (message, call) ->
      assertEquals(message, rejection(call))
      assertFalse(message, prepared.exists() || partial.exists())
    }
  }

  @Test
  fun prepareUpdateChecksThePackageItself() {
    assertEquals("The APK version does not match the update manifest.", rejection { prepare(version = 8.0) })
    // 1,200,000 zero bytes, served with their own correct hash and size, so only the package check
    // can refuse them.
    val notAnApk = File(SITE, "downloads/android/not-an-apk.apk").apply { writeBytes(ByteArray(1_200_000)) }
    // Drops events from earlier prepares so that only this download's progress is compared.
    events.clear()
    assertEquals(
      "The downloaded file is not a valid Android package.",
      rejection { prepare(url = "$PATH/not-an-apk.apk", sha256 = sha256(notAnApk), size = notAnApk.length().toDouble()) }
    )
    // Progress is sent every 512 KiB while downloading, before the checks.
    assertEquals(listOf(524_288.0, 1_048_576.0), events.map { it["receivedBytes"] })
    // Records the server's certificate as the installed signer, so the served APK now has a
    // different signer.
    signInstalledApp(app, File(File(System.getProperty("signer")).parentFile, "server.der"))
    assertEquals("The update APK is signed with a different key.", rejection { prepare() })
    // The signer still differs here, so getting the not-newer message shows that the version check
    // comes before the signer check.
    installed.longVersionCode = 7
    assertEquals("The downloaded APK is not newer than the installed app.", rejection { prepare() })
    assertFalse(prepared.exists() || partial.exists())
  }

  companion object {
    const val PATH = "https://downloads-host.example/downloads/android"
    const val URL = "$PATH/fendedor-0.7.0.apk"
    val SITE = File(System.getProperty("site"))
    val APK = File(SITE, "downloads/android/fendedor-0.7.0.apk")
    val APK_SHA = sha256(APK)
    val APK_SIZE = APK.length().toDouble()

    /**
     * Gives two lowercase hex digits per byte, the form prepareUpdate returns.
     */
    fun sha256(file: File) = MessageDigest.getInstance("SHA-256").digest(file.readBytes()).joinToString("") { "%02x".format(it) }

    // The stand-in download server, plus a path that sends the update without a Content-Length.
    val server by lazy {
      DownloadServer.start(SITE, File(System.getProperty("serverKeys"))).apply {
        // A response length of 0 makes the JDK server send the body chunked, with no
        // Content-Length.
        createContext("/downloads/android/unsized/") { exchange ->
          exchange.sendResponseHeaders(200, 0)
          exchange.responseBody.use { it.write(APK.readBytes()) }
        }
      }
    }
  }
}
