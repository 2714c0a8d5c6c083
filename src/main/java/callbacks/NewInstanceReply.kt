package callbacks

/** Receives the Dart side's reply to a new instance. */
interface NewInstanceReply {
    fun handleNewInstance(arg: Any?)
}
