/*
 * Shrinks photos and videos into files under a compress folder of the cache directory and reports
 * sizes and dimensions as CompressResult. Images are read as bytes, decoded with a power-of-two
 * sample, then scaled and rotated by one matrix and saved as JPEG. A video is passed through,
 * trimmed by copying samples, or run through a Media3 Transformer on the main thread while a child
 * coroutine polls progress. compressVideo reads the lateinit appContext, so it throws before
 * initContext has run.
 */
package com.telravo.app.core.media

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.media.MediaCodecList
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.media.MediaMuxer
import android.net.Uri
import android.provider.OpenableColumns
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.effect.Presentation
import androidx.media3.transformer.DefaultEncoderFactory
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.Effects
import androidx.media3.transformer.ProgressHolder
import androidx.media3.transformer.Transformer
import androidx.media3.transformer.VideoEncoderSettings
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.storage.FileStorage
import com.telravo.app.features.chat.widgets.picker.PhotoBytesLoader
import java.io.ByteArrayInputStream
import java.io.File
import java.nio.ByteBuffer
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * 图片 / 视频压缩。
 *
 * - 图片：按档位限制长边并重新编码 JPEG（[CompressQuality.ORIGINAL] 不处理）。
 * - 视频：Media3 Transformer 转码（优先 HEVC），按档位限制高度与码率；
 *   [CompressQuality.ORIGINAL] 只在需要截断时转封装，不重编码。失败时回退原视频。
 *
 * 需在 Activity 启动时 [initContext]。
 */
object MediaCompressor {

    /**
     * Only used in the debug log line of compressImage.
     */
    private const val TAG = "MediaCompressor"

    /**
     * Reading this before initContext throws UninitializedPropertyAccessException.
     */
    private lateinit var appContext: Context

    /**
     * Stores the application context rather than the passed one, so this singleton holds no
     * Activity.
     */
    fun initContext(context: Context) {
        appContext = context.applicationContext
    }

    /**
     * Creates the compress directory if needed and names the file from the prefix and the current
     * millisecond, such as img_<millis>.jpg.
     */
    private fun outputFile(prefix: String, ext: String): String {
        val dir = File("${FileStorage.cacheDir}/compress").apply { mkdirs() }
        return File(dir, "${prefix}_${System.currentTimeMillis()}.$ext").absolutePath
    }

    // ───────────────────────── 图片 ─────────────────────────

    suspend fun compressImage(photoId: String, quality: CompressQuality): CompressResult = withContext(Dispatchers.IO) {
        // A null load fails the whole call with IllegalStateException instead of returning a
        // result.
        val bytes = PhotoBytesLoader.loadBytes(photoId) ?: throw IllegalStateException("读取图片失败: $photoId")
        val originalSize = bytes.size.toLong()
        // A bounds-only decode reads the original width and height without allocating pixels.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        // ORIGINAL hands back the untouched photoId as the path, with equal sizes and the same
        // dimensions on both sides.
        if (quality == CompressQuality.ORIGINAL) {
            return@withContext CompressResult(photoId, originalSize, originalSize, bounds.outWidth, bounds.outHeight, bounds.outWidth, bounds.outHeight)
        }
        // Each tier sets a longest-side limit and a JPEG quality; LOW shares the else branch with
        // 1280 and 65.
        val (maxSide, jpegQuality) = when (quality) {
            CompressQuality.HIGH -> 2560 to 90
            CompressQuality.MEDIUM -> 1920 to 80
            else -> 1280 to 65
        }
        var sample = 1
        // The sample doubles while halving again still leaves the long side at or above maxSide.
        // For example, 6000 px at 1920 stops at 2, which decodes to 3000 px, and the matrix does
        // the exact final shrink.
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxSide) sample *= 2
        val decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample })
            ?: throw IllegalStateException("解码图片失败: $photoId")
        // A 3000 px long side at 1920 gives 0.64; an image already under the limit gives a scale
        // of at least 1 and is not enlarged.
        val scale = maxSide.toFloat() / maxOf(decoded.width, decoded.height)
        val matrix = Matrix()
        if (scale < 1f) matrix.postScale(scale, scale)
        // Unreadable EXIF counts as normal orientation. Only the three rotation values add a turn;
        // any other value leaves the pixels as decoded.
        when (runCatching { ExifInterface(ByteArrayInputStream(bytes)).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL) }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)) {
            ExifInterface.ORIENTATION_ROTATE_90 -> matrix.postRotate(90f)
            ExifInterface.ORIENTATION_ROTATE_180 -> matrix.postRotate(180f)
            ExifInterface.ORIENTATION_ROTATE_270 -> matrix.postRotate(270f)
        }
        // A single filtered pass applies both scale and rotation. createBitmap may return decoded
        // itself when the matrix changes nothing.
        val output = Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true)
        val outputPath = outputFile("img", "jpg")
        File(outputPath).outputStream().use { output.compress(Bitmap.CompressFormat.JPEG, jpegQuality, it) }
        // Output dimensions come from the rotated bitmap, so a 90 or 270 turn swaps width and
        // height compared with the original bounds.
        val result = CompressResult(outputPath, originalSize, File(outputPath).length(), bounds.outWidth, bounds.outHeight, output.width, output.height)
        // Recycling output is skipped when it is the same object as decoded, so that bitmap is not
        // recycled twice.
        if (output !== decoded) output.recycle()
        decoded.recycle()
        if (AppConfig.App.debug) println("🟢 [$TAG] compressImage: ${formatFileSize(originalSize)} → ${formatFileSize(result.compressedSize)}")
        result
    }

    // ───────────────────────── 视频 ─────────────────────────

    /**
     * @param maxDurationMs 截断时长（0 表示不截断）
     * @param startMs 截取起点
     */
    suspend fun compressVideo(
        sourcePath: String,
        quality: CompressQuality,
        maxDurationMs: Long = 0L,
        startMs: Long = 0L,
        onProgress: (CompressProgress) -> Unit = {},
    ): CompressResult {
        // This line throws if initContext has not run.
        val ctx = appContext
        val originalSize = withContext(Dispatchers.IO) { videoOriginalSize(sourcePath, ctx) }
        // The pass-through and copy-trim paths apply only to ORIGINAL without a start offset;
        // every other call re-encodes.
        if (quality == CompressQuality.ORIGINAL && startMs <= 0L) {
            // Duration is in microseconds, so a 15000 ms limit is compared against 15,000,000.
            // With no limit, or a video within it, the source path is returned as it is.
            if (maxDurationMs <= 0L || videoDurationUs(ctx, sourcePath) <= maxDurationMs * 1000) {
                onProgress(CompressProgress(100f, originalSize, originalSize))
                return CompressResult(sourcePath, originalSize, originalSize)
            }
            // Samples stored out of order (B-frames) go through the transformer instead of a plain copy.
            if (!hasReorderedSamples(ctx, sourcePath)) {
                val outputPath = outputFile("trim", "mp4")
                // If the copy fails, control falls through to the Transformer path, which encodes
                // ORIGINAL at height 1080 and 4,000,000 bps.
                val trimmed = withContext(Dispatchers.IO) { TrimVideoTask(ctx, sourcePath, maxDurationMs, outputPath).transmux() }
                if (trimmed.isSuccess) {
                    val size = File(outputPath).length()
                    onProgress(CompressProgress(100f, originalSize, size))
                    return CompressResult(outputPath, originalSize, size)
                }
            }
        }
        // Output height and bitrate per tier. ORIGINAL reaches this point only when a start offset
        // is set, the samples are reordered, or the copy failed.
        val (height, bitrate) = when (quality) {
            CompressQuality.ORIGINAL, CompressQuality.HIGH -> 1080 to 4_000_000
            CompressQuality.MEDIUM -> 720 to 2_000_000
            CompressQuality.LOW -> 480 to 1_000_000
        }
        // Uses H.265 when hevcSupported reports true, otherwise H.264.
        val mimeType = if (hevcSupported()) MimeTypes.VIDEO_H265 else MimeTypes.VIDEO_H264
        val outputPath = outputFile("vid", "mp4")
        // The clip starts at startMs and, when a limit is set, ends at startMs plus maxDurationMs;
        // 2000 and 15000 give 2000 to 17000 ms.
        val clipping = MediaItem.ClippingConfiguration.Builder().setStartPositionMs(startMs).apply {
            if (maxDurationMs > 0L) setEndPositionMs(startMs + maxDurationMs)
        }.build()
        val mediaItem = MediaItem.Builder().setUri(toUri(sourcePath)).setClippingConfiguration(clipping).build()
        // Presentation sets the frame height for the tier; the empty first list means no audio
        // processors are applied.
        val edited = EditedMediaItem.Builder(mediaItem)
            .setEffects(Effects(emptyList(), listOf(Presentation.createForHeight(height))))
            .build()
        // Transformer must be built, started and polled on one looper thread.
        return withContext(Dispatchers.Main) {
            // This flag is handed to the progress poller and to the completion, failure and cancel
            // handlers.
            val isCompleted = Ref.BooleanRef()
            val transformer = Transformer.Builder(ctx)
                .setVideoMimeType(mimeType)
                .setEncoderFactory(
                    DefaultEncoderFactory.Builder(ctx)
                        .setRequestedVideoEncoderSettings(VideoEncoderSettings.Builder().setBitrate(bitrate).build())
                        .build()
                )
                .build()
            // Polling runs as a child of this main-thread scope, and the same job is passed to
            // every handler.
            val progressJob = launch { pollProgress(isCompleted, transformer, ProgressHolder(), originalSize, onProgress) }
            // Suspends until the continuation given to the completion or failure listener is
            // resumed, or until the call is cancelled.
            suspendCancellableCoroutine { cont ->
                transformer.addListener(
                    TransformerListener(
                        onCompleted = ExportCompletedListener(isCompleted, progressJob, outputPath, originalSize, onProgress, cont),
                        onError = ExportFailedListener(isCompleted, progressJob, cont, sourcePath, originalSize),
                    )
                )
                // Registered before start, so a cancellation at any point reaches the handler
                // along with the transformer and the output path.
                cont.invokeOnCancellation(ExportCancelListener(isCompleted, progressJob, transformer, outputPath))
                // Started last, once the listeners and the cancel handler are in place.
                transformer.start(edited, outputPath)
            }
        }
    }

    /** 只复制前 [maxDurationMs] 的音视频样本到 [outputPath]（不重编码）。 */
    @SuppressLint("WrongConstant")
    fun transmuxTrim(ctx: Context, sourcePath: String, maxDurationMs: Long, outputPath: String) {
        // Released in finally even if setDataSource or track setup throws.
        val extractor = MediaExtractor()
        // Constructing the muxer opens the output path before any track is known.
        val muxer = MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        try {
            extractor.setDataSource(ctx, toUri(sourcePath), null)
            // Maps each extractor track index to the muxer track index used when writing its
            // samples.
            val trackMap = HashMap<Int, Int>()
            for (i in 0 until extractor.trackCount) {
                val format = extractor.getTrackFormat(i)
                // Tracks without a MIME type are skipped; of the rest, only video and audio tracks
                // are selected and added.
                val mime = format.getString(MediaFormat.KEY_MIME) ?: continue
                if (mime.startsWith("video/") || mime.startsWith("audio/")) {
                    extractor.selectTrack(i)
                    trackMap[i] = muxer.addTrack(format)
                }
            }
            // The muxer has to start after every track is added and before the first sample is
            // written.
            muxer.start()
            // One 4 MiB buffer is reused for every sample.
            val buffer = ByteBuffer.allocate(4 * 1024 * 1024)
            val info = android.media.MediaCodec.BufferInfo()
            // Converts milliseconds to microseconds, so 15000 ms becomes 15,000,000 µs.
            val endUs = maxDurationMs * 1000
            while (true) {
                val size = extractor.readSampleData(buffer, 0)
                // A negative size means the selected tracks have no samples left.
                if (size < 0) break
                val timeUs = extractor.sampleTime
                // A late sample is skipped instead of ending the loop, because the tracks are
                // interleaved and a later sample of the other track can still fall inside the
                // limit.
                if (timeUs > endUs) {
                    extractor.advance()
                    continue
                }
                // The sample time and flags are copied unchanged, and offset 0 is used because
                // each read fills the buffer from its start.
                info.set(0, size, timeUs, extractor.sampleFlags)
                // getValue finds every index, because only the tracks stored in trackMap were
                // selected.
                muxer.writeSampleData(trackMap.getValue(extractor.sampleTrackIndex), buffer, info)
                extractor.advance()
            }
            // stop finishes the MP4 file after the last sample has been written.
            muxer.stop()
        } finally {
            extractor.release()
            // A failure while releasing the muxer is ignored, so it cannot replace an exception
            // thrown inside the try block.
            runCatching { muxer.release() }
        }
    }

    /** 视频轨是否存在解码顺序与显示顺序不一致的样本（B 帧）；只看前 300 个样本。 */
    fun hasReorderedVideoSamples(ctx: Context, sourcePath: String): Boolean {
        val extractor = MediaExtractor()
        try {
            extractor.setDataSource(ctx, toUri(sourcePath), null)
            // Picks the first track whose MIME type starts with video/; without one the result is
            // false.
            val track = (0 until extractor.trackCount).firstOrNull {
                extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("video/") == true
            } ?: return false
            extractor.selectTrack(track)
            // Starts below any valid time, so the first sample never counts as reordered.
            var last = -1L
            // Read-order times 0, 66, 33 return true at 33. Reaching the end of the track within
            // 300 samples returns false.
            repeat(300) {
                val t = extractor.sampleTime
                if (t < 0) return false
                if (t < last) return true
                last = t
                if (!extractor.advance()) return false
            }
            return false
        } catch (e: Exception) {
            return false
        } finally {
            extractor.release()
        }
    }

    /**
     * Reads the duration metadata in milliseconds and multiplies it by 1000. Missing, unparsable
     * or failing reads all give 0.
     */
    fun durationUsOf(ctx: Context, sourcePath: String): Long {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(ctx, toUri(sourcePath))
            (retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L) * 1000
        } catch (e: Exception) {
            0L
        } finally {
            retriever.release()
        }
    }

    /**
     * True when any regular codec that is an encoder lists the HEVC MIME type, compared
     * case-insensitively.
     */
    fun isHevcEncoderAvailable(): Boolean =
        MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos.any { info ->
            info.isEncoder && info.supportedTypes.any { it.equals(MimeTypes.VIDEO_H265, ignoreCase = true) }
        }

    /** content:// 资源的字节数；查不到时为 0 */
    fun queryContentSize(ctx: Context, sourcePath: String): Long {
        val uri = Uri.parse(sourcePath)
        // Tries the SIZE column of the first row first; a null cursor, an empty result or a null
        // value falls through.
        ctx.contentResolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst() && !cursor.isNull(0)) return cursor.getLong(0)
        }
        // As a fallback, takes the file descriptor's size with a negative (unknown) size clamped
        // to 0; a null descriptor also gives 0.
        return ctx.contentResolver.openFileDescriptor(uri, "r")?.use { it.statSize.coerceAtLeast(0L) } ?: 0L
    }

    private fun toUri(path: String): Uri =
        if (path.startsWith("/")) Uri.fromFile(File(path)) else Uri.parse(path)
}
