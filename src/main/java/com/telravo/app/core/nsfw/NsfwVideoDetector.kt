package com.telravo.app.core.nsfw

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.crash.BuglyReporter
import com.telravo.app.features.chat.widgets.picker.PhotoPickerService
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import kotlin.math.roundToLong
import kotlin.text.padStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Android 平台视频 NSFW 检测器
 *
 * 检测逻辑（抽帧 10 帧）：
 * - 使用 MediaMetadataRetriever 从视频均匀抽取 10 帧
 * - 每帧 Bitmap → JPEG 字节 → NsfwImageDetector.detect
 * - 各帧结果交给 aggregateVideoResults 汇总
 *
 * 支持 content:// URI：
 * - 自动将 content URI 拷贝到本地临时文件后再抽帧
 *
 * 资源清理：
 * - 检测完成后立即释放 MediaMetadataRetriever
 * - 临时文件立即删除
 * - Bitmap 使用后立即 recycle
 *
 * 失败策略：任何环节异常直接返回 EXPLICIT 拒绝 + Bugly 上报
 */
object NsfwVideoDetector {

    private const val TAG = "NsfwVideoDetector"

    /** 抽帧 Bitmap 缩放目标宽度 */
    private const val FRAME_SCALE_WIDTH = 256

    /**
     * 检测本地视频文件是否违规
     * @param videoPath 视频路径（支持 content:// URI 和本地文件路径）
     * @return NsfwResult 检测结果
     */
    suspend fun detect(videoPath: String): NsfwResult = withContext(Dispatchers.IO) {
        // The image model must be loaded first; otherwise the call fails at once, before any
        // copying or opening of the video.
        if (!NsfwImageDetector.isReady()) {
            return@withContext failure("图片检测模型未就绪")
        }

        // content:// URI 需要先拷贝到本地临时文件
        val localPath = if (videoPath.startsWith("content://")) {
            val result = copyToLocalCache(videoPath)
            if (result == null) {
                return@withContext failure("无法读取视频文件: $videoPath")
            }
            result
        } else {
            videoPath
        }

        var retriever: MediaMetadataRetriever? = null
        try {
            retriever = MediaMetadataRetriever()
            retriever.setDataSource(localPath)

            // 获取视频时长（毫秒）
            val durationStr = retriever.extractMetadata(
                MediaMetadataRetriever.METADATA_KEY_DURATION
            )
            // A missing or non-numeric duration becomes 0 and is treated as a failure, because
            // every frame position is derived from it.
            val durationMs = durationStr?.toLongOrNull() ?: 0L
            if (durationMs <= 0) {
                return@withContext failure("无法获取视频时长: $localPath")
            }

            // 均匀抽取 10 帧
            val frameCount = VIDEO_FRAME_COUNT
            // Positions run from start to end inclusive. With 10 frames and a 9000 ms video they
            // are 0, 1000, …, 9000. With 5000 ms, integer division gives 0, 555, 1111, …, 5000.
            val framePositions = (0 until frameCount).map { it * durationMs / (frameCount - 1) }

            if (AppConfig.App.debug) {
                println("🔵 [$TAG] 视频时长=${durationMs}ms, 抽帧位置=${framePositions.map { "${it}ms" }}")
            }

            // 逐帧检测
            val scores = mutableListOf<NsfwResult>()
            for ((index, posMs) in framePositions.withIndex()) {
                // The position is converted from milliseconds to microseconds. OPTION_CLOSEST_SYNC
                // returns the sync frame nearest that time rather than an exact frame.
                val frameBitmap = retriever.getFrameAtTime(
                    posMs * 1000, // microseconds
                    MediaMetadataRetriever.OPTION_CLOSEST_SYNC
                )

                if (frameBitmap == null) {
                    if (AppConfig.App.debug) {
                        println("🔵 [$TAG] 帧 $index 抽取失败 (pos=${posMs}ms)")
                    }
                    continue
                }

                // JPEG 编码失败跳过该帧，继续检测其他帧
                val jpegData = bitmapToJpegBytes(frameBitmap)
                // The full-size frame is recycled right after encoding and before the model call,
                // so at most one decoded frame is held at a time.
                frameBitmap.recycle()

                if (jpegData == null) {
                    continue
                }

                // Results flagged with error are still collected here; aggregateVideoResults
                // filters them out.
                val result = NsfwImageDetector.detect(jpegData)
                if (AppConfig.App.debug) {
                    val confRounded = (result.confidence * 10000).toInt() / 10000.0
                    println("🔵 [$TAG] 帧 $index/${framePositions.size}: " +
                            "pos=${posMs}ms, category=${result.category.name}, conf=$confRounded")
                }
                scores.add(result)
            }

            // Reached when no frame could be decoded and encoded.
            if (scores.isEmpty()) {
                return@withContext failure("抽帧失败: $localPath")
            }

            aggregateVideoResults(scores)
        } catch (e: Exception) {
            // Any exception from setDataSource, frame extraction or detection becomes a rejecting
            // failure result instead of propagating.
            failure("视频检测异常: ${e.message}")
        } finally {
            try {
                // Errors from release are swallowed so they cannot replace the result already
                // computed.
                retriever?.release()
            } catch (ignored: Exception) {
            }
            // content URI 临时文件检测完成后立即删除
            if (localPath != videoPath) {
                try {
                    File(localPath).delete()
                } catch (ignored: Exception) {
                }
            }
        }
    }

    // ═══════════════════════════════════════════════════════════════════
    //  content:// URI 拷贝处理
    // ═══════════════════════════════════════════════════════════════════

    /**
     * 将 content:// URI 拷贝到本地缓存目录
     * @param contentUri content:// 格式的 URI
     * @return 本地文件绝对路径；拷贝失败返回 null
     */
    private fun copyToLocalCache(contentUri: String): String? {
        return try {
            val uri = Uri.parse(contentUri)
            // With no application context or no input stream this returns null, which detect
            // reports as an unreadable video.
            val context = PhotoPickerService.appContext ?: return null
            val inputStream = context.contentResolver.openInputStream(uri)
                ?: return null

            // 使用 cacheDir/nsfw_video/ 子目录存放临时文件
            val cacheDir = File(context.cacheDir, "nsfw_video")
            if (!cacheDir.exists()) {
                cacheDir.mkdirs()
            }

            // The name comes from the current millisecond timestamp; detect deletes the file once
            // it finishes.
            val tempFile = File(cacheDir, "detect_${System.currentTimeMillis()}.mp4")
            // use closes both streams even if copyTo throws.
            inputStream.use { input ->
                FileOutputStream(tempFile).use { output ->
                    input.copyTo(output)
                }
            }

            if (AppConfig.App.debug) {
                println("🔵 [$TAG] content URI 已拷贝到本地: ${tempFile.absolutePath} (${tempFile.length()} bytes)")
            }

            tempFile.absolutePath
        } catch (e: Exception) {
            if (AppConfig.App.debug) {
                println("🟡 [$TAG] 拷贝 content URI 失败: ${e.message}")
            }
            null
        }
    }

    // ═══════════════════════════════════════════════════════════════════
    //  工具方法
    // ═══════════════════════════════════════════════════════════════════

    /**
     * 将 Android Bitmap 压缩为 JPEG 字节
     *
     * 失败时返回 null，让调用方跳过该帧
     */
    private fun bitmapToJpegBytes(bitmap: Bitmap): ByteArray? {
        return try {
            // 缩放至 FRAME_SCALE_WIDTH 以内
            val scaledBitmap = if (bitmap.width > FRAME_SCALE_WIDTH) {
                val ratio = FRAME_SCALE_WIDTH.toFloat() / bitmap.width
                Bitmap.createScaledBitmap(
                    bitmap,
                    FRAME_SCALE_WIDTH,
                    (bitmap.height * ratio).toInt(),
                    true
                )
            } else {
                bitmap
            }

            val stream = ByteArrayOutputStream()
            scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream)
            val data = stream.toByteArray()
            stream.close()

            // 释放缩放后的 Bitmap（仅当创建了新 Bitmap 时）
            if (scaledBitmap !== bitmap) {
                scaledBitmap.recycle()
            }

            data
        } catch (e: Exception) {
            if (AppConfig.App.debug) {
                println("🟡 [$TAG] Bitmap 转 JPEG 失败: ${e.message}")
            }
            null
        }
    }

    /** 构造失败返回值（统一失败策略：失败即拒绝） */
    private fun failure(reason: String): NsfwResult {
        if (AppConfig.App.debug) {
            println("🟡 [$TAG] $reason")
        }
        val detail = IllegalStateException("Android NSFW 视频: $reason")
        // runCatching keeps a failure in crash reporting from breaking the returned result.
        runCatching { BuglyReporter.reportCaughtException(detail) }
        // Maximum confidence plus EXPLICIT lets callers reject on failure, and error=true lets
        // aggregateVideoResults tell it apart from a real score.
        return NsfwResult(
            category = NsfwCategory.EXPLICIT,
            confidence = 1.0f,
            detail = "Android 视频检测失败: $reason",
            error = true
        )
    }
}

// ─── 常量 ─────────────────────────────────────────────────────

const val VIDEO_FRAME_COUNT = 10          // 从视频中提取的帧数

// ─── 结果聚合 ─────────────────────────────────────────────────

/**
 * 聚合多帧检测结果（取最大 NSFW 分数）
 */
fun aggregateVideoResults(frameResults: List<NsfwResult>): NsfwResult {
    // An empty list gets the same rejecting category and full confidence as a failure.
    if (frameResults.isEmpty()) {
        return NsfwResult(
            category   = NsfwCategory.EXPLICIT,
            confidence = 1.0f,
            detail     = "无有效帧",
        )
    }

    val validFrames   = frameResults.filter { !it.error }
    // If every frame carries an error, the first frame's result is returned as it is, error flag
    // included.
    if (validFrames.isEmpty()) return frameResults.first()

    val errorCount = frameResults.size - validFrames.size
    // The highest-confidence valid frame decides the outcome. Frames scored 0.1, 0.8 and 0.3 give
    // a maxConf of 0.8, which classifyNsfwScore then maps to a category.
    val maxResult  = validFrames.maxByOrNull { it.confidence } ?: validFrames.first()

    val maxConf = maxResult.confidence
    if (AppConfig.App.debug) {
        println("🟢 [NsfwVideo] 视频检测完成: frames=${frameResults.size}, maxConf=${maxConf.toDouble().formatDec(4)}, category=${maxResult.category.name}")
    }

    val category = classifyNsfwScore(maxConf)
    return NsfwResult(
        category   = category,
        confidence = maxConf,
        detail     = "视频检测(${validFrames.size}帧" + (if (errorCount > 0) "，$errorCount 帧失败" else "") + "), max_nsfw=${maxConf.toDouble().formatDec(4)}",
    )
}

/** 将 Double 格式化到固定小数位 */
private fun Double.formatDec(digits: Int): String {
    // Example: 0.123456 with 4 digits gives a factor of 10000, rounded 0.1235, intPart 0 and
    // fracPart 1235, so the result is "0.1235". For 0.05, fracPart is 500 and is padded to
    // "0.0500".
    val factor = Math.pow(10.0, digits.toDouble())
    val rounded = (this * factor).roundToLong() / factor
    val intPart = rounded.toLong()
    val fracPart = ((rounded - intPart) * factor).roundToLong()
    return "$intPart." + fracPart.toString().padStart(digits, '0')
}
