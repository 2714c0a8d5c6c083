package ocr

import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Waits up to 5s for in-flight requests to finish, then closes the ONNX Runtime
 * sessions under engineMutex and drops the loaded models under loadModelsMutex.
 */
internal class ReleaseSessions(
  private val ownerEngine: MobileOcrPlugin,
) {
  suspend fun run() {
    with(ownerEngine) {
      // The wait is bounded: after 5000 ms the sessions are closed even if requests are still
      // active.
      withTimeoutOrNull(5000L) {
        while (activeRequests.get() > 0) delay(50)
      }

      engineMutex.withLock {
        recognizer?.let { ocr ->
          ocr.detectionSession.close()
          ocr.recognitionSession.close()
          ocr.angleSession?.close()
        }
        // Cleared under the same lock that closed the sessions.
        recognizer = null
      }

      loadModelsMutex.withLock {
        loadedModels = null
      }
    }
  }
}
