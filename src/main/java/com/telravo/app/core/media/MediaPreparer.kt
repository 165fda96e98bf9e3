/*
 * Turns a picked image or video into what gets sent. The original is used when the original switch
 * is on and the result fits its byte limit; otherwise the media is compressed. Each public prepare
 * function tries the original first. On a read failure, an empty result or an oversize file, it
 * falls through to a private compress helper and passes wantOriginal as autoCompressed, so the
 * result records that a fallback happened. Images travel as bytes read on the IO dispatcher, and
 * videos travel as a path whose size is measured on the IO dispatcher. Compressor and file errors
 * become null returns, not thrown exceptions.
 */
package com.telravo.app.core.media

import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.storage.FileStorage
import com.telravo.app.features.chat.widgets.picker.PhotoBytesLoader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 媒介预处理器（Preparer）：按"原图"开关决定原图直出还是压缩，UI 不碰原字节、不自己选档位。
 *
 *   原图为真      → 直出原始产物（图片为原始字节，视频为 [CompressQuality.ORIGINAL] 产物）。
 *   原图为假      → 压缩（图片 [CompressQuality.MEDIUM]、视频 [CompressQuality.MEDIUM]）。
 *   原图为真但超上限或不可用 → 回退压缩（图片 [CompressQuality.MEDIUM]、视频 [CompressQuality.HIGH]），并置 autoCompressed 标志。
 */
object MediaPreparer {

    // ───────────────────────── 可调参数（上限） ─────────────────────────
    /** 图片「原图」上限：20 MB */
    const val IMAGE_ORIGINAL_MAX_BYTES: Long = 20L * 1024 * 1024

    /** 视频「原图」上限：100 MB */
    const val VIDEO_ORIGINAL_MAX_BYTES: Long = 100L * 1024 * 1024

    private const val TAG = "MediaPreparer"

    /**
     * 预处理图片：返回最终要发送的字节 + 入账大小 + 是否被自动压缩；失败返回 null。
     *
     * @param photoId    图片 id 或文件路径。
     * @param wantOriginal "原图"开关。
     */
    suspend fun prepareImage(photoId: String, wantOriginal: Boolean): PreparedImage? {
        if (wantOriginal) {
            val raw = readBytes(photoId)
            if (raw != null && raw.isNotEmpty()) {
                // The limit is inclusive. A 20,971,520-byte image goes out unchanged, while one
                // byte more falls through to compression.
                if (raw.size <= IMAGE_ORIGINAL_MAX_BYTES) {
                    if (AppConfig.App.debug) println("🟢 [$TAG] 原图直出: ${formatFileSize(raw.size.toLong())}")
                    // The original size and the sent size are the same number because nothing was
                    // re-encoded.
                    return PreparedImage(raw, raw.size.toLong(), raw.size.toLong(), autoCompressed = false)
                }
                if (AppConfig.App.debug) println("🟡 [$TAG] 原图 ${formatFileSize(raw.size.toLong())} 超过上限 ${formatFileSize(IMAGE_ORIGINAL_MAX_BYTES)}，回退压缩")
            } else {
                if (AppConfig.App.debug) println("🟡 [$TAG] 原图读取失败，改走压缩路径")
            }
        }
        // autoCompressed is true only when the original was wanted but rejected; an ordinary
        // compress request passes false.
        return compressImage(photoId, autoCompressed = wantOriginal)
    }

    /**
     * 预处理视频：返回最终要发送的路径 + 入账大小 + 是否被自动压缩；失败返回 null。
     *
     * @param path          原视频路径。
     * @param wantOriginal  "原图"开关。
     * @param maxDurationMs 截断时长（0 表示不截断）。
     * @param startMs       截断起点。
     * @param onProgress    压缩进度回调。
     */
    suspend fun prepareVideo(
        path: String,
        wantOriginal: Boolean,
        maxDurationMs: Long = 0L,
        startMs: Long = 0L,
        onProgress: (CompressProgress) -> Unit = {},
    ): PreparedVideo? {
        if (wantOriginal) {
            // The original path still runs through the compressor at ORIGINAL quality, so trimming
            // by maxDurationMs and startMs still applies. An exception becomes null so that the
            // fallback below still runs.
            val copied = try {
                MediaCompressor.compressVideo(
                    path,
                    CompressQuality.ORIGINAL,
                    maxDurationMs = maxDurationMs,
                    startMs = startMs,
                    onProgress = onProgress,
                )
            } catch (e: Throwable) {
                if (AppConfig.App.debug) println("🟡 [$TAG] 原视频直出失败：${e.message}")
                null
            }
            // The size is measured on the produced file, so a missing or zero-length output counts
            // as unusable.
            val size = if (copied != null) sizeOf(copied.outputPath) else null
            if (copied != null && size != null && size > 0L) {
                if (size <= VIDEO_ORIGINAL_MAX_BYTES) {
                    if (AppConfig.App.debug) println("🟢 [$TAG] 原视频直出: ${formatFileSize(size)}${if (maxDurationMs > 0L) "（仅截断未重编码）" else ""}")
                    // The compressor's originalSize is reported as the input size, and the
                    // measured output size is reported as the sent size.
                    return PreparedVideo(copied.outputPath, copied.originalSize, size, autoCompressed = false)
                }
                if (AppConfig.App.debug) println("🟡 [$TAG] 原视频 ${formatFileSize(size)} 超过上限 ${formatFileSize(VIDEO_ORIGINAL_MAX_BYTES)}，回退压缩")
            } else {
                if (AppConfig.App.debug) println("🟡 [$TAG] 原视频产物不可用，改走压缩路径")
            }
        }
        // wantOriginal doubles as autoCompressed, which also makes the fallback pick HIGH quality
        // instead of MEDIUM.
        return fallbackCompressVideo(path, maxDurationMs, startMs, onProgress, autoCompressed = wantOriginal)
    }

    // ───────────────────────── 内部：压缩档位 + 产物读取 ─────────────────────────

    private suspend fun compressImage(photoId: String, autoCompressed: Boolean): PreparedImage? {
        val result = try {
            MediaCompressor.compressImage(photoId, CompressQuality.MEDIUM)
        } catch (e: Throwable) {
            if (AppConfig.App.debug) println("🟡 [$TAG] 压缩失败：${e.message}")
            return null
        }
        // If the compressed output can't be read, the source is read instead. The bytes may then
        // be uncompressed, while originalSize still comes from the compressor.
        val bytes = readBytes(result.outputPath) ?: readBytes(photoId)
        if (bytes == null || bytes.isEmpty()) {
            if (AppConfig.App.debug) println("🟡 [$TAG] 压缩产物读取失败: outputPath=${result.outputPath}")
            return null
        }
        if (AppConfig.App.debug) println("🟢 [$TAG] 压缩完成: ${formatFileSize(result.originalSize)} → ${formatFileSize(bytes.size.toLong())}")
        return PreparedImage(bytes, result.originalSize, bytes.size.toLong(), autoCompressed)
    }

    /**
     * 视频压缩：自动降级用 HIGH，否则 MEDIUM，截断参数透传。
     * 压缩产物大小不可得时退回原视频路径。
     */
    private suspend fun fallbackCompressVideo(
        path: String,
        maxDurationMs: Long,
        startMs: Long,
        onProgress: (CompressProgress) -> Unit,
        autoCompressed: Boolean,
    ): PreparedVideo? {
        // HIGH applies to an automatic fallback from the original, and MEDIUM applies to an
        // ordinary compress request.
        val result = try {
            MediaCompressor.compressVideo(
                path,
                if (autoCompressed) CompressQuality.HIGH else CompressQuality.MEDIUM,
                maxDurationMs = maxDurationMs,
                startMs = startMs,
                onProgress = onProgress,
            )
        } catch (e: Throwable) {
            if (AppConfig.App.debug) println("🟡 [$TAG] 视频压缩失败：${e.message}")
            return null
        }
        var finalPath = result.outputPath
        var size = sizeOf(finalPath) ?: 0L
        // An unreadable or zero-size output falls back to sending the source path. It keeps the
        // compressor's originalSize and the autoCompressed flag.
        if (size <= 0L) {
            finalPath = path
            size = sizeOf(path) ?: 0L
        }
        if (size <= 0L) {
            if (AppConfig.App.debug) println("🟡 [$TAG] 视频产物读取失败: outputPath=${result.outputPath}")
            return null
        }
        if (AppConfig.App.debug) println("🟢 [$TAG] 视频压缩完成: ${formatFileSize(result.originalSize)} → ${formatFileSize(size)}")
        return PreparedVideo(finalPath, result.originalSize, size, autoCompressed)
    }

    /** 读取字节；路径不存在/读取失败返回 null。 */
    private suspend fun readBytes(path: String): ByteArray? =
        withContext(Dispatchers.IO) {
            // Any exception from the loader becomes null, and callers treat null and empty bytes
            // the same way.
            runCatching { PhotoBytesLoader.loadBytes(path) }.getOrNull()
        }

    /** 取文件大小；不存在/失败/非正返回 null。 */
    private suspend fun sizeOf(path: String): Long? =
        withContext(Dispatchers.IO) {
            // Zero or negative sizes become null, so callers cannot tell a missing file from an
            // empty one.
            runCatching { FileStorage.size(path) }.getOrNull()?.takeIf { it > 0L }
        }
}
