/*
 * Samples a Media3 Transformer's progress on a fixed 100ms interval until the latch reaches zero,
 * logging each state and passing the available fraction to an optional listener.
 */
package app.media

import androidx.media3.transformer.ProgressHolder
import androidx.media3.transformer.Transformer
import kotlinx.coroutines.delay
import java.util.concurrent.CountDownLatch
import kotlin.math.roundToInt

/**
 * Polls [transformer] for progress updates every 100ms until [latch] reaches zero,
 * logging each state and forwarding numeric progress to [progressListener] when available.
 */
internal suspend fun transformerProgressPoller(
    latch: CountDownLatch,
    transformer: Transformer,
    logger: MediaProcessor,
    progressListener: ((Float) -> Unit)?
) {
    // The latch is only read here, so polling runs until its count is lowered elsewhere or the
    // coroutine is cancelled.
    while (latch.count > 0) {
        val progressHolder = ProgressHolder()
        val progressState = transformer.getProgress(progressHolder)
        when (progressState) {
            Transformer.PROGRESS_STATE_NOT_STARTED ->
                logger.log("Progress: Not started")
            Transformer.PROGRESS_STATE_WAITING_FOR_AVAILABILITY ->
                logger.log("Progress: Waiting for availability")
            Transformer.PROGRESS_STATE_AVAILABLE -> {
                // The holder gives a whole percentage, so 42 becomes 0.42f for the listener, and
                // the log rounds it back to 42%.
                val progress = progressHolder.progress / 100f
                logger.log("Progress: ${(progress * 100).roundToInt()}%")
                progressListener?.invoke(progress)
            }
            Transformer.PROGRESS_STATE_UNAVAILABLE ->
                logger.log("Progress: Unavailable")
        }
        // Suspends rather than blocks, so the latch is rechecked no more often than every 100ms.
        delay(100L)
    }
}
