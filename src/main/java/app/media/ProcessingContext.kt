/*
 * Serves the "app/media" channel. Each call launches its coroutine on an IO scope and records the
 * Job in activeJob, and the export coroutines clear it when they end. Media maps are read from
 * properties files in filesDir, and progress is logged as whole percentages. The top-level deliver
 * and handle helpers turn outcomes into replies with fixed error codes.
 */
package app.media

import android.content.Context
import channel.CallHandler
import channel.MethodCall
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import java.io.File
import java.util.Properties
import kotlin.math.roundToInt

typealias ResultCallback = B4.k
typealias EditSettings = Map<String, Any?>

/** The media plug-in: runs each call as a coroutine whose Job stays in [activeJob] until it ends. */
class ProcessingContext(val context: Context) : CallHandler {
    // Volatile, because start writes it on the calling thread while the coroutines clear it from
    // IO; it holds only the most recently started Job.
    @Volatile var activeJob: Job? = null
    val media3Processor = MediaProcessor(this)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** A media map: the properties file `name.properties` in the files dir, media id to file path. */
    fun loadMap(name: String): Map<String, String> {
        // For example, "media" reads filesDir/media.properties. A missing file throws from
        // reader().
        val map = File(context.filesDir, "$name.properties").reader().use { Properties().apply { load(it) } }
        // The Properties content is copied into a plain map of id to path.
        return map.stringPropertyNames().associateWith { map.getProperty(it) }
    }

    // For example, stage 1 at 0.256 logs "Stage 1: 26%".
    fun stageReporter(stage: Int): (Float) -> Unit = { media3Processor.log("Stage $stage: ${(it * 100).roundToInt()}%") }

    override fun onMethodCall(call: MethodCall, result: ResultCallback) {
        // Every argument is required, and arg is evaluated inside the launched block, so a missing
        // key throws there rather than in onMethodCall.
        fun <T> arg(key: String): T = call.argument<T>(key)!!
        when (call.method) {
            "fetchMap" -> start { fetchMapCoroutine(arg("mapName"), result) }
            "exportAt" -> start { exportAtCoroutine(arg("mapName"), arg("mediaId"), arg("timestampUs"), result) }
            "exportRange" -> start {
                // Read as Number, because the caller may send Int or Long; the example sends Ints
                // 0 and 2_000_000.
                exportRangeCoroutine(
                    arg("mapName"), arg("mediaId"), arg<Number>("startUs").toLong(), arg<Number>("endUs").toLong(), result
                )
            }
            "exportRegion" -> start {
                exportRegionCoroutine(arg("mapName"), arg("mediaId"), arg("x0"), arg("x1"), arg("y0"), arg("y1"), result)
            }
            "editMedia" -> start { mediaEditCoroutine(arg("settings"), this, arg("sourceId"), arg("outputName"), result) }
            else -> result.notImplemented()
        }
    }

    // Starts the Job only once activeJob holds it, so the coroutine's own clearing comes last.
    private fun start(block: suspend () -> Unit) {
        // LAZY keeps the coroutine from running before activeJob is assigned.
        val job = scope.launch(start = CoroutineStart.LAZY) { block() }
        activeJob = job
        job.start()
    }
}

internal fun deliverMap(callback: ResultCallback, map: Map<String, String>) = callback.success(map)

/**
 * Map failures reply with code MAP_ERROR and the exception's message, with no details.
 */
internal fun deliverMapError(callback: ResultCallback, ex: Exception) = callback.error("MAP_ERROR", ex.message, null)

internal fun deliverResult(callback: ResultCallback, outputPath: String) = callback.success(outputPath)

/**
 * Export failures reply with code PROCESSING_ERROR and no details.
 */
internal fun deliverError(callback: ResultCallback, ex: Exception) = callback.error("PROCESSING_ERROR", ex.message, null)

/**
 * A successful edit replies with a map holding outputName, outputPath and the list of applied
 * edits.
 */
internal fun applyEdits(callback: ResultCallback, outputName: String, outputPath: String, appliedEdits: List<String>) =
    callback.success(mapOf("outputName" to outputName, "outputPath" to outputPath, "appliedEdits" to appliedEdits))

/**
 * The failure is logged through the processor before the EDIT_FAILED reply.
 */
internal fun handleFailure(callback: ResultCallback, e: Exception, context: ProcessingContext) {
    context.media3Processor.log("Edit failed: $e")
    callback.error("EDIT_FAILED", e.message, null)
}
