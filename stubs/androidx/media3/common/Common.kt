// Stand-in for Media3 common: the values converted to and from Bundles (their plain fields), Format,
// the debug view provider and the player listener.
package androidx.media3.common

import android.app.ActivityThread
import android.net.Uri
import android.os.Bundle
import android.view.SurfaceView

/**
 * Plain data holders that write their fields into a Bundle under keys named after the fields and
 * rebuild themselves from such a Bundle; the Timeline classes and Format can only be read or
 * built, not written back. Missing int, long or boolean keys read back as 0 or false.
 */
data class Label(val language: String?, val value: String) {
    fun toBundle() = Bundle().apply {
        putString("language", language)
        putString("value", value)
    }

    companion object {
        /**
         * A Bundle without "value" throws a NullPointerException here rather than giving a Label.
         */
        fun fromBundle(b: Bundle) = Label(b.getString("language"), b.getString("value")!!)
    }
}

data class StreamKey(val periodIndex: Int, val groupIndex: Int, val streamIndex: Int) {
    fun toBundle() = Bundle().apply {
        putInt("periodIndex", periodIndex)
        putInt("groupIndex", groupIndex)
        putInt("streamIndex", streamIndex)
    }

    companion object {
        fun fromBundle(b: Bundle) = StreamKey(b.getInt("periodIndex"), b.getInt("groupIndex"), b.getInt("streamIndex"))
    }
}

class MediaItem {
    data class SubtitleConfiguration(
        val uri: Uri,
        val mimeType: String?,
        val language: String?,
        val selectionFlags: Int,
        val roleFlags: Int,
        val label: String?,
        val id: String?,
    ) {
        fun toBundle() = Bundle().apply {
            putString("uri", uri.toString())
            putString("mimeType", mimeType)
            putString("language", language)
            putInt("selectionFlags", selectionFlags)
            putInt("roleFlags", roleFlags)
            putString("label", label)
            putString("id", id)
        }

        companion object {
            fun fromBundle(b: Bundle) = SubtitleConfiguration(
                Uri.parse(b.getString("uri")), b.getString("mimeType"), b.getString("language"),
                b.getInt("selectionFlags"), b.getInt("roleFlags"), b.getString("label"), b.getString("id"),
            )
        }
    }
}

class Timeline {
    data class Window(
        val isSeekable: Boolean,
        val isDynamic: Boolean,
        val defaultPositionUs: Long,
        val durationUs: Long,
        val firstPeriodIndex: Int,
        val lastPeriodIndex: Int,
    ) {
        companion object {
            fun fromBundle(b: Bundle) = Window(
                b.getBoolean("isSeekable"), b.getBoolean("isDynamic"), b.getLong("defaultPositionUs"),
                b.getLong("durationUs"), b.getInt("firstPeriodIndex"), b.getInt("lastPeriodIndex"),
            )
        }
    }

    data class Period(val windowIndex: Int, val durationUs: Long, val positionInWindowUs: Long, val isPlaceholder: Boolean) {
        companion object {
            fun fromBundle(b: Bundle) =
                Period(b.getInt("windowIndex"), b.getLong("durationUs"), b.getLong("positionInWindowUs"), b.getBoolean("isPlaceholder"))
        }
    }
}

/** Only the labels a format carries. */
data class Format(val labels: List<Label>) {
    companion object {
        fun a(label: Label) = Format(listOf(label))
    }
}

interface DebugViewProvider {
    fun getDebugPreviewSurfaceView(mediaWidth: Int, mediaHeight: Int): SurfaceView

    companion object {
        /** A view in the application's context, its surface sized to the media. */
        fun c(mediaWidth: Int, mediaHeight: Int) =
            SurfaceView(ActivityThread.currentApplication()).apply { holder.setFixedSize(mediaWidth, mediaHeight) }
    }
}

interface Player {
    interface Listener {
        fun onRenderedFirstFrame() {}
    }
}
