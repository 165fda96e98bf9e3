/*
 * Decodes image bytes into upright, size-capped Compose bitmaps for editing, and encodes edited
 * bitmaps back to JPEG. Both decode paths go through decodeUpright: a bounds-only probe, a
 * power-of-two subsampled decode, an EXIF orientation transform, then an exact downscale. Each
 * intermediate Android bitmap that gets replaced is recycled at once. Every public method turns a
 * thrown error into null, and logs it only when the debug flag is on.
 */
package com.telravo.app.core.media

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.telravo.app.core.config.AppConfig
import com.telravo.app.features.chat.widgets.picker.PhotoBytesLoader
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.roundToInt

/** [EditorImageCodec.encodeJpeg] 使用的 JPEG 质量。 */
const val EDITOR_JPEG_QUALITY = 90

/** 解码后的 bitmap 最长边上限（像素）。 */
const val EDITOR_MAX_EDGE = 2048

private const val EDITOR_TAG = "EditorImageCodec"

object EditorImageCodec {

    /**
     * Loads the bytes and decodes them on the IO dispatcher; if the loader returns null, the
     * result is null.
     */
    suspend fun decodeForEditing(sourceId: String, maxEdge: Int = EDITOR_MAX_EDGE): ImageBitmap? =
        withContext(Dispatchers.IO) {
            runCatching {
                val bytes = PhotoBytesLoader.loadBytes(sourceId) ?: return@runCatching null
                decodeUpright(bytes, maxEdge)
            }.onFailure { error ->
                if (AppConfig.App.debug) {
                    println("\uD83D\uDFE1 [$EDITOR_TAG] decodeForEditing 失败 id=$sourceId: ${error.message}")
                }
            }.getOrNull()
        }

    /**
     * Runs on the caller's thread; the default maxEdge of 0 turns off both subsampling and the
     * final resize, so the image keeps full resolution.
     */
    fun decodeEncoded(bytes: ByteArray, maxEdge: Int = 0): ImageBitmap? =
        runCatching { decodeUpright(bytes, maxEdge) }
            .onFailure { error ->
                if (AppConfig.App.debug) {
                    println("\uD83D\uDFE1 [$EDITOR_TAG] decodeEncoded 失败: ${error.message}")
                }
            }.getOrNull()

    fun encodeJpeg(bitmap: ImageBitmap, quality: Int = EDITOR_JPEG_QUALITY): ByteArray? =
        runCatching {
            val out = ByteArrayOutputStream()
            // Quality is clamped to 1..100, so 150 becomes 100; if compress reports false, the
            // result is null.
            val ok = bitmap.asAndroidBitmap().compress(
                Bitmap.CompressFormat.JPEG,
                quality.coerceIn(1, 100),
                out,
            )
            if (ok) out.toByteArray() else null
        }.onFailure { error ->
            if (AppConfig.App.debug) {
                println("\uD83D\uDFE1 [$EDITOR_TAG] encodeJpeg 失败: ${error.message}")
            }
        }.getOrNull()

    private fun decodeUpright(bytes: ByteArray, maxEdge: Int): ImageBitmap? {
        val probe = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, probe)
        val width = probe.outWidth
        val height = probe.outHeight
        // Non-positive bounds mean the probe could not read the header, so there is nothing to
        // decode.
        if (width <= 0 || height <= 0) return null

        val decodeOpts = BitmapFactory.Options().apply {
            inPreferredConfig = Bitmap.Config.ARGB_8888
            inSampleSize = sampleSizeFor(width, height, maxEdge)
        }
        val sampled = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, decodeOpts) ?: return null

        val upright = applyOrientation(sampled, readOrientation(bytes))
        // applyOrientation may hand back the same object, so recycle only when a new bitmap was
        // made.
        if (upright !== sampled) sampled.recycle()

        val longestEdge = maxOf(upright.width, upright.height)
        // Caps the longest edge exactly, keeping the aspect ratio: 2500x1500 with maxEdge 2048
        // scales by 0.8192 to 2048x1229; coerceAtLeast(1) stops a thin edge from rounding to zero.
        if (maxEdge > 0 && longestEdge > maxEdge) {
            val scale = maxEdge.toFloat() / longestEdge
            val targetW = (upright.width * scale).roundToInt().coerceAtLeast(1)
            val targetH = (upright.height * scale).roundToInt().coerceAtLeast(1)
            val scaled = Bitmap.createScaledBitmap(upright, targetW, targetH, true)
            if (scaled !== upright) upright.recycle()
            return scaled.asImageBitmap()
        }
        return upright.asImageBitmap()
    }

    private fun sampleSizeFor(width: Int, height: Int, maxEdge: Int): Int {
        if (maxEdge <= 0) return 1
        var size = 1
        val longest = maxOf(width, height)
        // Doubles until the integer-divided edge fits: 5000 with a cap of 2048 goes 1, 2 (2500), 4
        // (1250), so the sampled image can land well under the cap.
        while (longest / size > maxEdge) size *= 2
        return size
    }

    private fun readOrientation(bytes: ByteArray): Int =
        runCatching {
            // Missing or unreadable EXIF falls back to ORIENTATION_NORMAL, which applyOrientation
            // treats as no transform.
            ExifInterface(ByteArrayInputStream(bytes))
                .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)

    private fun applyOrientation(src: Bitmap, orientation: Int): Bitmap {
        val matrix = Matrix()
        when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90f)
            ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180f)
            ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(-90f)
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1f, 1f)
            // Each flip case is a rotation followed by a horizontal mirror; 180 degrees plus a
            // mirror gives a vertical flip.
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> {
                matrix.setRotate(180f)
                matrix.postScale(-1f, 1f)
            }
            ExifInterface.ORIENTATION_TRANSPOSE -> {
                matrix.setRotate(90f)
                matrix.postScale(-1f, 1f)
            }
            ExifInterface.ORIENTATION_TRANSVERSE -> {
                matrix.setRotate(-90f)
                matrix.postScale(-1f, 1f)
            }
            else -> return src
        }
        // If building the transformed bitmap fails, the unrotated source comes back, and
        // decodeUpright keeps it instead of recycling it.
        return runCatching {
            Bitmap.createBitmap(src, 0, 0, src.width, src.height, matrix, true)
        }.getOrElse { src }
    }
}
