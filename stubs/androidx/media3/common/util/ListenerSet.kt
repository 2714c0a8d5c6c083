// Stand-in for Media3's ListenerSet: only its Event, an action delivered to one listener.
package androidx.media3.common.util

class ListenerSet {
    fun interface Event<T> {
        fun invoke(obj: T)
    }
}
