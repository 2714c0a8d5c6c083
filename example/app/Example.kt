package app

import android.util.Size
import keystore.AndroidKeyStore
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import pigeon.ResolutionStrategyFallbackRule
import resolution.ResolutionPicker
import resolution.ResolutionPolicy
import java.io.File
import java.security.Security
import java.util.Properties

/** The README's example: the engine's part, sending what a Dart app sends and printing each reply. */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        // The device has its AndroidKeyStore installed.
        Security.addProvider(AndroidKeyStore())
        val engine = Engine(RuntimeEnvironment.getApplication(), print = true)
        engine.call("thermal", "getThermalStatus")
        val strategy = "dev.flutter.pigeon.camera_android_camerax.ResolutionStrategy."
        engine.send(strategy + "pigeon_defaultConstructor", listOf(1L, Size(1280, 720), ResolutionStrategyFallbackRule.CLOSEST_LOWER))
        engine.send(strategy + "highestAvailableStrategy", listOf(2L))
        val policy = PluginRegistrant.cameraX.registrar.instanceManager.getInstance(1L) as ResolutionPolicy
        engine.send(strategy + "getBoundSize", listOf(policy))
        engine.send(strategy + "getFallbackRule", listOf(policy))
        engine.send("dev.flutter.pigeon.camera_android_camerax.ResolutionSelector.getResolutionStrategy", listOf(ResolutionPicker(policy)))
        val clipModel = System.getProperty("clipModel")
        if (clipModel == null) println("clipModel not set: inference skipped") else {
            val clip = mapOf("modelType" to "CLIP")
            engine.call("app/inference", "loadSessions", clip + mapOf("sessionCount" to 1, "modelPath" to clipModel))
            engine.call("app/inference", "predict", clip + mapOf("batchId" to 0, "intData" to IntArray(77) { it }))
            engine.call("app/inference", "releaseSessions", clip)
        }
        ocr(engine)
        media(engine)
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

    // "app/media": fetchMap(mapName); exportAt(mapName, mediaId, timestampUs); exportRange(mapName, mediaId,
    // startUs, endUs); exportRegion(mapName, mediaId, x0, x1, y0, y1); editMedia(sourceId: a file's path,
    // outputName, settings: trimStartMs, trimEndMs, rotateDegrees, cropX, cropY, cropWidth, cropHeight).
    private fun media(engine: Engine) {
        val media = System.getProperty("media") ?: return println("media calls skipped: set -Dmedia=<a media file>")
        File(RuntimeEnvironment.getApplication().filesDir, "media.properties").writer().use {
            Properties().apply { setProperty("clip", media) }.store(it, null)
        }
        val clip = mapOf("mapName" to "media", "mediaId" to "clip")
        engine.call("app/media", "fetchMap", mapOf("mapName" to "media"))
        engine.call("app/media", "exportAt", clip + ("timestampUs" to 1_000_000))
        engine.call("app/media", "exportRange", clip + mapOf("startUs" to 0, "endUs" to 2_000_000))
        engine.call("app/media", "exportRegion", clip + mapOf("x0" to 0, "x1" to 64, "y0" to 0, "y1" to 48))
        val settings = mapOf("trimStartMs" to 500, "rotateDegrees" to 90, "cropX" to 10)
        engine.call("app/media", "editMedia", mapOf("sourceId" to media, "outputName" to "edited.mp4", "settings" to settings))
    }
}
