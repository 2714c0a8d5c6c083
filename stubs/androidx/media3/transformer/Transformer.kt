// Stand-in for Media3's Transformer and ProgressHolder (androidx.media3.transformer): no registry serves
// Media3. It copies the input file to the output on a worker thread, reporting progress as it copies,
// and calls its listener when done (null) or failed; it takes the edit's values but does not re-encode.
package androidx.media3.transformer

import java.io.File
import kotlin.concurrent.thread

class ProgressHolder {
    var progress = 0
}

open class Transformer(private val listener: (Exception?) -> Unit) {
    @Volatile private var state = PROGRESS_STATE_NOT_STARTED
    @Volatile private var progress = 0

    fun start(inputPath: String, outputPath: String, edits: Map<String, Any?>) {
        state = PROGRESS_STATE_AVAILABLE
        thread {
            val error = try {
                val input = File(inputPath)
                input.inputStream().use { from ->
                    File(outputPath).outputStream().use { to ->
                        val buffer = ByteArray(65536)
                        var copied = 0L
                        while (true) {
                            val n = from.read(buffer)
                            if (n < 0) break
                            to.write(buffer, 0, n)
                            copied += n
                            progress = (copied * 100 / input.length()).toInt()
                        }
                    }
                }
                null
            } catch (e: Exception) {
                e
            }
            state = PROGRESS_STATE_NOT_STARTED
            listener(error)
        }
    }

    open fun getProgress(progressHolder: ProgressHolder): Int {
        if (state == PROGRESS_STATE_AVAILABLE) progressHolder.progress = progress
        return state
    }

    companion object {
        const val PROGRESS_STATE_NOT_STARTED = 0
        const val PROGRESS_STATE_WAITING_FOR_AVAILABILITY = 1
        const val PROGRESS_STATE_AVAILABLE = 2
        const val PROGRESS_STATE_UNAVAILABLE = 3
    }
}
