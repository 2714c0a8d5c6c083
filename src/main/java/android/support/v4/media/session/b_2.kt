package android.support.v4.media.session

import android.util.Log
import pigeon.PigeonError

/** Wraps an error as the Dart side reads it: code, message and details. */
object b_2 {
    fun B(exception: Throwable): List<Any?> =
        if (exception is PigeonError) {
            listOf(exception.code, exception.message, exception.details)
        } else {
            listOf(exception.javaClass.simpleName, exception.toString(), Log.getStackTraceString(exception))
        }
}
