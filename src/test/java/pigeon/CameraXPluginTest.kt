/*
 * Tests the CameraX pigeon handlers by sending messages to the ResolutionStrategy and
 * ResolutionSelector channel names the plugin registers. Replies are lists: [null] when a call has
 * no result, [value] when it has one, and [code, message, details] when it fails. Instances that
 * constructor calls make are read back by identifier from the instance manager of the plugin held
 * by PluginRegistrant. The last test checks a separate thermal method channel.
 */
package pigeon

import android.util.Size
import app.Engine
import app.PluginRegistrant
import app.Reply
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import resolution.ResolutionPicker
import resolution.ResolutionPolicy

@RunWith(RobolectricTestRunner::class)
class CameraXPluginTest {
    private val engine = Engine(RuntimeEnvironment.getApplication())
    private val strategy = "dev.flutter.pigeon.camera_android_camerax.ResolutionStrategy."
    private val selector = "dev.flutter.pigeon.camera_android_camerax.ResolutionSelector.getResolutionStrategy"

    /**
     * Looks up what a constructor call stored under this identifier, or null if nothing was
     * stored.
     */
    private fun instance(identifier: Long) = PluginRegistrant.cameraX.registrar.instanceManager.getInstance(identifier)

    @Test
    fun createdStrategyReadsBackItsBoundSizeAndRule() {
        // Each fallback rule is stored under its own index as identifier, so later checks can find
        // it again.
        ResolutionStrategyFallbackRule.values().forEachIndexed { i, rule ->
            val id = i.toLong()
            // The argument list is identifier, bound size, then fallback rule.
            assertEquals(listOf(null), engine.send(strategy + "pigeon_defaultConstructor", listOf(id, Size(640, 480), rule)))
            assertEquals(listOf(Size(640, 480)), engine.send(strategy + "getBoundSize", listOf(instance(id))))
            assertEquals(listOf(rule), engine.send(strategy + "getFallbackRule", listOf(instance(id))))
        }
        // The stored policy keeps the rule as its index: identifier 2 holds CLOSEST_HIGHER as 2.
        assertEquals(ResolutionPolicy(Size(640, 480), 2), instance(2))
    }

    @Test
    fun defaultStrategy() {
        // highestAvailableStrategy stores the shared ResolutionPolicy.DEFAULT under the
        // identifier, with no bound size and the rule NONE.
        assertEquals(listOf(null), engine.send(strategy + "highestAvailableStrategy", listOf(7L)))
        assertSame(ResolutionPolicy.DEFAULT, instance(7))
        assertEquals(listOf(null), engine.send(strategy + "getBoundSize", listOf(instance(7))))
        assertEquals(listOf(ResolutionStrategyFallbackRule.NONE), engine.send(strategy + "getFallbackRule", listOf(instance(7))))
    }

    @Test
    fun malformedCallThrows() {
        // An Int identifier in place of a Long, or a text in place of a picker, throws out of send
        // instead of becoming an error reply.
        assertThrows(ClassCastException::class.java) { engine.send(strategy + "pigeon_defaultConstructor", listOf(1, Size(1, 1), null)) }
        assertThrows(ClassCastException::class.java) { engine.send(selector, listOf("picker")) }
    }

    @Test
    fun selectorRepliesItsPolicyOrTheWrappedError() {
        val policy = ResolutionPolicy(Size(320, 240), 4)
        assertEquals(listOf(policy), engine.send(selector, listOf(ResolutionPicker(policy))))
        fun failing(error: Throwable) = object : ResolutionPicker(null) {
            override val policy: ResolutionPolicy get() = throw error
        }
        // A PigeonError's code, message and details become the three-element error reply as they
        // are.
        assertEquals(listOf("code", "text", 5), engine.send(selector, listOf(failing(PigeonError("code", "text", 5)))))
        // Any other throwable replies its simple class name, its toString, and stack trace text
        // that names the calling test class.
        val other = engine.send(selector, listOf(failing(IllegalStateException("gone")))) as List<*>
        assertEquals(listOf("IllegalStateException", "java.lang.IllegalStateException: gone"), other.take(2))
        assertEquals(true, (other[2] as String).contains("CameraXPluginTest"))
    }

    @Test
    fun thermalStatus() {
        // getThermalStatus answers 0, and any other method on the thermal channel answers
        // notImplemented.
        assertEquals(Reply("success", 0), engine.call("thermal", "getThermalStatus"))
        assertEquals(Reply("notImplemented", null), engine.call("thermal", "getBatteryLevel"))
    }
}
