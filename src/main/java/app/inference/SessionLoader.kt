/*
 * Creates sessionCount sessions for a model from one file and stores them by index in the model's
 * entry, then marks the entry loaded. Later calls for a loaded model only repeat SESSION_OK.
 */
package app.inference

import ai.onnxruntime.OrtSession
import callback.ResultCallback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ModelHost.loadSessions(model: ModelType, sessionCount: Int, modelPath: String, callback: ResultCallback) {
    val entry = sessions.getOrPut(model) { SessionEntry() }
    if (!entry.loaded) {
        for (i in 0 until sessionCount) {
            // Each session runs single-threaded with full optimization. The options object is
            // closed by use once the session exists.
            val session = OrtSession.SessionOptions().apply {
                setInterOpNumThreads(1)
                setIntraOpNumThreads(1)
                setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT)
            }.use { environment.createSession(modelPath, it) }
            if (session != null) entry.sessions[i] = session
        }
        entry.loaded = true
        entry.expected = sessionCount
        withContext(Dispatchers.Main) {
            callback(WorkerResult("SESSION_OK", 200))
        }
    } else {
        withContext(Dispatchers.Main) { callback(WorkerResult("SESSION_OK", 200)) }
    }
}
