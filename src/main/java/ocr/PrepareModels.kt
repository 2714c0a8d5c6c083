/*
 * Loads the OCR models on the IO dispatcher, creates the engine's recognizer at most once, and
 * reports readiness through the callback. Any Exception is logged and reported as
 * MODEL_PREP_ERROR.
 */
package ocr

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal class PrepareModels(
  private val callback: B4.k,
  private val engine: MobileOcrPlugin,
) {
  suspend fun run() {
    try {
      val models =
        withContext(Dispatchers.IO) {
          engine.loadModels()
        }
      withContext(Dispatchers.IO) {
        engine.engineMutex.withLock {
          // Checked under engineMutex, so concurrent or repeated calls keep the first sessions
          // rather than replacing them.
          if (engine.recognizer == null) {
            engine.recognizer = OcrSessions(engine.context, models)
          }
        }
      }
      callback.success(
        mapOf(
          "isReady" to true,
          "version" to MODEL_VERSION,
          "modelPath" to models.modelDir.absolutePath,
        ),
      )
    } catch (e: Exception) {
      Log.e(TAG, "Model preparation failed", e)
      callback.error("MODEL_PREP_ERROR", e.message ?: "Could not prepare models", null)
    }
  }

  private companion object {
    private const val TAG = "MobileOcrPlugin"
    private const val MODEL_VERSION = "pp-ocrv5-202410"
  }
}
