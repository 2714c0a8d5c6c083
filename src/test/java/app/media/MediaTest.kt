/*
 * Tests the media channel with a ProcessingContext registered on the engine's messenger under
 * "app/media". A five-byte clip is written to filesDir, and media.properties names it "clip", so
 * the mapName "media" and the mediaId "clip" lead to it. Every `call` waits for the plugin's
 * activeJob to clear and fails if it does not. Exports and edits write a copy of the clip into
 * cacheDir under a name built from their arguments. The last test drives transformerProgressPoller
 * directly with a fake Transformer.
 */
package app.media

import androidx.media3.transformer.ProgressHolder
import androidx.media3.transformer.Transformer
import app.Engine
import app.Reply
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class MediaTest {
    private val app = RuntimeEnvironment.getApplication()
    private val engine = Engine(app)
    /**
     * Registering this instance makes the test calls reach the plugin whose activeJob `call`
     * watches.
     */
    private val plugin = ProcessingContext(app).also { engine.messenger.setMethodCallHandler("app/media", it) }
    private val bytes = byteArrayOf(1, 2, 3, 4, 5)
    private val clip = File(app.filesDir, "clip.mp4").apply { writeBytes(bytes) }

    init {
        // Uses the properties format, key=path; fetchMap with mapName "media" answers these
        // entries as a map.
        File(app.filesDir, "media.properties").writeText("clip=${clip.path}")
    }

    /** Sends the call as a Dart app does, then sees activeJob cleared. */
    private fun call(method: String, arguments: Map<String, Any?>) = engine.call("app/media", method, arguments).also {
        // Waits up to 100 * 10 ms, about one second, for the job to finish before asserting that
        // it is gone.
        repeat(100) { if (plugin.activeJob != null) Thread.sleep(10) }
        assertNull(plugin.activeJob)
    }

    @Test
    fun fetchMap() {
        val map = Reply("success", mapOf("clip" to clip.path))
        // A new Engine, whose messenger this test never touched, answers the same map.
        assertEquals(map, Engine(app).call("app/media", "fetchMap", mapOf("mapName" to "media")))
        assertEquals(map, call("fetchMap", mapOf("mapName" to "media")))
        // A map name with no properties file answers the MAP_ERROR code.
        assertEquals("MAP_ERROR", call("fetchMap", mapOf("mapName" to "none")).code)
    }

    @Test
    fun exportsWriteTheirOutputAndAnswerItsPath() {
        // Each export's output name is the media id followed by its numbers in argument order. For
        // example, the range 0 to 5_000_000_000 becomes clip-0-5000000000.mp4, keeping the full
        // Long.
        for ((method, arguments, name) in listOf(
            Triple("exportAt", mapOf("timestampUs" to 1000), "clip-1000.mp4"),
            Triple("exportRange", mapOf("startUs" to 0, "endUs" to 5_000_000_000L), "clip-0-5000000000.mp4"),
            Triple("exportRegion", mapOf("x0" to 1, "x1" to 9, "y0" to 2, "y1" to 8), "clip-1-9-2-8.mp4"),
        )) {
            val output = File(app.cacheDir, name)
            assertEquals(Reply("success", output.path), call(method, arguments + mapOf("mapName" to "media", "mediaId" to "clip")))
            assertArrayEquals(bytes, output.readBytes())
        }
        // A media id missing from the map fails with PROCESSING_ERROR, not MAP_ERROR.
        val unknown = call("exportAt", mapOf("mapName" to "media", "mediaId" to "none", "timestampUs" to 0))
        assertEquals("PROCESSING_ERROR", unknown.code)
    }

    @Test
    fun editAnswersOutputAndAppliedEdits() {
        val edit = mapOf("sourceId" to clip.path, "outputName" to "edited.mp4")
        val output = File(app.cacheDir, "edited.mp4")
        // Only Trim and Crop are listed: trimStartMs and cropX are set, while a rotation of 0
        // degrees adds no edit.
        val applied = mapOf("outputName" to "edited.mp4", "outputPath" to output.path, "appliedEdits" to listOf("Trim", "Crop"))
        val settings = mapOf("trimStartMs" to 500, "rotateDegrees" to 0, "cropX" to 10)
        assertEquals(Reply("success", applied), call("editMedia", edit + ("settings" to settings)))
        assertArrayEquals(bytes, output.readBytes())
        // A crop value sent as text instead of a number makes the edit fail with EDIT_FAILED.
        assertEquals("EDIT_FAILED", call("editMedia", edit + ("settings" to mapOf("cropX" to "10"))).code)
    }

    @Test
    fun pollerLogsEachStateAndForwardsProgressUntilTheLatch() {
        val latch = CountDownLatch(1)
        // getProgress returns these states one per poll, and counting down the latch after the
        // last one ends the poller.
        val states = ArrayDeque(listOf(0, 1, 2, 3))
        val transformer = object : Transformer({}) {
            override fun getProgress(progressHolder: ProgressHolder): Int {
                progressHolder.progress = 45
                return states.removeFirst().also { if (states.isEmpty()) latch.countDown() }
            }
        }
        val progress = ArrayList<Float>()
        // Only the state that reports a percentage forwards progress, as 45 / 100 = 0.45. Each
        // state also writes one log line under the MediaProcessor tag.
        runBlocking { transformerProgressPoller(latch, transformer, plugin.media3Processor) { progress.add(it) } }
        assertEquals(listOf(0.45f), progress)
        val logs = listOf("Progress: Not started", "Progress: Waiting for availability", "Progress: 45%", "Progress: Unavailable")
        assertEquals(logs, ShadowLog.getLogsForTag("MediaProcessor").map { it.msg })
    }
}
