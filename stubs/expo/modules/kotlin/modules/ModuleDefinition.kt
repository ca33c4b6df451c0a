// Stand-in for Expo's module definition DSL: it keeps the module's functions by name so that the
// host can call them with the arguments JS passes (numbers arrive as Double).
package expo.modules.kotlin.modules

import expo.modules.kotlin.functions.AsyncFunctionBuilder
import kotlinx.coroutines.runBlocking

typealias FunctionBody = suspend (args: List<Any?>) -> Any?

class ModuleDefinitionData(val name: String, val events: List<String>, val functions: Map<String, FunctionBody>) {
  // Calls a function as the host does and returns its result (null for Unit, as JS gets nothing); a
  // rejection is thrown back as the CodedException the function threw.
  fun call(function: String, vararg args: Any?): Any? {
    val body = functions[function] ?: throw IllegalArgumentException("$name has no function $function")
    return runBlocking { body(args.toList()) }.takeUnless { it == Unit }
  }
}

class ModuleDefinitionBuilder {
  private var name = ""
  private val events = mutableListOf<String>()
  private val functions = mutableMapOf<String, FunctionBody>()

  fun Name(name: String) {
    this.name = name
  }

  fun Events(vararg names: String) {
    events += names
  }

  /**
   * Bodies take no arguments and the passed arguments are ignored, unlike Expo's Function.
   */
  fun Function(name: String, body: () -> Any?) {
    functions[name] = { body() }
  }

  /**
   * Runs synchronously on the caller here, unlike Expo's AsyncFunction, which resolves a promise.
   */
  fun AsyncFunction(name: String, body: () -> Any?) = Function(name, body)

  fun AsyncFunction(name: String) = AsyncFunctionBuilder { functions[name] = it }

  fun build() = ModuleDefinitionData(name, events, functions)
}

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit) = ModuleDefinitionBuilder().apply(block).build()
