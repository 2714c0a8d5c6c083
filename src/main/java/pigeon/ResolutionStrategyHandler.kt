/*
 * Serves four resolution-strategy messages, chosen by kind. Kind 0 builds a ResolutionPolicy from
 * a bound size and fallback rule and registers it under a caller-given identifier. Kind 1
 * registers the default policy under an identifier. Kind 2 reads back a policy's bound size, and
 * any other kind reads back its fallback rule. The fallback rule crosses between the Dart enum and
 * an integer code in both directions, so the two mappings must agree. In every kind, failures
 * inside the try are caught and given to b_2.B, and the resulting list goes to result.g.
 */
package pigeon

import android.util.Size

import channel.MessageHandler
import resolution.ResolutionPolicy

/**
 * plugin supplies the instance manager that kinds 0 and 1 register into.
 */
class ResolutionStrategyHandler(val plugin: CameraXPlugin,
val kind: Int,
) : MessageHandler {

  override fun handleCall(
    call: Any?,
    result: io.sentry.internal.debugmeta.c_2,
  ) {
    when (kind) {
       0 -> {
          // Arguments are positional: identifier, bound size, then fallback rule. Wrong types
          // throw ClassCastException before the try is reached.
          val args = call as List<Any?>
          val identifier = args[0] as Long
          val boundSize = args[1] as Size
          val fallbackRule = args[2] as ResolutionStrategyFallbackRule
          val wrapped: List<Any?> = try {
            // The new policy is stored under the given identifier in the plugin's instance
            // manager. The value then passed to c_2.u is null.
            plugin.registrar.instanceManager.addInstance(
              identifier,
              ResolutionPolicy(
                boundSize,
                // Native fallback rule value for the Dart enum.
                when (fallbackRule) {
                  // These numbers must stay in step with the decoding below: CLOSEST_HIGHER
                  // becomes 2, and 2 decodes back to CLOSEST_HIGHER. Any other rule is sent as -1.
                  ResolutionStrategyFallbackRule.CLOSEST_HIGHER -> 2
                  ResolutionStrategyFallbackRule.CLOSEST_HIGHER_THEN_LOWER -> 1
                  ResolutionStrategyFallbackRule.CLOSEST_LOWER -> 4
                  ResolutionStrategyFallbackRule.CLOSEST_LOWER_THEN_HIGHER -> 3
                  ResolutionStrategyFallbackRule.NONE -> 0
                  else -> -1
                },
              ),
            )
            com.bumptech.glide.c_2.u(null)
          } catch (exception: Throwable) {
            android.support.v4.media.session.b_2.B(exception)
          }
          result.g(wrapped)
       }

      1 -> {
          val args = call as List<Any?>
          val identifier = args[0] as Long
          val wrapped: List<Any?> = try {
            // Same registration as kind 0 but with ResolutionPolicy.DEFAULT, so no size or rule is
            // read from the arguments.
            plugin.registrar.instanceManager.addInstance(identifier, ResolutionPolicy.DEFAULT)
            com.bumptech.glide.c_2.u(null)
          } catch (exception: Throwable) {
            android.support.v4.media.session.b_2.B(exception)
          }
          result.g(wrapped)
      }
       2 -> {
          val args = call as List<Any?>
          // Kinds 2 and above take an existing policy as their only argument, not an identifier.
          val strategy = args[0] as ResolutionPolicy
          val wrapped: List<Any?> = try {
            com.bumptech.glide.c_2.u(strategy.boundSize)
          } catch (exception: Throwable) {
            android.support.v4.media.session.b_2.B(exception)
          }
          result.g(wrapped)
        }
        else -> {
          val args = call as List<Any?>
          val strategy = args[0] as ResolutionPolicy
          val wrapped: List<Any?> = try {
            // Decoding inverts the encoding above; for example, 3 maps back to
            // CLOSEST_LOWER_THEN_HIGHER. Any code outside 0 to 4, including the -1 sent for
            // unlisted rules, comes back as UNKNOWN.
            com.bumptech.glide.c_2.u(
              when (strategy.fallbackRule) {
                0 -> ResolutionStrategyFallbackRule.NONE
                1 -> ResolutionStrategyFallbackRule.CLOSEST_HIGHER_THEN_LOWER
                2 -> ResolutionStrategyFallbackRule.CLOSEST_HIGHER
                3 -> ResolutionStrategyFallbackRule.CLOSEST_LOWER_THEN_HIGHER
                4 -> ResolutionStrategyFallbackRule.CLOSEST_LOWER
                else -> ResolutionStrategyFallbackRule.UNKNOWN
              }
            )
          } catch (exception: Throwable) {
            android.support.v4.media.session.b_2.B(exception)
          }
          result.g(wrapped)
        }
    }
  }
}
