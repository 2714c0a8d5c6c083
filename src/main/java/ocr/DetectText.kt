/*
 * Passes one image path and the fixed value 0.9 to recognizeText.
 */
package ocr

internal class DetectText(
  private val engine: MobileOcrPlugin,
  private val path: String,
) {
  suspend fun run() = engine.recognizeText(path, 0.9f)
}
