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
        val clipModel = System.getProperty("clipModel")
        if (clipModel == null) println("clipModel not set: inference skipped") else {
            val clip = mapOf("modelType" to "CLIP")
            engine.call("app/inference", "loadSessions", clip + mapOf("sessionCount" to 1, "modelPath" to clipModel))
            engine.call("app/inference", "predict", clip + mapOf("batchId" to 0, "intData" to IntArray(77) { it }))
            engine.call("app/inference", "releaseSessions", clip)
        }
    }
}
