// Adjustments to Robolectric, which stands in for Android here, so that the framework's own code reads
// an APK's signers from the file (registered in robolectric.properties), and the device state that
// the system holds for the installed app.
package stubs

import android.content.Context
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.incremental.IncrementalManager
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.File
import java.io.FileDescriptor

// The framework then reads the APK instead of mapping it, which the JVM does not allow here.
@Implements(value = IncrementalManager::class, isInAndroidSdk = false)
class ShadowIncrementalManager {
  companion object {
    /**
     * Always true here, whereas Android answers true only for descriptors on an incremental file
     * system.
     */
    @JvmStatic
    @Implementation
    fun isIncrementalFileFd(fd: FileDescriptor): Boolean = true
  }
}

// Lets the real SigningInfo answer instead of Robolectric's own shadow.
@Implements(SigningInfo::class)
class ShadowSigningInfo

// The system records the certificate the installed app was signed with.
fun signInstalledApp(context: Context, certificate: File) {
  shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).signingInfo =
    SigningInfo(2, listOf(Signature(certificate.readBytes())), null, null)
}
