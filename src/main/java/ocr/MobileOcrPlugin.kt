/*
 * Serves the "mobile_ocr" channel; each call runs in a coroutine on Main and is handed to a task
 * object or answered inline. Recognition decodes the image and turns it upright by its EXIF
 * orientation. The detector then finds text quads, and each quad is cut into a strip 48 pixels
 * high. Strips the angle classifier calls upside down are flipped, and each strip is decoded into
 * text and a confidence. loadModels finds the model files once under its mutex and caches them,
 * while recognizeLines counts in-flight requests.
 */
package ocr

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PointF
import android.media.ExifInterface
import channel.CallHandler
import channel.MethodCall
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileNotFoundException
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.roundToInt

/** The OCR plug-in: its calls are listed in example/app/Example.kt. */
class MobileOcrPlugin(val context: Context) : CallHandler {
  val displayMutex = Mutex()
  val displayCache = HashMap<String, CachedImage>()
  val engineMutex = Mutex()
  /**
   * While this is null, recognizeLines throws IllegalStateException, so recognition needs prepared
   * models first.
   */
  @Volatile var recognizer: OcrSessions? = null
  val loadModelsMutex = Mutex()
  /**
   * Set only inside loadModels while loadModelsMutex is held.
   */
  var loadedModels: ModelFiles? = null
  /**
   * Raised for the whole span of each recognizeLines call and lowered in its finally, even when it
   * throws.
   */
  val activeRequests = AtomicInteger()
  /**
   * Calls begin on Main; of the methods shown, only recognizeText moves its work to IO.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

  override fun onMethodCall(call: MethodCall, result: B4.k) {
    // A missing imagePath becomes "", which the image-based tasks receive unchanged.
    val path = call.argument<String>("imagePath") ?: ""
    scope.launch {
      when (call.method) {
        "prepareModels" -> PrepareModels(result, this@MobileOcrPlugin).run()
        "recognizeText" -> RunOcr(result, path, this@MobileOcrPlugin, call.argument<Boolean>("includeBoxes") ?: false).run()
        "detectText" -> reply(result, "OCR_ERROR") { DetectText(this@MobileOcrPlugin, path).run() }
        "getDisplayImage" -> reply(result, "DISPLAY_IMAGE_ERROR") {
          val file = File(path)
          // For a missing file, File.lastModified and length both return 0.
          DisplayImageWriter(this@MobileOcrPlugin, path, path, file.lastModified(), file.length()).run()
        }
        "releaseModels" -> {
          ReleaseSessions(this@MobileOcrPlugin).run()
          // The reply is null once the release step returns.
          result.success(null)
        }
        else -> result.notImplemented()
      }
    }
  }

  /**
   * Any Exception from the job becomes an error with the given code and the exception's message,
   * with no details.
   */
  private suspend fun reply(result: B4.k, code: String, job: suspend () -> Any?) {
    try {
      result.success(job())
    } catch (e: Exception) {
      result.error(code, e.message, null)
    }
  }

  /** Finds the models in the files dir's "mobile_ocr": det.onnx, rec.onnx, optional cls.onnx, keys.txt. */
  suspend fun loadModels(): ModelFiles = loadModelsMutex.withLock {
    // After the first success, later calls return the cached files without checking the folder
    // again.
    loadedModels ?: run {
      val dir = File(context.filesDir, "mobile_ocr")
      // A required file that is missing throws FileNotFoundException naming its full path, while
      // cls.onnx is optional and becomes null.
      fun find(name: String) = File(dir, name).takeIf { it.isFile } ?: throw FileNotFoundException("Missing OCR model file: $dir/$name")
      // Each line of keys.txt becomes one dictionary entry.
      ModelFiles(dir, find("det.onnx"), find("rec.onnx"), File(dir, "cls.onnx").takeIf { it.isFile }, find("keys.txt").readLines())
    }.also { loadedModels = it }
  }

  fun rotateBitmapByExif(bitmap: Bitmap, path: String): Bitmap {
    // Only the three pure rotations are handled; every other orientation value, flips included,
    // returns the bitmap unchanged.
    val degrees = when (ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
      ExifInterface.ORIENTATION_ROTATE_90 -> 90f
      ExifInterface.ORIENTATION_ROTATE_180 -> 180f
      ExifInterface.ORIENTATION_ROTATE_270 -> 270f
      else -> return bitmap
    }
    // Returns a new bitmap, with width and height swapped for 90 and 270 degrees.
    return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, Matrix().apply { postRotate(degrees) }, true)
  }

  /**
   * Runs on the caller's thread. The result looks like {text: "a\nb", blocks: [{text, confidence,
   * points: [{x, y}...]}]}, and points appear only when includeBoxes is true.
   */
  fun recognizeDetailed(path: String, includeBoxes: Boolean): Map<String, Any> {
    val lines = recognizeLines(path)
    return mapOf(
      "text" to lines.joinToString("\n") { it.text },
      "blocks" to lines.map { line ->
        mapOf("text" to line.text, "confidence" to line.confidence.toDouble()) +
          if (includeBoxes) mapOf("points" to line.points.map { mapOf("x" to it.x.toDouble(), "y" to it.y.toDouble()) }) else emptyMap()
      },
    )
  }

  /**
   * Keeps lines whose confidence is at least minConfidence; for example, 0.5 keeps 0.5 and drops
   * 0.49.
   */
  suspend fun recognizeText(path: String, minConfidence: Float): List<String> = withContext(Dispatchers.IO) {
    recognizeLines(path).filter { it.confidence >= minConfidence }.map { it.text }
  }

  /** The lines read from the upright image, top to bottom, each with its corners in the image's pixels. */
  private fun recognizeLines(path: String): List<OcrLine> {
    activeRequests.incrementAndGet()
    try {
      val ocr = recognizer ?: throw IllegalStateException("OCR models are not prepared")
      // decodeFile gives null for an unreadable file, and this turns that into
      // IllegalArgumentException.
      val decoded = BitmapFactory.decodeFile(path) ?: throw IllegalArgumentException("Failed to decode image at path: $path")
      val bitmap = rotateBitmapByExif(decoded, path)
      val lines = ArrayList<OcrLine>()
      // The contour points are used as top-left, top-right, bottom-right, bottom-left, which is
      // the order cutUpright expects.
      ocr.detector.detect(bitmap) { contour, _ ->
        var line = cutUpright(bitmap, contour.points)
        if (ocr.isTurned(line)) line = Bitmap.createBitmap(line, 0, 0, line.width, line.height, Matrix().apply { postRotate(180f) }, false)
        val (text, confidence) = ocr.recognize(line)
        // Strips that decode to empty text are dropped.
        if (text.isNotEmpty()) lines.add(OcrLine(text, confidence, contour.points))
        false
      }
      // Lines are ordered by their first corner's y, then by its x.
      return lines.sortedWith(compareBy({ it.points[0].y }, { it.points[0].x }))
    } finally {
      activeRequests.decrementAndGet()
    }
  }

  /** Cuts the quad (top-left, top-right, bottom-right, bottom-left) out upright at height 48. */
  private fun cutUpright(bitmap: Bitmap, quad: List<PointF>): Bitmap {
    val (tl, tr, br, bl) = quad
    // The height is the longer of the two side edges.
    val height = max(hypot(bl.x - tl.x, bl.y - tl.y), hypot(br.x - tr.x, br.y - tr.y))
    // The width keeps the quad's aspect at height 48, with a minimum of 8. For example, a quad 200
    // wide and 40 high gives 200*48/40 = 240.
    val width = max(8, (max(hypot(tr.x - tl.x, tr.y - tl.y), hypot(br.x - bl.x, br.y - bl.y)) * 48 / height).roundToInt()).toFloat()
    val matrix = Matrix().apply {
      // Maps the four corners onto the strip's rectangle, which straightens a slanted quad.
      setPolyToPoly(floatArrayOf(tl.x, tl.y, tr.x, tr.y, br.x, br.y, bl.x, bl.y), 0, floatArrayOf(0f, 0f, width, 0f, width, 48f, 0f, 48f), 0, 4)
    }
    val line = Bitmap.createBitmap(width.toInt(), 48, Bitmap.Config.ARGB_8888)
    // Filtering is off, so pixels are sampled without smoothing.
    Canvas(line).drawBitmap(bitmap, matrix, Paint().apply { isFilterBitmap = false })
    return line
  }
}
