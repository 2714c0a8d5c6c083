/*
 * Tests the mobile_ocr channel end to end with the models writeModels puts in filesDir/mobile_ocr.
 * `bars` draws images whose dark bars the detection model finds as lines, and the recognition
 * model reads them as "a" or "b". prepareModels has to run before recognizeText or detectText, and
 * releaseModels closes the sessions again. Two tests call TextDetector.postProcess and
 * Quads.orderCorners directly, with no channel.
 */
package ocr

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.media.ExifInterface
import app.Engine
import geometry.Quads
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import testutil.OnnxModel
import testutil.OnnxModel.Companion.FLOAT
import java.io.File
import java.nio.FloatBuffer

/**
 * Writes a tiny model set: detection marks dark pixels, widened 16 px to each side so a row of bars is
 * one line; recognition reads each 8-px step of the 48-px line by its darkest pixel as blank (white),
 * "a" (black) or "b" (mid gray, with less confidence); with [turn], an angle classifier that always
 * says "rotated 180".
 */
fun writeModels(dir: File, turn: Boolean = false) {
  dir.mkdirs()
  // The score is 4 - 4 * (channel mean), so darker pixels score higher. Bars 12 px wide sit 40 px
  // apart, leaving 28 px gaps, and the 33-px max pool widens each bar 16 px per side, which closes
  // those gaps.
  OnnxModel().input("x", FLOAT, 1, 3, "h", "w").output("p", FLOAT)
    .floats("k", longArrayOf(1), -4f).floats("b", longArrayOf(1), 4f)
    .node("ReduceMean", listOf("x"), listOf("m"), "axes" to longArrayOf(1), "keepdims" to 1)
    .node("Mul", listOf("m", "k"), listOf("s")).node("Add", listOf("s", "b"), listOf("d"))
    .node("MaxPool", listOf("d"), listOf("w"), "kernel_shape" to longArrayOf(1, 33), "pads" to longArrayOf(0, 16, 0, 16))
    .node("Sigmoid", listOf("w"), listOf("p")).write(File(dir, "det.onnx"))
  // With n the negated mean of the darkest pixel in each 48x8 step, the logits are -6n-2, 6n-2 and
  // 0. Index 0 wins when n is well below zero and index 1 when it is well above. Index 2 wins near
  // zero, with a softmax of about 0.79 at n = 0.
  OnnxModel().input("x", FLOAT, 1, 3, 48, "w").output("p", FLOAT)
    .floats("k", longArrayOf(3), -6f, 6f, 0f).floats("b", longArrayOf(3), -2f, -2f, 0f)
    .node("ReduceMean", listOf("x"), listOf("m"), "axes" to longArrayOf(1), "keepdims" to 1)
    .node("Neg", listOf("m"), listOf("n"))
    .node("MaxPool", listOf("n"), listOf("d"), "kernel_shape" to longArrayOf(48, 8), "strides" to longArrayOf(48, 8))
    .node("Transpose", listOf("d"), listOf("t"), "perm" to longArrayOf(0, 1, 3, 2))
    .node("Mul", listOf("t", "k"), listOf("s")).node("Add", listOf("s", "b"), listOf("l"))
    .node("Softmax", listOf("l"), listOf("q"), "axis" to 3)
    .node("ReduceMean", listOf("q"), listOf("p"), "axes" to longArrayOf(1), "keepdims" to 0).write(File(dir, "rec.onnx"))
  // Multiplying the image mean by zero drops the input, so the output is always [0, 1] and the
  // second class always wins.
  if (turn) OnnxModel().input("x", FLOAT, 1, 3, 48, 192).output("p", FLOAT)
    .floats("z", longArrayOf(1), 0f).floats("b", longArrayOf(1, 2), 0f, 1f)
    .node("ReduceMean", listOf("x"), listOf("m"), "axes" to longArrayOf(1, 2, 3), "keepdims" to 0)
    .node("Mul", listOf("m", "z"), listOf("s")).node("Add", listOf("s", "b"), listOf("p")).write(File(dir, "cls.onnx"))
  // The two keys come after index 0, so indices 1 and 2 read as "a" and "b".
  File(dir, "keys.txt").writeText("a\nb\n")
}

@RunWith(RobolectricTestRunner::class)
class OcrTest {
  private val app = RuntimeEnvironment.getApplication()
  private val engine = Engine(app)
  private val models = File(app.filesDir, "mobile_ocr")
  /**
   * A mid-gray pixel falls between black and white, which gives the recognition model's "b".
   */
  private val gray = Color.rgb(128, 128, 128)

  private fun call(method: String, image: File? = null, boxes: Boolean = false) =
    engine.call("mobile_ocr", method, mapOf("imagePath" to image?.path, "includeBoxes" to boxes))

  /** A 300x150 white PNG with a row of 12x24 bars, 40 px apart, per list of colours; rows are 72 px apart. */
  private fun bars(vararg rows: List<Int>) = File(app.cacheDir, "bars.png").apply {
    val bitmap = Bitmap.createBitmap(300, 150, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap).apply { drawColor(Color.WHITE) }
    rows.forEachIndexed { row, colours ->
      colours.forEachIndexed { i, c -> canvas.drawRect(40f + 40 * i, 24f + 72 * row, 52f + 40 * i, 48f + 72 * row, Paint().apply { color = c }) }
    }
    outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
  }

  @Test
  fun prepareFailsOnAMissingModelAndIsReadyWithAll() {
    writeModels(models)
    // Without the recognition model, prepare fails, and its message names the missing file.
    File(models, "rec.onnx").delete()
    val failed = call("prepareModels")
    assertEquals("MODEL_PREP_ERROR", failed.code)
    assertTrue(failed.message!!.contains("rec.onnx"))
    // Writing the models again restores rec.onnx, so the same channel now answers ready with the
    // model directory.
    writeModels(models)
    val ready = call("prepareModels").value as Map<*, *>
    assertEquals(true, ready["isReady"])
    assertEquals(models.absolutePath, ready["modelPath"])
  }

  @Test
  fun recognisesBarsAsTextWithBoxesAndTurnsWhatTheAngleClassifierSays() {
    writeModels(models)
    val image = bars(listOf(Color.BLACK, Color.BLACK, gray))
    call("prepareModels")
    val reply = call("recognizeText", image, boxes = true).value as Map<*, *>
    // Black, black and gray read left to right as "aab".
    assertEquals("aab", reply["text"])
    val block = (reply["blocks"] as List<*>).single() as Map<*, *>
    assertTrue(block["confidence"] as Double in 0.9..1.0)
    val (tl, _, br, _) = (block["points"] as List<*>).map { (it as Map<*, *>).let { p -> PointF((p["x"] as Double).toFloat(), (p["y"] as Double).toFloat()) } }
    // The box must cover all three bars, from (40, 24) to (132, 48), and stay inside the 300x150
    // image.
    assertTrue("$tl $br", tl.x in 0f..40f && tl.y in 0f..24f && br.x in 132f..300f && br.y in 48f..150f)

    // The classifier file only takes effect after release and a new prepare. The line is then read
    // turned 180 degrees, so the gray bar comes first.
    writeModels(models, turn = true)
    call("releaseModels")
    call("prepareModels")
    assertEquals("baa", (call("recognizeText", image).value as Map<*, *>)["text"])
  }

  @Test
  fun detectKeepsOnlyConfidentLines() {
    writeModels(models)
    call("prepareModels")
    // The black row reads "aaa", and the gray row, read with less confidence, is left out of the
    // result.
    assertEquals(listOf("aaa"), call("detectText", bars(listOf(Color.BLACK, Color.BLACK, Color.BLACK), listOf(gray, gray, gray))).value)
  }

  @Test
  fun displayImageIsUprightCachedAndRenewedWhenTheSourceChanges() {
    val source = File(app.cacheDir, "photo.jpg")
    // Writes a JPEG of the given width and 32 px high, with its EXIF orientation set to a
    // 90-degree turn.
    fun write(width: Int) {
      source.outputStream().use { Bitmap.createBitmap(width, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
      ExifInterface(source.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "${ExifInterface.ORIENTATION_ROTATE_90}") }.saveAttributes()
    }
    write(64)
    val first = call("getDisplayImage", source).value as String
    val shown = BitmapFactory.decodeFile(first)
    // The 64x32 source is turned upright, so the display image is 32 wide and 64 high.
    assertEquals(32 to 64, shown.width to shown.height)
    // Overwriting the cached file shows that the next call answers the same path without writing
    // it again.
    File(first).writeText("kept")
    assertEquals(first, call("getDisplayImage", source).value)
    assertEquals("kept", File(first).readText())
    // A changed source gives a new path, and its 48-px width becomes the height after the turn.
    write(48)
    val renewed = call("getDisplayImage", source).value as String
    assertNotEquals(first, renewed)
    assertEquals(48, BitmapFactory.decodeFile(renewed).height)
  }

  @Test
  fun releaseClosesTheSessionsAndRecognitionThenFails() {
    val plugin = MobileOcrPlugin(app)
    engine.messenger.setMethodCallHandler("mobile_ocr", plugin)
    writeModels(models)
    call("prepareModels")
    // Keeps the sessions before release, since the plugin sets recognizer to null.
    val sessions = plugin.recognizer!!
    assertEquals("success", call("releaseModels").kind)
    assertNull(plugin.recognizer)
    // Running a closed session throws, which shows release closed it and did not only drop it.
    assertThrows(IllegalStateException::class.java) { sessions.recognitionSession.run(emptyMap()) }
    // With no sessions loaded, recognition fails with OCR_ERROR instead of preparing the models
    // again.
    assertEquals("OCR_ERROR", call("recognizeText", bars(listOf(Color.BLACK))).code)
  }

  @Test
  fun postProcessDropsSmallBlobsAndScalesTheBoxBack() {
    // A 64x32 map with a 2x2 blob and a 20x8 block at (10, 12), for a 128x64 input.
    val map = FloatArray(64 * 32) { i -> if ((i / 64 in 12..19 && i % 64 in 10..29) || (i / 64 in 2..3 && i % 64 in 50..51)) 1f else 0f }
    val boxes = ArrayList<List<PointF>>()
    OnnxTensor.createTensor(OrtEnvironment.getEnvironment(), FloatBuffer.wrap(map), longArrayOf(1, 1, 32, 64)).use {
      // The map is 64x32 and the input 128x64, so each coordinate scales back by 2.
      TextDetector.postProcess(it, 128, 64, 64, 32) { contour, _ -> boxes.add(contour.points); false }
    }
    // Pixel centres span 19x7; unclip widens each side by 19 * 7 * 1.5 / 52.
    val d = 19f * 7 * 1.5f / 52
    // Corners are in map pixels before scaling. With d = 199.5 / 52 ≈ 3.84, the top left is about
    // (6.16, 8.16), or (12.33, 16.33) after doubling.
    val expected = listOf(10 - d to 12 - d, 29 + d to 12 - d, 29 + d to 19 + d, 10 - d to 19 + d)
    // Only the 20x8 block gives a box; the 2x2 blob is too small to be kept.
    assertEquals(1, boxes.size)
    boxes[0].zip(expected).forEach { (p, e) -> assertEquals(e.first * 2, p.x, 0.01f); assertEquals(e.second * 2, p.y, 0.01f) }
  }

  @Test
  fun orderCornersGivesTopLeftTopRightBottomRightBottomLeft() {
    val tl = PointF(0f, 2f); val tr = PointF(10f, 0f); val br = PointF(12f, 8f); val bl = PointF(1f, 10f)
    // The quad is skewed, so no two corners share an x or a y, and the input order is shuffled.
    assertEquals(listOf(tl, tr, br, bl), Quads.orderCorners(listOf(br, tl, bl, tr)))
  }
}
