package app.media

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ProcessingContext.quadRangeCoroutine(
    mapName: String,
    mediaId: String,
    x0: Int,
    x1: Int,
    y0: Int,
    y1: Int,
    resultCallback: ResultCallback
) {
    try {
        try {
            val processor = this.media3Processor
            val reporter = this.stageReporter(3)
            val result = processor.processRegion(
                mapName = mapName,
                mediaId = mediaId,
                x0 = x0,
                x1 = x1,
                y0 = y0,
                y1 = y1,
                stageReporter = reporter
            )
            withContext(Dispatchers.Main) { deliverResult(resultCallback, result) }
        } catch (ex: Exception) {
            // Failures from processRegion go to the callback on Main instead of propagating.
            withContext(Dispatchers.Main) { deliverError(resultCallback, ex) }
        }
    } finally {
        // Cleared on every exit, so a failed or cancelled job never stays active.
        this.activeJob = null
    }
}
