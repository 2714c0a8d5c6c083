/*
 * Exports the media between rangeStartUs and rangeEndUs, then reports the result or any processing
 * exception to the callback on the main dispatcher, clearing activeJob afterward.
 */
package app.media

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ProcessingContext.exportRangeCoroutine(
    mapName: String,
    mediaId: String,
    rangeStartUs: Long,
    rangeEndUs: Long,
    resultCallback: ResultCallback
) {
    try {
        try {
            val result = media3Processor.process(
                mapName = mapName,
                mediaId = mediaId,
                rangeStartUs = rangeStartUs,
                rangeEndUs = rangeEndUs,
                stageReporter = stageReporter(1)
            )
            withContext(Dispatchers.Main) { deliverResult(resultCallback, result) }
        } catch (ex: Exception) {
            withContext(Dispatchers.Main) { deliverError(resultCallback, ex) }
        }
    } finally {
        // The outer finally clears activeJob even when deliverError itself throws.
        this.activeJob = null
    }
}
