package app

import android.content.Context
import app.inference.ModelHost
import app.media.ProcessingContext
import channel.Messenger
import ocr.MobileOcrPlugin
import pigeon.CameraXPlugin
import pigeon.PigeonHandlers

/** The start: creates the plug-ins and registers each on the engine's messenger under its channel name. */
object PluginRegistrant {
    /** The CameraX plug-in, whose instances the Dart side's calls refer to. */
    lateinit var cameraX: CameraXPlugin

    fun registerWith(messenger: Messenger, context: Context) {
        messenger.setMethodCallHandler("app/inference", ModelHost())
        messenger.setMethodCallHandler("mobile_ocr", MobileOcrPlugin(context))
        messenger.setMethodCallHandler("app/media", ProcessingContext(context))
        cameraX = CameraXPlugin(messenger)
        messenger.setMethodCallHandler("thermal", PigeonHandlers(0))
    }
}
