/*
 * Runs a single-timestamp export and hands the outcome to the callback on the main dispatcher,
 * whether processing succeeds or throws.
 */
package app.media

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ProcessingContext.exportAtCoroutine(
    mapName: String,
    mediaId: String,
    timestampUs: Int,
    resultCallback: ResultCallback
) {
    try {
        try {
            val result = media3Processor.process(
                mapName = mapName,
                mediaId = mediaId,
                singleTimestampUs = timestampUs,
                stageReporter = stageReporter(2)
            )
            // An exception thrown by deliverResult is also caught below and routed to
            // deliverError.
            withContext(Dispatchers.Main) { deliverResult(resultCallback, result) }
        } catch (ex: Exception) {
            withContext(Dispatchers.Main) { deliverError(resultCallback, ex) }
        }
    } finally {
        // Cleared on every exit, including a throwing delivery.
        this.activeJob = null
    }
}
