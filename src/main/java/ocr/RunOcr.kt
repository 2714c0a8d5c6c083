/*
 * Runs detailed OCR on one image on the IO dispatcher and sends the result, or an OCR_ERROR, to
 * the callback.
 */
package ocr

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class RunOcr(
  private val callback: B4.k,
  private val imagePath: String,
  private val engine: MobileOcrPlugin,
  private val includeBoxes: Boolean,
) {
  suspend fun run() {
    try {
      val result =
        withContext(Dispatchers.IO) {
          engine.recognizeDetailed(imagePath, includeBoxes)
        }
      callback.success(result)
    } catch (e: Exception) {
      Log.e(TAG, "OCR processing failed for $imagePath", e)
      // Uses a fixed message when the exception has none.
      callback.error("OCR_ERROR", e.message ?: "Could not process image", null)
    }
  }

  private companion object {
    private const val TAG = "MobileOcrPlugin"
  }
}
