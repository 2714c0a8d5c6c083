package app

import android.content.Context
import app.inference.ModelHost
import app.media.ProcessingContext
import channel.Messenger
import ocr.MobileOcrPlugin

/** The start: creates the plug-ins and registers each on the engine's messenger under its channel name. */
object PluginRegistrant {
    fun registerWith(messenger: Messenger, context: Context) {
        messenger.setMethodCallHandler("app/inference", ModelHost())
        messenger.setMethodCallHandler("mobile_ocr", MobileOcrPlugin(context))
        messenger.setMethodCallHandler("app/media", ProcessingContext(context))
    }
}
