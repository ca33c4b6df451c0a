// The start: does the Expo host's part for FendeDorSiteUpdater under Robolectric, Android's host here.
// It creates the module, hands it the app's Context, calls its functions by name as the app's
// JavaScript would (numbers as Double) and prints results, rejections and events. The update's
// values come from the command line (see README); the stand-in download server serves -Dsite.
package ru.fendedor.siteupdater

import android.content.Intent
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.exception.CodedException
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.DownloadServer
import stubs.signInstalledApp
import java.io.File

/**
 * Robolectric's runner supplies the Application, package manager and started-activity record that
 * the calls below read and change.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
  @Test
  fun run() {
    val app = RuntimeEnvironment.getApplication()
    val module = FendeDorSiteUpdaterModule()
    // Set before any call because Module.sendEvent reads this lateinit field; each event the
    // module sends is printed with its name.
    module.appContext = AppContext(app) { name, body -> println("event $name $body") }
    val js = module.definition()
    // Prints the result, or the message of a CodedException when the function rejects; any other
    // exception ends the run.
    fun call(function: String, vararg args: Any?) =
      try {
        println("$function -> ${js.call(function, *args)}")
      } catch (error: CodedException) {
        println("$function rejected: ${error.message}")
      }
    // Robolectric removes the activity it returns, so each call reports only what was started
    // since the previous one.
    fun startedActivity() = shadowOf(app).nextStartedActivity?.let {
      // Infix and binds tighter than !=, so this tests the read-grant bit of the flags.
      val readGrant = it.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0
      println("  started ${it.action} ${it.data} type=${it.type} readGrant=$readGrant")
    } ?: println("  started nothing")

    call("getBuildInfo")
    call("canInstallPackages")
    call("openInstallPermissionSettings")
    startedActivity()
    println("(the user allows installs from this app)")
    // Changes Robolectric's record of the user's switch; the repeated calls below show the changed
    // answers.
    shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
    call("canInstallPackages")
    call("openInstallPermissionSettings")
    startedActivity()

    signInstalledApp(app, File(System.getProperty("signer")))
    // Stopped in the finally block, so port 443 is freed even when a call throws something other
    // than CodedException.
    val server = DownloadServer.start(File(System.getProperty("site")), File(System.getProperty("serverKeys")))
    val prepared = File(app.cacheDir, "updates/fendedor-update.apk")
    try {
      call(
        "prepareUpdate",
        System.getProperty("url"),
        System.getProperty("sha256"),
        System.getProperty("size").toDouble(),
        System.getProperty("versionCode").toDouble()
      )
      println("  prepared file: ${if (prepared.isFile) "$prepared, ${prepared.length()} bytes" else "none"}")
      call("installPreparedUpdate")
      startedActivity()
      call("clearPreparedUpdate")
      println("  prepared file after clearing: ${if (prepared.exists()) "still there" else "none"}")
    } finally {
      server.stop(0)
    }
  }
}
