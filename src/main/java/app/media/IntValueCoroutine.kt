package app.media

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ProcessingContext.intValueCoroutine(
    mapName: String,
    mediaId: String,
    timestampUsValue: Int,
    resultCallback: ResultCallback
) {
    try {
        try {
            val processor = this.media3Processor
            val reporter = this.stageReporter(2)
            val result = processor.process(
                mapName = mapName,
                mediaId = mediaId,
                singleTimestampUs = timestampUsValue,
                stageReporter = reporter
            )
            withContext(Dispatchers.Main) { deliverResult(resultCallback, result) }
        } catch (ex: Exception) {
            // Errors reach the callback on Main, same as results.
            withContext(Dispatchers.Main) { deliverError(resultCallback, ex) }
        }
    } finally {
        // Runs even when delivery throws or the coroutine is cancelled, so activeJob is always
        // released.
        this.activeJob = null
    }
}
