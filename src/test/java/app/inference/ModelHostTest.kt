/*
 * Tests the inference channel through an Engine, checking each Reply against the exact value or
 * error. Each test first loads sessions for a model type from a tiny ONNX file, then sends predict
 * or releaseSessions with a batch id and input data. The companion writes those files once,
 * lazily, for every test in the class. CLIP's model casts 77 ints to floats, and the other three
 * average their input over some axes, so each expected output is easy to work out.
 */
package app.inference

import app.Engine
import app.Reply
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import testutil.OnnxModel
import testutil.OnnxModel.Companion.FLOAT
import testutil.OnnxModel.Companion.INT32
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ModelHostTest {
    private val engine = Engine(RuntimeEnvironment.getApplication())

    /**
     * Sends the model type by its enum name, with any extra pairs spread into the same argument
     * map.
     */
    private fun call(method: String, model: ModelType, vararg args: Pair<String, Any>) =
        engine.call("app/inference", method, mapOf("modelType" to model.name, *args))

    /**
     * Passes the path of the model file written by the companion; the `!!` holds because `models`
     * has every type the tests use.
     */
    private fun load(model: ModelType, count: Int) = call("loadSessions", model, "sessionCount" to count, "modelPath" to models[model]!!.path)

    /**
     * Error replies from the channel carry the code "500" and no details.
     */
    private fun failed(message: String) = Reply("error", null, "500", message)

    @Test
    fun loadThenPredictGivesTheFlattenedOutput() {
        // Each input makes the output 0, 1, 2, ... row after row (MobileFaceNet: two crops, so two rows).
        val inputs = mapOf(
            ModelType.CLIP to ("intData" to IntArray(77) { it }),
            ModelType.MobileNetV3 to ("floatData" to FloatArray(3 * 256 * 256) { (it / 65536).toFloat() }),
            ModelType.YOLOv5Face to ("floatData" to FloatArray(3 * 640 * 640) { (it / 640).toFloat() }),
            ModelType.MobileFaceNet to ("floatData" to FloatArray(2 * 37632) { (it % 3 + it / 37632 * 3).toFloat() }),
        )
        // The output lengths follow from the models. CLIP casts 77 values. MobileNetV3 averages
        // each of its 3 channels of 65536 equal values, giving 0, 1, 2. YOLOv5Face averages along
        // rows of 640 equal values, giving 3 * 640 = 1920 values. MobileFaceNet averages two
        // 112x112x3 crops per channel, giving 0..2 and then 3..5.
        val sizes = mapOf(ModelType.CLIP to 77, ModelType.MobileNetV3 to 3, ModelType.YOLOv5Face to 1920, ModelType.MobileFaceNet to 6)
        for ((model, input) in inputs) {
            assertEquals(Reply("success", "SESSION_OK"), load(model, 1))
            // The success value is compared as the text of a float array, such as "[0.0, 1.0,
            // 2.0]" for MobileNetV3.
            val expected = FloatArray(sizes[model]!!) { it.toFloat() }.contentToString()
            assertEquals(model.name, Reply("success", expected), call("predict", model, "batchId" to 0, input))
        }
    }

    @Test
    fun releaseThenPredictIsNotLoaded() {
        load(ModelType.CLIP, 1)
        // Release answers CACHE_CLEARED, and afterwards batch 0 counts as unloaded, even though it
        // was loaded before.
        assertEquals(Reply("success", "CACHE_CLEARED"), call("releaseSessions", ModelType.CLIP))
        assertEquals(failed("Session not loaded for batch 0"), call("predict", ModelType.CLIP, "batchId" to 0, "intData" to IntArray(77)))
    }

    @Test
    fun repeatLoadKeepsTheFirstCountAndMissingSlotsAreNotLoaded() {
        load(ModelType.CLIP, 2)
        // The second load still answers SESSION_OK, but only slots 0 and 1 from the first count of
        // 2 exist, so batch 2 fails.
        assertEquals(Reply("success", "SESSION_OK"), load(ModelType.CLIP, 3))
        assertEquals("success", call("predict", ModelType.CLIP, "batchId" to 1, "intData" to IntArray(77)).kind)
        assertEquals(failed("Session not loaded for batch 2"), call("predict", ModelType.CLIP, "batchId" to 2, "intData" to IntArray(77)))
    }

    @Test
    fun predictWithoutInputDataFails() {
        load(ModelType.CLIP, 1)
        load(ModelType.MobileFaceNet, 1)
        // With neither intData nor floatData in the arguments, the call fails before any session
        // runs.
        assertEquals(failed("No input data provided"), call("predict", ModelType.CLIP, "batchId" to 0))
        // MobileFaceNet reads its batch from floatData, so other data fails too.
        assertEquals(failed("Prediction error"), call("predict", ModelType.MobileFaceNet, "batchId" to 0, "intData" to IntArray(37632)))
    }

    companion object {
        /**
         * Builds a model whose output keeps no reduced axes and leaves its shape to the runtime.
         * An example is a 1x3x256x256 input averaged over axes 2 and 3, which gives three values.
         */
        private fun mean(input: String, vararg dims: Any, axes: LongArray) = OnnxModel().input(input, FLOAT, *dims)
            .output("output", FLOAT).node("ReduceMean", listOf(input), listOf("output"), "axes" to axes, "keepdims" to 0)

        /**
         * Files are temp files deleted when the JVM exits. The map holds the written File for each
         * type, so `load` only needs its path.
         */
        val models by lazy {
            mapOf(
                ModelType.CLIP to OnnxModel().input("input", INT32, 1, 77).output("output", FLOAT, 1, 77)
                    .node("Cast", listOf("input"), listOf("output"), "to" to FLOAT),
                ModelType.MobileNetV3 to mean("input", 1, 3, 256, 256, axes = longArrayOf(2, 3)),
                ModelType.YOLOv5Face to mean("input", 1, 3, 640, 640, axes = longArrayOf(3)),
                ModelType.MobileFaceNet to mean("img_inputs", "n", 112, 112, 3, axes = longArrayOf(1, 2)),
            ).mapValues { (type, model) -> model.write(File.createTempFile(type.name, ".onnx").apply { deleteOnExit() }) }
        }
    }
}
