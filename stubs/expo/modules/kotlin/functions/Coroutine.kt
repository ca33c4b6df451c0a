// Stand-in for Expo's coroutine-backed async functions: `AsyncFunction(name) Coroutine { ... }`.
package expo.modules.kotlin.functions

import expo.modules.kotlin.modules.FunctionBody

class AsyncFunctionBuilder(internal val register: (FunctionBody) -> Unit)

/**
 * Only the four-argument form exists, with unchecked casts; Expo offers other arities and converts
 * argument types.
 */
@Suppress("UNCHECKED_CAST")
infix fun <P0, P1, P2, P3> AsyncFunctionBuilder.Coroutine(body: suspend (P0, P1, P2, P3) -> Any?) =
  register { args -> body(args[0] as P0, args[1] as P1, args[2] as P2, args[3] as P3) }
