/*
 * Turns export requests into Transformer runs. Each process variant packs its parameters into an
 * edits map, and exportItem looks the media id up in the context's media map and names the output.
 * export then runs the Transformer into the cache dir and returns the output's path. A failure
 * handed to the Transformer's callback is rethrown after transformerProgressPoller returns.
 */
package app.media

import android.util.Log
import androidx.media3.transformer.Transformer
import java.io.File
import java.util.concurrent.CountDownLatch

/** Exports a media item of a media map through a Transformer into the cache dir, returning the output's path. */
class MediaProcessor(private val context: ProcessingContext) {
    fun log(message: String) {
        Log.d("MediaProcessor", message)
    }

    /**
     * A single timestamp becomes only startUs; for example, 1_000_000 gives edits
     * {startUs=1000000}.
     */
    suspend fun process(mapName: String, mediaId: String, singleTimestampUs: Int, stageReporter: (Float) -> Unit) =
        exportItem(mapName, mediaId, mapOf("startUs" to singleTimestampUs), stageReporter)

    suspend fun process(
        mapName: String, mediaId: String, rangeStartUs: Long, rangeEndUs: Long, stageReporter: (Float) -> Unit
    ) = exportItem(mapName, mediaId, mapOf("startUs" to rangeStartUs, "endUs" to rangeEndUs), stageReporter)

    suspend fun processRegion(
        mapName: String, mediaId: String, x0: Int, x1: Int, y0: Int, y1: Int, stageReporter: (Float) -> Unit
    ) = exportItem(mapName, mediaId, mapOf("x0" to x0, "x1" to x1, "y0" to y0, "y1" to y1), stageReporter)

    /**
     * The export coroutines catch the IllegalArgumentException for an unknown id and reply with it
     * as PROCESSING_ERROR.
     */
    private suspend fun exportItem(mapName: String, mediaId: String, edits: Map<String, Any?>, reporter: (Float) -> Unit): String {
        val input = context.loadMap(mapName)[mediaId] ?: throw IllegalArgumentException("Unknown media id: $mediaId")
        // The edit values are joined in map order. For example, id "clip" with startUs 0, endUs
        // 2000000 and input "a.mp4" gives "clip-0-2000000.mp4".
        return export(input, "$mediaId-${edits.values.joinToString("-")}.${File(input).extension}", edits, reporter)
    }

    internal suspend fun export(inputPath: String, outputName: String, edits: Map<String, Any?>, reporter: (Float) -> Unit): String {
        val output = File(context.context.cacheDir, outputName)
        // The latch is counted down by the Transformer's completion callback, which also stores
        // whatever it is passed in failure.
        val latch = CountDownLatch(1)
        var failure: Exception? = null
        val transformer = Transformer { failure = it; latch.countDown() }
        // transformerProgressPoller receives the latch, the transformer and the reporter, and
        // failure is only read after it returns.
        transformer.start(inputPath, output.path, edits)
        transformerProgressPoller(latch, transformer, this, reporter)
        // A stored failure propagates to the caller, and no path is returned.
        failure?.let { throw it }
        return output.path
    }
}

/** The edit's progress listener: logs the edit's progress as stage 4. */
class ProcessingStep(context: ProcessingContext) : (Float) -> Unit by context.stageReporter(4)

/** The edit's export: the source file's path through the shared export, answering the output's path. */
internal suspend fun runProcessing(
    processor: MediaProcessor, sourceId: String, outputName: String, trimStartMs: Long?, trimEndMs: Long?,
    rotateDegrees: Int?, cropX: Int?, cropY: Int?, cropWidth: Int?, cropHeight: Int?, steps: ProcessingStep
) = processor.export(
    sourceId, outputName,
    mapOf(
        "trimStartMs" to trimStartMs, "trimEndMs" to trimEndMs, "rotateDegrees" to rotateDegrees, "cropX" to cropX,
        "cropY" to cropY, "cropWidth" to cropWidth, "cropHeight" to cropHeight
    ),
    steps
)
