// Stand-in for Expo's Module base class: the host hands it an AppContext and reads its definition.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData

  /**
   * Passes events to onEvent, where Expo would emit them to JS listeners.
   */
  fun sendEvent(name: String, body: Map<String, Any?>) = appContext.onEvent(name, body)
}
