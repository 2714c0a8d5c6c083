package app.media

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Coroutine body for executing a Media3-backed edit.
 *
 * Reads the desired effects from [settings], runs the processing via
 * [runProcessing] on the main dispatcher, then forwards the output and the
 * applied-edits list to the callback via [applyEdits]. Failures are reported
 * through [handleFailure].
 *
 * Always clears [ProcessingContext.activeJob] in a `finally` clause.
 */
internal suspend fun mediaEditCoroutine(
    settings: EditSettings,
    context: ProcessingContext,
    sourceId: String,
    outputName: String,
    callback: ResultCallback
) {
    try {
        // Each value must be an Int or null; any other type throws ClassCastException, which the
        // catch below hands to handleFailure.
        val trimStartMs = (settings["trimStartMs"] as Int?)?.toLong()
        val trimEndMs = (settings["trimEndMs"] as Int?)?.toLong()
        val rotateDegrees = settings["rotateDegrees"] as Int?
        val cropX = settings["cropX"] as Int?
        val cropY = settings["cropY"] as Int?
        val cropWidth = settings["cropWidth"] as Int?
        val cropHeight = settings["cropHeight"] as Int?

        val steps = ProcessingStep(context)
        val outputPath = withContext(Dispatchers.Main) {
            runProcessing(
                context.media3Processor, sourceId, outputName,
                trimStartMs, trimEndMs, rotateDegrees, cropX, cropY, cropWidth, cropHeight,
                steps,
            )
        }

        // Labels depend only on which values are present: "Trim" needs trimStartMs, "Crop" needs
        // only cropX, and a 0 rotation adds nothing. For example, trimStartMs=500,
        // rotateDegrees=0, cropX=10 gives ["Trim", "Crop"].
        val appliedEdits = ArrayList<String>()
        if (trimStartMs != null) appliedEdits.add("Trim")
        if (rotateDegrees != null && rotateDegrees != 0) appliedEdits.add("Rotate")
        if (cropX != null) appliedEdits.add("Crop")

        withContext(Dispatchers.Main) {
            applyEdits(callback, outputName, outputPath, appliedEdits)
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            handleFailure(callback, e, context)
        }
    } finally {
        // Runs after success, failure or cancellation, so activeJob is always null once this body
        // exits.
        context.activeJob = null
    }
}
