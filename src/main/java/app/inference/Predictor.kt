/*
 * Runs one inference on the session stored under the model and batchId, then reports the
 * post-processed output or an error to the callback on the main dispatcher. The input tensor is
 * built from whichever data array is non-null, with a shape that depends on the model. The tensor
 * and the result are closed on every path.
 */
package app.inference

import ai.onnxruntime.OnnxJavaType
import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtException
import ai.onnxruntime.OrtSession
import android.util.Log
import callback.ResultCallback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.nio.FloatBuffer
import java.nio.IntBuffer
import java.util.LinkedHashMap

suspend fun ModelHost.predict(model: ModelType, batchId: Int, floatData: FloatArray?, intData: IntArray?, byteData: ByteArray?, callback: ResultCallback) {
    // Both lookups are null-aware, so an unknown model or a batchId with no session gets the 500
    // reply below.
    val session = sessions[model]?.sessions?.get(batchId)
    if (session == null) {
        withContext(Dispatchers.Main) {
            callback(WorkerResult("Session not loaded for batch $batchId", 500))
        }
        return
    }
    var tensor: OnnxTensor? = null
    var results: OrtSession.Result? = null
    try {
        // All shapes are fixed except MobileFaceNet's batch size, which is floatData.size / 37632:
        // for example, 75264 floats give [2, 112, 112, 3]. A null floatData there throws at the
        // !!.
        val shape = when (model) {
            ModelType.CLIP -> longArrayOf(1, 77)
            ModelType.MobileNetV3 -> longArrayOf(1, 3, 256, 256)
            ModelType.YOLOv5Face -> longArrayOf(1, 3, 640, 640)
            // Batch size is the number of 112x112x3 face crops in the input.
            ModelType.MobileFaceNet -> longArrayOf(floatData!!.size.toLong() / (112 * 112 * 3), 112, 112, 3)
        }
        // Float data is checked first, then int, then byte, and byte input is typed UINT8. An
        // element count that doesn't match the shape makes createTensor fail.
        tensor = when {
            floatData != null -> OnnxTensor.createTensor(environment, FloatBuffer.wrap(floatData), shape)
            intData != null -> OnnxTensor.createTensor(environment, IntBuffer.wrap(intData), shape)
            byteData != null -> OnnxTensor.createTensor(environment, java.nio.ByteBuffer.wrap(byteData), shape, OnnxJavaType.UINT8)
            else -> throw IllegalArgumentException("No input data provided")
        }
        val inputs = LinkedHashMap<String, OnnxTensor>()
        val inputName = if (model == ModelType.MobileFaceNet) "img_inputs" else "input"
        inputs[inputName] = tensor
        results = session.run(inputs)
        // The YOLOv5Face output is 3D, so only its first batch element is post-processed, while
        // other models pass their 2D output whole.
        if (model == ModelType.YOLOv5Face) {
            @Suppress("UNCHECKED_CAST")
            val output3D = results[0].value as Array<Array<FloatArray>>
            val detections = postProcess(output3D[0])
            withContext(Dispatchers.Main) { callback(WorkerResult(detections.contentToString(), 200)) }
        } else {
            @Suppress("UNCHECKED_CAST")
            val rawOutput = results[0].value as Array<FloatArray>
            val processed = postProcess(rawOutput)
            withContext(Dispatchers.Main) { callback(WorkerResult(processed.contentToString(), 200)) }
        }
    } catch (e: OrtException) {
        // ONNX Runtime errors are reported without logging.
        withContext(Dispatchers.Main) { callback(WorkerResult(e.message ?: "Prediction failed", 500)) }
    } catch (e: Exception) {
        Log.e(tag, "Error during prediction: ${e.message}", e)
        withContext(Dispatchers.Main) { callback(WorkerResult(e.message ?: "Prediction error", 500)) }
    } finally {
        // Results are closed before the tensor they were computed from.
        results?.close()
        tensor?.close()
    }
}
