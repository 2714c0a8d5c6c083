/*
 * Produces a PNG copy of an image, rotated by its EXIF data, in the app cache directory and
 * returns its absolute path. run first checks the engine's displayCache. On a miss or a stale
 * entry it decodes, rotates, writes and records a new entry. A failed decode or encode throws, so
 * no entry is recorded.
 */
package ocr

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import kotlinx.coroutines.sync.withLock
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest

internal class DisplayImageWriter(
  private val ownerEngine: MobileOcrPlugin,
  private val cacheKey: String,
  private val sourcePath: String,
  private val lastModified: Long,
  private val fileSize: Long,
) {
  suspend fun run(): String {
    with(ownerEngine) {
      // The whole check, decode, write and record sequence holds displayMutex, so two calls for
      // one key never write the same PNG at once.
      return displayMutex.withLock {
        val cached = displayCache[cacheKey]
        // A hit needs the same lastModified, the same size and the PNG still present on disk; a
        // change in any of them forces a rewrite.
        if (cached != null && cached.lastModified == lastModified && cached.size == fileSize && File(cached.path).exists()) {
          return@withLock cached.path
        }
        val bitmap = BitmapFactory.decodeFile(sourcePath)
          ?: throw IllegalArgumentException(
            "Failed to decode image at path: $sourcePath",
          )
        val displayBitmap = rotateBitmapByExif(bitmap, sourcePath)
        val dir = File(context.cacheDir, "mobile_ocr_display")
        if (!dir.exists()) dir.mkdirs()
        // Hashing key, time and size gives a 32-character hex name, so a changed source gets a new
        // file name.
        val safeKey =
          MessageDigest
            .getInstance("MD5")
            .digest("$cacheKey:$lastModified:$fileSize".toByteArray())
            .joinToString("") { "%02x".format(it) }
        val out = File(dir, "img_$safeKey.png")
        FileOutputStream(out).use { stream ->
          if (!displayBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)) {
            throw IllegalStateException(
              "Failed to encode PNG for $sourcePath",
            )
          }
        }
        if (displayBitmap !== bitmap) {
          // rotateBitmapByExif returned a different bitmap, so the original is no longer needed.
          if (!bitmap.isRecycled) bitmap.recycle()
        }
        // Recycled here because only the file path leaves this method.
        if (!displayBitmap.isRecycled) displayBitmap.recycle()
        displayCache[cacheKey] = CachedImage(out.absolutePath, lastModified, fileSize)
        return@withLock out.absolutePath
      }
    }
  }
}
