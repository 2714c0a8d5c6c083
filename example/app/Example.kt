package app

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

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
        ocr(engine)
    }

    /**
     * OCR on channel "mobile_ocr": prepareModels, recognizeText {imagePath, includeBoxes},
     * detectText {imagePath}, getDisplayImage {imagePath}, releaseModels. The models folder
     * (det.onnx, rec.onnx, optional cls.onnx, keys.txt) is copied into the files dir, as the app does.
     */
    private fun ocr(engine: Engine) {
        val models = System.getProperty("ocr.models")
        val image = System.getProperty("ocr.image")
        if (models == null || image == null) return println("OCR skipped: set -Docr.models=<folder> -Docr.image=<image>")
        File(models).copyRecursively(File(RuntimeEnvironment.getApplication().filesDir, "mobile_ocr"), overwrite = true)
        engine.call("mobile_ocr", "prepareModels")
        engine.call("mobile_ocr", "recognizeText", mapOf("imagePath" to image, "includeBoxes" to true))
        engine.call("mobile_ocr", "detectText", mapOf("imagePath" to image))
        engine.call("mobile_ocr", "getDisplayImage", mapOf("imagePath" to image))
        engine.call("mobile_ocr", "releaseModels")
    }
}
