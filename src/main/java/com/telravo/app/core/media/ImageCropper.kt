/*
 * Loads a photo's bytes through PhotoBytesLoader, reads its header size and EXIF orientation, and
 * either reports the upright dimensions or cuts an upright rectangle out of it and re-encodes that
 * as JPEG at quality 90. Both public functions run on Dispatchers.IO and share readBounds,
 * readOrientation and EXIF_ROTATED, so their coordinates agree. They turn missing input or
 * exceptions thrown inside runCatching into null, logging only in debug builds. Crop coordinates
 * are in upright source pixels; cropToJpeg downsamples on decode and rescales the rectangle to
 * match.
 */
package com.telravo.app.core.media

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import com.telravo.app.core.config.AppConfig
import com.telravo.app.features.chat.widgets.picker.PhotoBytesLoader
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.ceil
import kotlin.math.roundToInt
import kotlin.math.sqrt

object ImageCropper {

    /**
     * Returns [width, height] as displayed after EXIF rotation, or null when the bytes cannot be
     * loaded or the header has no positive size.
     */
    suspend fun sizeOf(sourceId: String): IntArray? =
        withContext(Dispatchers.IO) {
            runCatching {
                val bytes = PhotoBytesLoader.loadBytes(sourceId) ?: return@withContext null
                val info = readBounds(bytes) ?: return@withContext null
                val orientation = readOrientation(bytes)
                // Rotated EXIF orientations swap the displayed width and height.
                val rotated = orientation in EXIF_ROTATED
                if (rotated) intArrayOf(info.outHeight, info.outWidth)
                else intArrayOf(info.outWidth, info.outHeight)
            }.onFailure {
                if (AppConfig.App.debug) {
                    println("🟡 [ImageCropper] sizeOf 失败：${it.message}")
                }
            }.getOrNull()
        }

    suspend fun cropToJpeg(
        sourceId: String,
        left: Int, top: Int, width: Int, height: Int,
    ): ByteArray? = withContext(Dispatchers.IO) {
        runCatching {
            if (width <= 0 || height <= 0) return@withContext null
            val bytes = PhotoBytesLoader.loadBytes(sourceId) ?: return@withContext null
            val bounds = readBounds(bytes) ?: return@withContext null
            val orientation = readOrientation(bytes)
            val rotated = orientation in EXIF_ROTATED
            // Swap to upright dimensions because the incoming rectangle is measured on the rotated
            // image, not on the stored pixels.
            val srcW = if (rotated) bounds.outHeight else bounds.outWidth
            val srcH = if (rotated) bounds.outWidth else bounds.outHeight
            if (srcW <= 0 || srcH <= 0) return@withContext null
            // Clamp the request into the upright source: with srcW 1000, left 1200 and width 300
            // give l 999 and w 1, so a rect outside the image still yields a one-pixel crop rather
            // than null.
            val l = left.coerceIn(0, srcW - 1)
            val t = top.coerceIn(0, srcH - 1)
            val w = width.coerceIn(1, srcW - l)
            val h = height.coerceIn(1, srcH - t)
            val opts = BitmapFactory.Options().apply {
                // The sample size comes from the full source area and the crop width, so the
                // decoded bitmap can be smaller than srcW x srcH.
                inSampleSize = sampleSizeFor(srcW, srcH, w, h)
                inPreferredConfig = Bitmap.Config.ARGB_8888
            }
            val decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
                ?: return@withContext null
            val upright = applyExifOrientation(decoded, orientation)
            // applyExifOrientation returns the same instance when no transform applies or it
            // fails, so only a distinct original is recycled.
            if (upright !== decoded) decoded.recycle()
            // Map the crop rect from source coordinates onto the (possibly downsampled) bitmap.
            val scaleX = upright.width.toFloat() / srcW
            val scaleY = upright.height.toFloat() / srcH
            // Example: a source 6000 wide decoded at 3000 gives scaleX 0.5, so l 1000 and w 2000
            // become sL 500 and sW 1000; each value is clamped again so rounding cannot step past
            // the bitmap edge.
            val sL = (l * scaleX).roundToInt().coerceIn(0, upright.width - 1)
            val sT = (t * scaleY).roundToInt().coerceIn(0, upright.height - 1)
            val sW = (w * scaleX).roundToInt().coerceIn(1, upright.width - sL)
            val sH = (h * scaleY).roundToInt().coerceIn(1, upright.height - sT)
            val cropped = Bitmap.createBitmap(upright, sL, sT, sW, sH)
            // createBitmap can hand back the source itself when the crop covers it fully, hence
            // the identity check before recycling.
            if (cropped !== upright) upright.recycle()
            val out = ByteArrayOutputStream()
            val ok = cropped.compress(Bitmap.CompressFormat.JPEG, 90, out)
            cropped.recycle()
            // A false result from compress drops the buffer and returns null.
            if (!ok) {
                null
            } else {
                if (AppConfig.App.debug) {
                    println(
                        "🟢 [ImageCropper] 裁剪完成: 源 ${srcW}x$srcH " +
                            "取 ($l,$t,$w,$h) → ${sW}x${sH}, ${out.size() / 1024}KB",
                    )
                }
                out.toByteArray()
            }
        }.onFailure {
            if (AppConfig.App.debug) {
                println("🟡 [ImageCropper] cropToJpeg 失败：${it.message}")
            }
        }.getOrNull()
    }

    /**
     * Decodes only the header via inJustDecodeBounds; the returned options carry outWidth and
     * outHeight, or null when either is not positive.
     */
    private fun readBounds(bytes: ByteArray): BitmapFactory.Options? {
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
        return if (opts.outWidth > 0 && opts.outHeight > 0) opts else null
    }

    /**
     * Takes the largest of 1, the crop width over 1600 (integer division) and, when the whole
     * source exceeds 1.6E7 pixels, the ceiling of sqrt(pixels / 1.6E7). Example: a 6000x4000
     * source is 2.4E7 pixels, and sqrt(1.5) ≈ 1.22 rounds up to 2. A 3200-wide crop also gives 2,
     * so the result is 2.
     */
    private fun sampleSizeFor(srcW: Int, srcH: Int, cropW: Int, cropH: Int): Int {
        val targetSide = 1600
        val bySide = cropW / targetSide
        // Downsample so the decoded bitmap stays within the pixel budget.
        val pixelBudget = 1.6E7
        val pixels = srcW.toDouble() * srcH
        val byMem = if (pixels > pixelBudget) {
            ceil(
                sqrt(
                    pixels / pixelBudget,
                ),
            ).toInt()
        } else {
            1
        }
        return maxOf(1, bySide, byMem)
    }

    /**
     * Missing tags and read errors both fall back to ORIENTATION_NORMAL, which callers treat as no
     * rotation.
     */
    private fun readOrientation(bytes: ByteArray): Int = runCatching {
        ExifInterface(ByteArrayInputStream(bytes))
            .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
    }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)

    /**
     * Builds a matrix for the EXIF orientation and returns a new filtered bitmap. Normal or
     * unrecognised values, and a failed createBitmap, return src unchanged, which callers detect
     * by identity.
     */
    private fun applyExifOrientation(src: Bitmap, orientation: Int): Bitmap {
        val m = Matrix()
        when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> m.setRotate(90f)
            ExifInterface.ORIENTATION_ROTATE_180 -> m.setRotate(180f)
            ExifInterface.ORIENTATION_ROTATE_270 -> m.setRotate(-90f)
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> m.setScale(-1f, 1f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> {
                m.setRotate(180f); m.postScale(-1f, 1f)
            }
            ExifInterface.ORIENTATION_TRANSPOSE -> {
                m.setRotate(90f); m.postScale(-1f, 1f)
            }
            ExifInterface.ORIENTATION_TRANSVERSE -> {
                m.setRotate(-90f); m.postScale(-1f, 1f)
            }
            else -> return src
        }
        return runCatching {
            Bitmap.createBitmap(src, 0, 0, src.width, src.height, m, true)
        }.getOrDefault(src)
    }
}
