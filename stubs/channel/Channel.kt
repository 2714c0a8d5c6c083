// Stand-in for the Flutter engine's channel API (MethodCall, MethodCallHandler, MessageHandler,
// BinaryMessenger): no registry serves the engine. The Messenger registers handlers by channel name
// and delivers method calls and messages to them, as the engine does for a Dart app.
package channel

import android.view.View
import io.sentry.internal.debugmeta.c_2

typealias Result = B4.k

class MethodCall(val method: String, val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as Map<*, *>?)?.get(key) as T?
}

interface CallHandler {
    fun onMethodCall(call: MethodCall, result: Result)
}

interface MessageHandler {
    fun handleCall(call: Any?, result: c_2)
}

interface FocusChecker {
    fun isFocused(view: View): Boolean
}

class Messenger {
    private val callHandlers = HashMap<String, CallHandler>()
    private val messageHandlers = HashMap<String, MessageHandler>()

    fun setMethodCallHandler(channel: String, handler: CallHandler) {
        callHandlers[channel] = handler
    }

    fun setMessageHandler(channel: String, handler: MessageHandler) {
        messageHandlers[channel] = handler
    }

    /** A channel with no handler answers notImplemented, as the engine does. */
    fun invokeMethod(channel: String, call: MethodCall, result: Result) {
        callHandlers[channel]?.onMethodCall(call, result) ?: result.notImplemented()
    }

    /** A channel with no handler replies null, as the engine does. */
    fun send(channel: String, message: Any?, reply: c_2) {
        messageHandlers[channel]?.handleCall(message, reply) ?: reply.g(null)
    }
}
