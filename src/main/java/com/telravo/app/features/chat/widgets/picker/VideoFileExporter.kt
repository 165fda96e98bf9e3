/*
 * Copies a video from a content URI into an im_video folder under the app cache and saves a JPEG
 * cover frame beside it, returning both absolute paths. export runs on the IO dispatcher and needs
 * PhotoPickerService.appContext to be set first. It copies the stream, then calls
 * generateSnapshot, which tries two ways to open the source with MediaMetadataRetriever and passes
 * the opened retriever to extractSnapshot. A failed copy yields null, while a failed cover only
 * leaves the snapshot path empty.
 */
package com.telravo.app.features.chat.widgets.picker

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import com.telravo.app.core.config.AppConfig
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 视频文件导出器
 *
 * 职责：从 [PhotoPickerService.appContext] 获取 Context，
 * 将 content:// URI 复制到 App 缓存目录，
 * 并用 MediaMetadataRetriever 提取封面截图。
 */
object VideoFileExporter {

    private const val COPY_BUFFER_SIZE = 65536 // 64KB

    /**
     * 导出视频文件 + 生成封面截图
     *
     * @param videoId content:// URI 字符串
     * @param durationMs 视频时长(ms)
     * @param snapshotAtMs 封面拍帧时刻(ms)：0 = 首帧（默认）
     * @return VideoExportResult，失败返回 null
     */
    suspend fun export(videoId: String, durationMs: Long, snapshotAtMs: Long = 0L): VideoExportResult? = withContext(Dispatchers.IO) {
        val ctx = PhotoPickerService.appContext ?: run {
            if (AppConfig.App.debug) println("🟡 [VideoFileExporter] appContext 未绑定")
            return@withContext null
        }
        try {
            val uri = Uri.parse(videoId)
            // One timestamp names both outputs, so video_<ts>.mp4 is paired with snapshot_<ts>.jpg
            // in the same folder.
            val timestamp = System.currentTimeMillis()

            val cacheDir = ctx.cacheDir
            val videoDir = File(cacheDir, "im_video").apply { if (!exists()) mkdirs() }
            val videoFile = File(videoDir, "video_$timestamp.mp4")

            // A null stream from the resolver takes the elvis branch and returns null before any
            // output file is opened.
            ctx.contentResolver.openInputStream(uri)?.use { input ->
                BufferedOutputStream(FileOutputStream(videoFile), COPY_BUFFER_SIZE).use { output ->
                    input.copyTo(output, COPY_BUFFER_SIZE)
                }
            } ?: run {
                if (AppConfig.App.debug) println("🟡 [VideoFileExporter] 无法打开视频流: $videoId")
                return@withContext null
            }

            // The cover is read from the original URI, not from the copied file.
            val snapshotPath = generateSnapshot(ctx, uri, timestamp, videoDir, snapshotAtMs)

            if (AppConfig.App.debug) println("🟢 [VideoFileExporter] export ok: video=${videoFile.absolutePath} snapshot=$snapshotPath")

            VideoExportResult(
                videoPath = videoFile.absolutePath,
                snapshotPath = snapshotPath,
                videoType = 0
            )
        } catch (e: Exception) {
            if (AppConfig.App.debug) println("🟡 [VideoFileExporter] 导出失败: ${e.message}")
            null
        }
    }

    /**
     * 用 MediaMetadataRetriever 提取视频封面帧并保存为 JPEG
     */
    private fun generateSnapshot(ctx: Context, uri: Uri, ts: Long, videoDir: File, snapshotAtMs: Long): String {
        // Declared outside the try so the outer finally can release it on every path; the catch
        // nulls it after releasing so finally does not release it twice.
        var retriever: MediaMetadataRetriever? = null
        try {
            // 策略1：setDataSource(ctx, uri) —— 依赖内部 ContentResolver
            retriever = MediaMetadataRetriever()
            retriever.setDataSource(ctx, uri)
            return extractSnapshot(retriever, ts, videoDir, snapshotAtMs)
        } catch (e1: Exception) {
            if (AppConfig.App.debug) println("🟡 [VideoFileExporter] 截图策略1失败: ${e1.message}，尝试策略2")
            try { retriever?.release() } catch (_: Exception) {}
            retriever = null

            try {
                // 策略2：通过 ContentResolver.openFileDescriptor 获取 FD，再 setDataSource(fd)
                val retriever2 = MediaMetadataRetriever()
                try {
                    // A null descriptor skips extraction and falls through to return an empty
                    // path.
                    val pfd = ctx.contentResolver.openFileDescriptor(uri, "r")
                    if (pfd != null) {
                        // The descriptor is closed right after setDataSource, and the finally
                        // still releases retriever2 even when extractSnapshot returns.
                        pfd.use { retriever2.setDataSource(it.fileDescriptor) }
                        return extractSnapshot(retriever2, ts, videoDir, snapshotAtMs)
                    }
                } finally {
                    try { retriever2.release() } catch (_: Exception) {}
                }
            } catch (e2: Exception) {
                if (AppConfig.App.debug) println("🟡 [VideoFileExporter] 截图策略2也失败: ${e2.message}")
            }
        } finally {
            try { retriever?.release() } catch (_: Exception) {}
        }
        return ""
    }

    private fun extractSnapshot(
        retriever: MediaMetadataRetriever,
        ts: Long,
        videoDir: File,
        snapshotAtMs: Long
    ): String {
        // 非零时取封面时间附近的关键帧（OPTION_CLOSEST_SYNC），0 取首帧
        val snapshotUs = snapshotAtMs.coerceAtLeast(0L) * 1000L
        // Negative times are clamped to 0, so they take the first-frame branch; 1500 ms becomes
        // 1,500,000 µs and picks the nearest sync frame.
        val bmp = if (snapshotUs > 0L) {
            retriever.getFrameAtTime(snapshotUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
        } else {
            retriever.getFrameAtTime()
        }
        if (bmp == null) return ""
        val snapshotFile = File(videoDir, "snapshot_$ts.jpg")
        // The frame is written as JPEG at quality 85.
        java.io.FileOutputStream(snapshotFile).use { out ->
            bmp.compress(Bitmap.CompressFormat.JPEG, 85, out)
        }
        return snapshotFile.absolutePath
    }
}
