/*
 * Exports the region given by x0, x1, y0 and y1 through processRegion, delivers the outcome to the
 * callback on the main dispatcher, and clears activeJob on every exit.
 */
package app.media

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ProcessingContext.exportRegionCoroutine(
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
            // The coordinates are passed on unchecked, so any exception processRegion raises for
            // them reaches deliverError.
            val result = media3Processor.processRegion(
                mapName = mapName,
                mediaId = mediaId,
                x0 = x0,
                x1 = x1,
                y0 = y0,
                y1 = y1,
                stageReporter = stageReporter(3)
            )
            withContext(Dispatchers.Main) { deliverResult(resultCallback, result) }
        } catch (ex: Exception) {
            withContext(Dispatchers.Main) { deliverError(resultCallback, ex) }
        }
    } finally {
        this.activeJob = null
    }
}
