/*
 * Serves the "app/inference" channel. It reads the model type, then runs loadSessions, predict or
 * releaseSessions in a coroutine on an IO scope, and each answers through a WorkerResult callback.
 * Sessions are held per model type in a SessionEntry, keyed by an Int index.
 */
package app.inference

import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import callback.ResultCallback
import channel.CallHandler
import channel.MethodCall
import channel.Result
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import java.util.concurrent.ConcurrentHashMap

/**
 * Code 200 becomes a success carrying message; any other code becomes an error whose code is the
 * number as text.
 */
data class WorkerResult(val message: String, val code: Int)

enum class ModelType { CLIP, MobileNetV3, YOLOv5Face, MobileFaceNet }

/**
 * Its map is concurrent because calls run on IO coroutines and may overlap.
 */
class SessionEntry {
    val sessions: MutableMap<Int, OrtSession> = ConcurrentHashMap()
    var loaded = false
    var expected = 0
}

/** The inference plug-in: loads ONNX sessions per model type, predicts with one and releases them. */
class ModelHost : CallHandler {
    val sessions: MutableMap<ModelType, SessionEntry> = ConcurrentHashMap()
    val environment: OrtEnvironment = OrtEnvironment.getEnvironment()
    val tag = "ModelHost"
    /**
     * With a SupervisorJob, one failing call's coroutine does not cancel the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** The output's rows flattened into one array, row after row. */
    fun postProcess(rows: Array<FloatArray>): FloatArray = rows.flatMap { it.asList() }.toFloatArray()

    override fun onMethodCall(call: MethodCall, result: Result) {
        // For example, WorkerResult("ok", 200) replies success("ok"), while WorkerResult("x", 500)
        // replies error("500", "x", null).
        val reply: ResultCallback = {
            if (it.code == 200) result.success(it.message) else result.error(it.code.toString(), it.message, null)
        }
        // valueOf throws for an unknown name before anything is launched; a missing modelType
        // leaves model null.
        val model = call.argument<String>("modelType")?.let { ModelType.valueOf(it) }
        when (call.method) {
            "loadSessions" -> scope.launch {
                loadSessions(model!!, call.argument<Int>("sessionCount")!!, call.argument<String>("modelPath")!!, reply)
            }
            "predict" -> scope.launch {
                // Only batchId is required here; floatData, intData and byteData may each be null,
                // and the example sends only intData.
                predict(model!!, call.argument<Int>("batchId")!!, call.argument("floatData"), call.argument("intData"), call.argument("byteData"), reply)
            }
            "releaseSessions" -> scope.launch { releaseSessions(model!!, reply) }
            else -> result.notImplemented()
        }
    }
}
