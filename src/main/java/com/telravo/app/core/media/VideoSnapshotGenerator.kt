/*
 * Extracts one frame from a video, given as a content URI or absolute path, and saves it as a JPEG
 * in the app cache, returning its absolute path or an empty string on failure. generate runs on
 * the IO dispatcher and first reads the source directly. Only when that yields no frame and the
 * path is a content URI does it call copyToLocalCache and retry from the copied file. The copy is
 * deleted in generate's finally block, and PhotoPickerService.appContext must be bound before
 * calling.
 */
package com.telravo.app.core.media

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import com.telravo.app.core.util.AppLogger
import com.telravo.app.features.chat.widgets.picker.PhotoPickerService
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 视频快照生成器 —— 从视频文件中提取一帧作为封面缩略图，
 * 保存到应用缓存目录。
 *
 * 数据流向：
 * ```
 * 视频文件 (content:// 或本地路径) → MediaMetadataRetriever.getFrameAtTime()
 *   → Bitmap (JPEG 压缩) → 本地 File → 绝对路径字符串
 * ```
 *
 * 先尝试 [MediaMetadataRetriever.setDataSource(Context, Uri)]，
 * 失败时对 content:// URI 降级 copyToLocalCache。
 */
object VideoSnapshotGenerator {

    private const val TAG = "VideoSnapshotGen"

    /**
     * 异步生成视频缩略图。
     *
     * @param videoPath content:// URI 或本地绝对路径
     * @return 生成的缩略图绝对路径，失败返回空字符串
     */
    suspend fun generate(videoPath: String): String = withContext(Dispatchers.IO) {
        // Without a bound context there is no cache dir or content resolver, so the call returns
        // an empty string at once.
        val ctx = PhotoPickerService.appContext ?: run {
            AppLogger.w(TAG) { "appContext 未绑定" }
            return@withContext ""
        }

        // Declared outside the try so the finally block can delete the copied source on success,
        // early return or exception.
        var tempSrcFile: File? = null
        try {
            // 1. 构造可被 MediaMetadataRetriever 识别的 data 源
            val uri = if (videoPath.startsWith("/")) {
                Uri.parse("file://$videoPath")
            } else {
                Uri.parse(videoPath)
            }

            // 2. MediaMetadataRetriever 抽帧
            val retriever = MediaMetadataRetriever()
            // frameAtTime can return null as well as throw, and both outcomes reach the fallback
            // check below.
            var bitmap: Bitmap? = try {
                retriever.setDataSource(ctx, uri)
                retriever.frameAtTime
            } catch (e: Exception) {
                // 若失败，降级为本地副本抽帧。
                AppLogger.w(TAG) { "直接读取失败，改走本地缓存: ${e.message} ($videoPath)" }
                null
            } finally {
                // runCatching keeps an error from release from replacing the frame already
                // obtained.
                runCatching { retriever.release() }
            }

            // 3. 副本降级：把 content URI 拷到本地再抽
            if (bitmap == null && videoPath.startsWith("content://")) {
                val localFile = copyToLocalCache(ctx, uri)
                tempSrcFile = localFile
                if (localFile != null) {
                    val localRetriever = MediaMetadataRetriever()
                    // There is no catch here, so an exception from the local read reaches the
                    // outer catch, which returns an empty string.
                    bitmap = try {
                        localRetriever.setDataSource(localFile.absolutePath)
                        localRetriever.frameAtTime
                    } finally {
                        runCatching { localRetriever.release() }
                    }
                }
            }

            if (bitmap == null) {
                AppLogger.w(TAG) { "截图失败：bitmap 为空 ($videoPath)" }
                return@withContext ""
            }

            // 4. 保存到应用缓存目录（不污染相册）
            val snapshotDir = File(ctx.cacheDir, "video_snapshots").apply { mkdirs() }
            // Names use millisecond timestamps, so two calls in the same millisecond write the
            // same file.
            val snapshotFile = File(snapshotDir, "video_cover_${System.currentTimeMillis()}.jpg")
            FileOutputStream(snapshotFile).use { out ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out)
            }
            bitmap.recycle()

            snapshotFile.absolutePath
        } catch (e: Exception) {
            AppLogger.w(TAG) { "截图异常: ${e.message}" }
            ""
        } finally {
            // 临时文件清理
            tempSrcFile?.delete()
        }
    }

    /** content URI → 本地缓存文件 */
    private fun copyToLocalCache(ctx: Context, contentUri: Uri): File? {
        var partialFile: File? = null
        return try {
            // A null stream returns null before any file is created.
            val input = ctx.contentResolver.openInputStream(contentUri) ?: return null
            val dir = File(ctx.cacheDir, "video_snapshots_tmp").apply { mkdirs() }
            val tmp = File(dir, "src_${System.currentTimeMillis()}.mp4")
            // Set before copying so that a failure mid-copy deletes the partial file.
            partialFile = tmp
            input.use { src ->
                tmp.outputStream().use { out -> src.copyTo(out) }
            }
            AppLogger.d(TAG) { "已拷贝到本地再抽帧: ${tmp.absolutePath} (${tmp.length()} bytes)" }
            tmp
        } catch (e: Exception) {
            partialFile?.delete()
            AppLogger.w(TAG) { "拷贝 content URI 失败: ${e.message}" }
            null
        }
    }
}
