/*
 * Bundles many callback interfaces into one class whose integer kind, fixed at construction, picks
 * what several shared entry points do. apply converts media3 objects to and from Bundles, passes
 * values through, or maps stored work records to WorkStatus values. handleNewInstance picks which
 * pigeon_newInstance channel a reply is reported against, and the two key-store factories choose
 * between current and legacy classes. The remaining callbacks ignore kind: one answers a
 * thermal-status method call, one supplies a SurfaceTexture-backed Surface to a camera texture
 * output, and one forwards a first-frame event to a player listener. No state is kept beyond kind.
 */
package pigeon

import camera.SurfaceProvider
import camera.TextureOutput

import android.content.Context
import android.graphics.SurfaceTexture
import android.os.Bundle
import android.os.PowerManager
import android.view.Surface
import android.view.SurfaceView
import android.view.View

import androidx.media3.common.DebugViewProvider
import androidx.media3.common.Format
import androidx.media3.common.Label
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.StreamKey
import androidx.media3.common.Timeline
import androidx.media3.common.util.ListenerSet

import bridge.ErrorHelper
import callbacks.NewInstanceReply
import channel.CallHandler
import channel.FocusChecker
import channel.MessageHandler
import channel.MethodCall
import channel.Result
import cleanup.SurfaceReleaser
import concurrent.CameraExecutors
import legacy.LegacyKeyStoreHolder
import legacy.LegacySecureStore
import persistence.KeyStoreHolder
import persistence.ScheduleCalculator
import persistence.SecureStore
import persistence.WorkSpecRecord
import resolution.ResolutionPicker
import work.Periodicity
import work.WorkData
import work.WorkStatus

import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException
import java.util.HashSet
import java.util.UUID
import java.util.function.Function

/**
 * Shared implementation of several callback interfaces; [kind] selects the behaviour
 * of the callbacks that depend on it.
 */
class PigeonHandlers(
    val kind: Int,
) : MessageHandler,
    Function<Any?, Any?>,
    CallHandler,
    FocusChecker,
    ListenerSet.Event<Any?>,
    NewInstanceReply,
    DebugViewProvider,
    SurfaceProvider {

     /**
      * The second argument is accepted and discarded, so the object behaves exactly like one built
      * with kind alone.
      */
     constructor(kind: Int, unused: Any?) : this(kind)

     override fun getDebugPreviewSurfaceView(
         mediaWidth: Int,
         mediaHeight: Int,
     ): SurfaceView = DebugViewProvider.c(mediaWidth, mediaHeight)

     /**
      * Behaviour depends only on kind, and every branch casts input to the type it expects, so a
      * mismatched input throws ClassCastException. Kinds not listed, unknown ones included, fall
      * through to Timeline.Period.fromBundle and so need a Bundle.
      */
     override fun apply(input: Any?): Any? {
         return when (kind) {
             // Void has no instances, so only a null input passes this cast. The result is always
             // Unit.
             18 -> ( input as Void? ).let { Unit }
             
             // The serialising branches (21, 23, 24) turn a media3 object into a Bundle. The
             // fromBundle branches (20, 25, 26, 28 and else) rebuild an object from a Bundle.
             21 -> (input as Label).toBundle()
             // Kind 9 is the identity: the input comes back unchanged, null included.
             9 -> input
             
             // A null list yields null. Otherwise each stored record becomes one WorkStatus, in
             // the same order.
             10 -> @Suppress("UNCHECKED_CAST") (input as List<WorkSpecRecord>?)?.map { item ->
          val progress = if (item.progressList.isNotEmpty()) item.progressList[0] else WorkData.EMPTY
          // fromString throws IllegalArgumentException for an id not in UUID form, which ends the
          // whole mapping.
          val id = UUID.fromString(item.id)
          // Copying into a HashSet drops duplicate tags and does not keep their order.
          val tags = HashSet(item.tagList)
          val periodInterval = item.periodInterval
          // A period interval of 0 marks one-time work, which gets null periodicity. For example,
          // interval 900000 with flex 300000 gives Periodicity(900000, 300000).
          val periodicity = if (periodInterval != 0L) Periodicity(periodInterval, item.periodFlex) else null
          val runAttemptCount = item.runAttemptCount
          val initialDelay = item.initialDelay
          val state = item.state
          // Only enqueued work (state 1) has a next run time.
          val nextRunTime = if (state == 1) {
              // The first flag is true once the work has been attempted at least once. The flag
              // after periodCount is true for periodic work. All timing inputs come straight from
              // the record.
              ScheduleCalculator.nextRunTime(
                  state == 1 && runAttemptCount > 0, runAttemptCount,
                  item.backoffPolicy,
                  item.backoffDelay,
                  item.lastEnqueueTime,
                  item.periodCount,
                  periodInterval != 0L, initialDelay, item.periodFlex, periodInterval, item.scheduleOffset)
          } else {
              // Work in any other state gets Long.MAX_VALUE, the largest possible time, as its
              // next run time.
              Long.MAX_VALUE
          }
          WorkStatus(id, state, tags, item.outputData, progress, runAttemptCount, item.generation, item.constraints, initialDelay, periodicity, nextRunTime, item.stopReason)
      }
             22 -> Format.a(input as Label)
             
             23 -> (input as StreamKey).toBundle()
             24 -> (input as MediaItem.SubtitleConfiguration).toBundle()
             20 -> Label.fromBundle(input as Bundle)
             25 -> StreamKey.fromBundle(input as Bundle)
             
             26 -> MediaItem.SubtitleConfiguration.fromBundle(input as Bundle)
             
             28 -> Timeline.Window.fromBundle(input as Bundle)
             else -> Timeline.Period.fromBundle(input as Bundle)
         }
     }

     /**
      * Ignores kind. The call must be a list whose first element is a ResolutionPicker, or the
      * cast throws before the try. Its policy is passed to c_2.u, and any Throwable raised there
      * is caught and given to b_2.B. Either resulting list then goes to result.g.
      */
     override fun handleCall(
         call: Any?,
         result: io.sentry.internal.debugmeta.c_2,
     ) {
       val selector = (call as List<Any?>)[0] as ResolutionPicker
       val wrapped: List<Any?> = try {
        com.bumptech.glide.c_2.u(selector.policy)
      } catch (exception: Throwable) {
        android.support.v4.media.session.b_2.B(exception)
      }
      result.g(wrapped)
     }

     // Handles the Dart side's reply to a pigeon_newInstance message.
     override fun handleNewInstance(arg: Any?) {
         // Every branch runs the same steps and differs only in the channel named in the error:
         // kind 1 ResolutionStrategy, 2 UseCase, 3 VideoCapture, 4 VideoOutput, 5
         // VideoRecordEvent, 6 VideoRecordEventFinalize, 7 VideoRecordEventStart, and any other
         // kind ZoomState.
         when (kind) {
             1 -> {
              // A list reply with more than one element is read as code, message and optional
              // details for a PigeonError. A non-list reply, null included, is reported as a
              // channel-error naming this channel.
              if (arg is List<*>) {
                if (arg.size > 1) {
                  kotlin.Result.failure<Unit>(PigeonError(arg[0] as String, arg[1] as String, arg[2] as String?))
                }
              } else {
                ErrorHelper.createError(
                  "channel-error",
                  "Unable to establish connection on channel: 'dev.flutter.pigeon.camera_android_camerax.ResolutionStrategy.pigeon_newInstance'.",
                  "",
                )
              }
             }
             2 -> {
              if (arg is List<*>) {
                if (arg.size > 1) {
                  kotlin.Result.failure<Unit>(PigeonError(arg[0] as String, arg[1] as String, arg[2] as String?))
                }
              } else {
                ErrorHelper.createError(
                  "channel-error",
                  "Unable to establish connection on channel: 'dev.flutter.pigeon.camera_android_camerax.UseCase.pigeon_newInstance'.",
                  "",
                )
              }
             }
             3 -> {
              if (arg is List<*>) {
                if (arg.size > 1) {
                  kotlin.Result.failure<Unit>(PigeonError(arg[0] as String, arg[1] as String, arg[2] as String?))
                }
              } else {
                ErrorHelper.createError(
                  "channel-error",
                  "Unable to establish connection on channel: 'dev.flutter.pigeon.camera_android_camerax.VideoCapture.pigeon_newInstance'.",
                  "",
                )
              }
             }
             4 -> {
              if (arg is List<*>) {
                if (arg.size > 1) {
                  kotlin.Result.failure<Unit>(PigeonError(arg[0] as String, arg[1] as String, arg[2] as String?))
                }
              } else {
                ErrorHelper.createError(
                  "channel-error",
                  "Unable to establish connection on channel: 'dev.flutter.pigeon.camera_android_camerax.VideoOutput.pigeon_newInstance'.",
                  "",
                )
              }
             }
             5 -> {
              if (arg is List<*>) {
                if (arg.size > 1) {
                  kotlin.Result.failure<Unit>(PigeonError(arg[0] as String, arg[1] as String, arg[2] as String?))
                }
              } else {
                ErrorHelper.createError(
                  "channel-error",
                  "Unable to establish connection on channel: 'dev.flutter.pigeon.camera_android_camerax.VideoRecordEvent.pigeon_newInstance'.",
                  "",
                )
              }
             }
             6 -> {
              if (arg is List<*>) {
                if (arg.size > 1) {
                  kotlin.Result.failure<Unit>(PigeonError(arg[0] as String, arg[1] as String, arg[2] as String?))
                }
              } else {
                ErrorHelper.createError(
                  "channel-error",
                  "Unable to establish connection on channel: 'dev.flutter.pigeon.camera_android_camerax.VideoRecordEventFinalize.pigeon_newInstance'.",
                  "",
                )
              }
             }
             7 -> {
              if (arg is List<*>) {
                if (arg.size > 1) {
                  kotlin.Result.failure<Unit>(PigeonError(arg[0] as String, arg[1] as String, arg[2] as String?))
                }
              } else {
                ErrorHelper.createError(
                  "channel-error",
                  "Unable to establish connection on channel: 'dev.flutter.pigeon.camera_android_camerax.VideoRecordEventStart.pigeon_newInstance'.",
                  "",
                )
              }
             }
             else -> {
              if (arg is List<*>) {
                if (arg.size > 1) {
                  kotlin.Result.failure<Unit>(PigeonError(arg[0] as String, arg[1] as String, arg[2] as String?))
                }
              } else {
                ErrorHelper.createError(
                  "channel-error",
                  "Unable to establish connection on channel: 'dev.flutter.pigeon.camera_android_camerax.ZoomState.pigeon_newInstance'.",
                  "",
                )
              }
             }
         }
     }

     /**
      * Serves as a ListenerSet event: each listener it is applied to must be a Player.Listener and
      * is told the first frame has been rendered. Any other object throws ClassCastException.
      */
     override fun invoke(obj: Any?) {
         (obj as Player.Listener).onRenderedFirstFrame()
     }

     /**
      * Focus is read straight from the view; kind plays no part.
      */
     override fun isFocused(view: View): Boolean {
         return view.hasFocus()
     }

     /**
      * Only getThermalStatus is answered, and always with THERMAL_STATUS_NONE whatever the device
      * state. Every other method replies notImplemented.
      */
     override fun onMethodCall(
         call: MethodCall,
         result: Result,
     ) {
       when (call.method) {
            "getThermalStatus" -> {
              result.success(PowerManager.THERMAL_STATUS_NONE)
            }
           else -> {
              result.notImplemented()
           }
       }
     }

     override fun provideSurface(textureOutput: TextureOutput) {
         // The texture is created with name 0 and detached from its GL context two steps below, so
         // no GL texture stays attached to it.
         val surfaceTexture = SurfaceTexture(0)
         // Buffers are sized to the requested resolution, so frames written through the Surface
         // come in at that size.
         surfaceTexture.setDefaultBufferSize(textureOutput.resolution.width, textureOutput.resolution.height)
         surfaceTexture.detachFromGLContext()
         // The Surface wraps the texture and is what gets handed to the texture output.
         val surface = Surface(surfaceTexture)
         // SurfaceReleaser is given both the surface and the texture behind it, along with the
         // direct executor.
         textureOutput.provide(
             surface,
             CameraExecutors.directExecutor(),
             SurfaceReleaser(surface, 1, surfaceTexture),
         )
     }

     @Throws(
         IOException::class,
         InvalidAlgorithmParameterException::class,
         KeyStoreException::class,
         NoSuchAlgorithmException::class,
         NoSuchProviderException::class,
         UnrecoverableKeyException::class,
         CertificateException::class,
     )
     /**
      * Kind 12 selects the current KeyStoreHolder, and every other kind gets the legacy one. Any
      * of the checked exceptions declared above passes straight to the caller.
      */
     fun fallbackKeyStoreHolder(context: Context): KeyStoreHolder {
         return when (kind) {
             12 -> KeyStoreHolder(context)
             else -> LegacyKeyStoreHolder(context)
         }
     }

     /**
      * Kind 14 selects the current SecureStore and any other kind the legacy one. The same context
      * and holder go to either.
      */
     @Throws(Exception::class)
     fun legacySecureStore(context: Context, holder: KeyStoreHolder): SecureStore {
         return when (kind) {
             14 -> SecureStore(context, holder)
             else -> LegacySecureStore(context, holder)
         }
     }
}
