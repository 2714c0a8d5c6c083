// Stand-in for the Flutter engine's message reply (BasicMessageChannel.Reply): no registry serves the engine.
package io.sentry.internal.debugmeta

fun interface c_2 {
    fun g(reply: Any?)
}
