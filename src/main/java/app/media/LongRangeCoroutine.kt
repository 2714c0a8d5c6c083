package app.media

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ProcessingContext.longRangeCoroutine(
    mapName: String,
    mediaId: String,
    offsetA: Long,
    offsetB: Long,
    resultCallback: ResultCallback
) {
    try {
        try {
            val processor = this.media3Processor
            val reporter = this.stageReporter(1)
            val result = processor.process(
                mapName = mapName,
                mediaId = mediaId,
                rangeStartUs = offsetA,
                rangeEndUs = offsetB,
                stageReporter = reporter
            )
            // The callback is invoked only on Main.
            withContext(Dispatchers.Main) { deliverResult(resultCallback, result) }
        } catch (ex: Exception) {
            withContext(Dispatchers.Main) { deliverError(resultCallback, ex) }
        }
    } finally {
        // Cleared on every exit, including cancellation or a throwing callback, so a finished job
        // is never left marked active.
        this.activeJob = null
    }
}
