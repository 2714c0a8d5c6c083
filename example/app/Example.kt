package app

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The README's example: the engine's part, sending what a Dart app sends and printing each reply. */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        val engine = Engine(RuntimeEnvironment.getApplication(), print = true)
        engine.call("thermal", "getThermalStatus")
    }
}
