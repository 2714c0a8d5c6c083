/*
 * Tests PigeonHandlers, where the kind passed to the constructor picks what `apply` does. Kind 10
 * turns WorkSpecRecord lists into WorkStatus lists, kinds 20 to 28 convert media3 values to and
 * from Bundles, 9 returns its input and 18 takes only null. The tests also cover provideSurface,
 * checked through TextureShadow, and the key holders and stores made by kinds 12 to 15. Each
 * `apply` call builds a new handler, so no state carries over between calls.
 */
package pigeon

import android.graphics.SurfaceTexture
import android.net.Uri
import android.os.Bundle
import android.util.Size
import androidx.media3.common.Format
import androidx.media3.common.Label
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.StreamKey
import androidx.media3.common.Timeline
import camera.TextureOutput
import keystore.AndroidKeyStore
import legacy.LegacyKeyStoreHolder
import legacy.LegacySecureStore
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import persistence.WorkSpecRecord
import work.BackoffPolicy
import work.Periodicity
import work.WorkData
import work.WorkStatus
import java.security.Security
import java.util.UUID

/** Records what Robolectric's SurfaceTexture drops: the buffer size and the release. */
@Implements(SurfaceTexture::class)
class TextureShadow {
    /**
     * Set by setDefaultBufferSize; stays null if the handler never sizes the texture.
     */
    var size: Size? = null
    /**
     * Set once release runs, so a test can tell whether closing the output freed the texture.
     */
    var released = false

    @Implementation
    fun setDefaultBufferSize(width: Int, height: Int) {
        size = Size(width, height)
    }

    @Implementation
    fun release() {
        released = true
    }
}

@RunWith(RobolectricTestRunner::class)
class PigeonHandlersTest {
    private fun apply(kind: Int, input: Any?) = PigeonHandlers(kind).apply(input)

    @Test
    fun workInfoMapping() {
        val id = UUID.randomUUID()
        // Every record here was enqueued at 1_000 with an initial delay of 5_000, so the asserts
        // differ only in these parameters.
        fun next(state: Int = 1, runs: Int = 0, policy: BackoffPolicy = BackoffPolicy.EXPONENTIAL, interval: Long = 0, count: Int = 0) =
            (apply(10, listOf(WorkSpecRecord("$id", state, periodInterval = interval, runAttemptCount = runs, backoffPolicy = policy,
                initialDelay = 5_000, lastEnqueueTime = 1_000, periodCount = count))) as List<WorkStatus>)[0].nextScheduleTime
        val progress = WorkData(mapOf("done" to 3))
        val periodic = WorkSpecRecord(
            "$id", 1, listOf("a", "b", "a"), listOf(progress), periodInterval = 900_000, periodFlex = 300_000,
            initialDelay = 5_000, lastEnqueueTime = 1_000, stopReason = 2, generation = 4,
        )
        // The duplicate tag "a" is dropped into a set, and no output gives WorkData.EMPTY. The
        // first period's next time is 1_000 + 5_000 = 6_000.
        assertEquals(
            listOf(WorkStatus(id, 1, setOf("a", "b"), WorkData.EMPTY, progress, 0, 4, null, 5_000, Periodicity(900_000, 300_000), 6_000, 2)),
            apply(10, listOf(periodic)),
        )
        // After the first period, the initial delay is no longer added: 1_000 + 900_000.
        assertEquals(901_000, next(interval = 900_000, count = 2))
        assertEquals(6_000, next())
        // An interval of 0 means the work is not periodic, so there is no periodicity.
        assertNull((apply(10, listOf(WorkSpecRecord("$id", 1))) as List<WorkStatus>)[0].periodicity)
        // The third attempt waits 30 s doubled twice, or three times 30 s; at most five hours.
        assertEquals(121_000, next(runs = 3))
        assertEquals(91_000, next(runs = 3, policy = BackoffPolicy.LINEAR))
        // Twenty attempts hit the cap of five hours: 1_000 + 18_000_000.
        assertEquals(18_001_000, next(runs = 20))
        // State 2 gets no next run, whatever the attempt count.
        assertEquals(Long.MAX_VALUE, next(state = 2, runs = 3))
        // A null input gives null, and an empty list gives an empty list.
        assertNull(apply(10, null))
        assertEquals(emptyList<Any>(), apply(10, emptyList<Any>()))
        // The record's id must parse as a UUID.
        assertThrows(IllegalArgumentException::class.java) { apply(10, listOf(WorkSpecRecord("not-an-id", 1))) }
    }

    @Test
    fun media3BundlesAndFirstFrame() {
        val label = Label("en", "English")
        // Kind 21 turns a Label into a Bundle and kind 20 reads it back. 23 and 25 do the same for
        // StreamKey, and 24 and 26 for SubtitleConfiguration.
        assertEquals(label, apply(20, apply(21, label)))
        assertEquals(StreamKey(1, 2, 3), apply(25, apply(23, StreamKey(1, 2, 3))))
        val subtitles = MediaItem.SubtitleConfiguration(Uri.parse("file:///s.vtt"), "text/vtt", "de", 1, 2, "German", "s1")
        assertEquals(subtitles, apply(26, apply(24, subtitles)))
        assertEquals(Format(listOf(label)), apply(22, label))
        val bundle = Bundle().apply {
            putBoolean("isSeekable", true)
            putLong("durationUs", 9)
            putInt("windowIndex", 2)
            putInt("lastPeriodIndex", 3)
        }
        // One bundle feeds both. The window takes isSeekable, durationUs and lastPeriodIndex, and
        // the period takes windowIndex and durationUs.
        assertEquals(Timeline.Window(true, false, 0, 9, 0, 3), apply(28, bundle))
        assertEquals(Timeline.Period(2, 9, 0, false), apply(27, bundle))
        // Kind 18 accepts only null and gives Unit; any other input throws ClassCastException.
        assertEquals(Unit, apply(18, null))
        assertThrows(ClassCastException::class.java) { apply(18, label) }
        assertEquals(label, apply(9, label))
        var frames = 0
        // Invoking the handler on a listener calls its onRenderedFirstFrame exactly once.
        PigeonHandlers(0).invoke(object : Player.Listener {
            override fun onRenderedFirstFrame() {
                frames++
            }
        })
        assertEquals(1, frames)
    }

    @Test
    @Config(shadows = [TextureShadow::class])
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    fun providedSurfaceHasTheResolutionAndIsReleasedWhenHandedBack() {
        val output = TextureOutput(Size(320, 240))
        // The texture behind the provided surface gets the output's 320x240 as its default buffer
        // size.
        PigeonHandlers(0).provideSurface(output)
        val texture = Shadow.extract<TextureShadow>(shadowOf(output.surface).surfaceTexture)
        assertEquals(Size(320, 240), texture.size)
        assertTrue(output.surface.isValid && !texture.released)
        // Closing the output invalidates the surface and releases its texture together.
        output.close()
        assertTrue(!output.surface.isValid && texture.released)
    }

    @Test
    fun keyHolderAndStoreAreMadeOnceAndReadBack() {
        // The key holders and stores below need this provider registered.
        Security.addProvider(AndroidKeyStore())
        val context = RuntimeEnvironment.getApplication()
        // Kind 12 makes a holder that is not a LegacyKeyStoreHolder, and kind 13 makes the legacy
        // one.
        val holder = PigeonHandlers(12).fallbackKeyStoreHolder(context)
        val legacyHolder = PigeonHandlers(13).fallbackKeyStoreHolder(context)
        assertTrue(legacyHolder is LegacyKeyStoreHolder && holder !is LegacyKeyStoreHolder)
        val key = PigeonHandlers(14).legacySecureStore(context, holder).key.encoded
        // A new holder finds the same key pair, and a new store unwraps the same key.
        assertArrayEquals(key, PigeonHandlers(14).legacySecureStore(context, PigeonHandlers(12).fallbackKeyStoreHolder(context)).key.encoded)
        val legacy = PigeonHandlers(15).legacySecureStore(context, legacyHolder)
        assertTrue(legacy is LegacySecureStore)
        // Keys from the two kinds of store differ, so each store keeps its own key.
        assertFalse(key.contentEquals(legacy.key.encoded))
        // A new legacy holder gives the same legacy key again, just as the non-legacy path does.
        assertArrayEquals(legacy.key.encoded, PigeonHandlers(15).legacySecureStore(context, LegacyKeyStoreHolder(context)).key.encoded)
    }
}
