package callbacks

/** Receives the Dart side's reply to a new instance. */
interface Invoker {
    fun handleNewInstance(arg: Any?)
}
