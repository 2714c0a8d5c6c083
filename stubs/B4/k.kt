// Stand-in for the Flutter engine's method-call reply (MethodChannel.Result): no registry serves the engine.
package B4

interface k {
    fun success(result: Any?)

    fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)

    fun notImplemented()
}
