// Stand-in for Expo's CodedException: the error a module function throws to reject its JS call.
package expo.modules.kotlin.exception

/**
 * Unlike Expo's CodedException, this stub carries no error code.
 */
open class CodedException(message: String, cause: Throwable? = null) : Exception(message, cause)
