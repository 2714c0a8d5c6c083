package ocr

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import android.content.Context
import android.graphics.Bitmap
import android.graphics.PointF
import java.io.File
import java.nio.FloatBuffer

class ContourResult(val points: List<PointF>)

data class CachedImage(val path: String, val lastModified: Long, val size: Long)

/** The model files found in [modelDir]; [characters] are the dictionary's lines (blank is index 0). */
class ModelFiles(val modelDir: File, val detection: File, val recognition: File, val angle: File?, val characters: List<String>)

class OcrLine(val text: String, val confidence: Float, val points: List<PointF>)

@Suppress("UNCHECKED_CAST")
class OcrSessions(val context: Context, val models: ModelFiles) {
  private val env = OrtEnvironment.getEnvironment()
  val detectionSession: OrtSession = env.createSession(models.detection.path)
  val recognitionSession: OrtSession = env.createSession(models.recognition.path)
  val angleSession: OrtSession? = models.angle?.let { env.createSession(it.path) }
  val detector = TextDetector(detectionSession, env)

  /** True when the angle classifier says the line (scaled to 192x48) is upside down. */
  fun isTurned(line: Bitmap): Boolean {
    val session = angleSession ?: return false
    val p = run(session, Bitmap.createScaledBitmap(line, 192, 48, true)) as Array<FloatArray>
    return p[0][1] > p[0][0]
  }

  /** CTC greedy decoding: repeats merge, blanks drop; the confidence is the mean of the kept steps. */
  fun recognize(line: Bitmap): Pair<String, Float> {
    val steps = (run(recognitionSession, line) as Array<Array<FloatArray>>)[0]
    val text = StringBuilder()
    var sum = 0f
    var kept = 0
    var last = 0
    for (step in steps) {
      val best = step.indices.maxBy { step[it] }
      if (best != 0 && best != last) {
        text.append(models.characters[best - 1])
        sum += step[best]
        kept++
      }
      last = best
    }
    return text.toString() to if (kept == 0) 0f else sum / kept
  }

  /** Runs [session] on the bitmap as "x" [1,3,H,W], RGB scaled to -1..1. */
  private fun run(session: OrtSession, bitmap: Bitmap): Any {
    val w = bitmap.width
    val h = bitmap.height
    val pixels = IntArray(w * h).also { bitmap.getPixels(it, 0, w, 0, 0, w, h) }
    val floats = FloatArray(3 * w * h)
    for (i in pixels.indices) for (c in 0..2) floats[c * w * h + i] = (pixels[i] shr (16 - 8 * c) and 0xFF) / 127.5f - 1f
    return OnnxTensor.createTensor(env, FloatBuffer.wrap(floats), longArrayOf(1, 3, h.toLong(), w.toLong())).use { x ->
      session.run(mapOf("x" to x)).use { it[0].value }
    }
  }
}
