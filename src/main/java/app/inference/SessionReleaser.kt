/*
 * Closes and removes a model's sessions and clears loaded so they can be reloaded. It replies even
 * for unknown models.
 */
package app.inference

import callback.ResultCallback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ModelHost.releaseSessions(model: ModelType, callback: ResultCallback) {
    sessions[model]?.apply {
        sessions.forEach { (_, sess) -> sess.close() }
        sessions.clear()
        loaded = false
    }
    withContext(Dispatchers.Main) { callback(WorkerResult("CACHE_CLEARED", 200)) }
}
