// Stand-in for the Expo host's app context: the part of Expo's module core that this module reads.
// The host program (the app's JS runtime) is not rebuilt; whoever hosts the module builds this.
package expo.modules.kotlin

import android.content.Context

/**
 * Unlike Expo's AppContext, this stub is built from a bare Context and sends events to onEvent
 * instead of JS.
 */
class AppContext(
  val reactContext: Context?,
  // Receives every event the module sends, as the host's JS listeners would.
  val onEvent: (name: String, body: Map<String, Any?>) -> Unit = { _, _ -> }
)
