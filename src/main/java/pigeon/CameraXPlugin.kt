package pigeon

import channel.Messenger

/** The CameraX plug-in: keeps the instances the Dart side makes and registers their message handlers. */
class CameraXPlugin(messenger: Messenger) {
    val registrar = Registrar()

    class Registrar {
        val instanceManager = InstanceManager()
    }

    /** Instances by the identifier the Dart side gave them. */
    class InstanceManager {
        private val instances = HashMap<Long, Any>()

        fun addInstance(identifier: Long, instance: Any) {
            instances[identifier] = instance
        }

        fun getInstance(identifier: Long): Any? = instances[identifier]
    }

    init {
        val prefix = "dev.flutter.pigeon.camera_android_camerax."
        listOf("pigeon_defaultConstructor", "highestAvailableStrategy", "getBoundSize", "getFallbackRule").forEachIndexed { kind, method ->
            messenger.setMessageHandler(prefix + "ResolutionStrategy." + method, ResolutionStrategyHandler(this, kind))
        }
        messenger.setMessageHandler(prefix + "ResolutionSelector.getResolutionStrategy", PigeonHandlers(0))
    }
}

enum class ResolutionStrategyFallbackRule { NONE, CLOSEST_HIGHER_THEN_LOWER, CLOSEST_HIGHER, CLOSEST_LOWER_THEN_HIGHER, CLOSEST_LOWER, UNKNOWN }

/** An error with the code, message and details the Dart side reads. */
class PigeonError(val code: String, override val message: String?, val details: Any?) : Throwable(message)
