/*
 * Builds a PigeonError from the code, message and details as given.
 */
package bridge

import pigeon.PigeonError

object ErrorHelper {
    fun createError(code: String, message: String, details: Any?) = PigeonError(code, message, details)
}
