package events

/** An event delivered to a listener. */
interface FrameEvent {
    fun invoke(obj: Any?)
}
