package app

import android.content.Context
import android.os.Looper
import channel.MethodCall
import channel.Messenger
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** A reply as the Dart side sees it: kind is success, error or notImplemented. */
data class Reply(val kind: String, val value: Any?, val code: String? = null, val message: String? = null)

/**
 * Plays the Flutter engine: makes the messenger, runs the registrant, sends calls and messages as a
 * Dart app does and runs the main looper until each reply arrives. With print, it shows both.
 */
class Engine(context: Context, private val print: Boolean = false) {
    val messenger = Messenger().also { PluginRegistrant.registerWith(it, context) }

    fun call(channel: String, method: String, arguments: Any? = null): Reply {
        var reply: Reply? = null
        show("-> $channel.$method $arguments")
        messenger.invokeMethod(channel, MethodCall(method, arguments), object : B4.k {
            override fun success(result: Any?) { reply = Reply("success", result) }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                reply = Reply("error", errorDetails, errorCode, errorMessage)
            }
            override fun notImplemented() { reply = Reply("notImplemented", null) }
        })
        return await { reply }.also { show("<- $it") }
    }

    fun send(channel: String, message: Any?): Any? {
        var reply: Any? = null
        var replied = false
        show("-> $channel $message")
        messenger.send(channel, message) { reply = it; replied = true }
        await { if (replied) true else null }
        return reply.also { show("<- $it") }
    }

    private fun <T> await(poll: () -> T?): T {
        val deadline = System.currentTimeMillis() + 120_000
        while (true) {
            // The main looper's clock moves with real time, so delays posted to Main come due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5))
            poll()?.let { return it }
            check(System.currentTimeMillis() < deadline) { "no reply within 120 s" }
            Thread.sleep(5)
        }
    }

    private fun show(text: String) {
        if (print) println(text)
    }
}
