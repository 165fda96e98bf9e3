/*
 * Sets the profile background from a picked video in four stages. The item is exported, then
 * trimmed to at most 15 s from startMs, with a second compressed pass when needed. Poster bytes
 * are read on the IO dispatcher, the video and poster are uploaded, and the resulting keys are
 * submitted through the model. A failing stage shows a toast and returns early, and any thrown
 * Exception is caught and toasted. The finally block clears the model's _bgUploading flag on every
 * exit, including early returns.
 */
package com.telravo.app.features.profile.mine

import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.media.MediaPreparer
import com.telravo.app.core.media.PreparedVideo
import kotlin.jvm.internal.Ref
import com.telravo.app.core.ui.AppToast
import com.telravo.app.core.util.AppLogger
import com.telravo.app.core.util.currentTimeMillis
import com.telravo.app.features.chat.widgets.picker.PhotoItem
import com.telravo.app.features.chat.widgets.picker.VideoFileExporter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

/**
 * startMs serves both as the export snapshot point and as the trim start for every prepareVideo
 * call.
 */
internal class SetBgFromVideoBlock(
    private val item: PhotoItem,
    private val startMs: Long,
    private val model: ProfileScreenModel
){
    suspend operator fun invoke() {
        // t0 anchors the per-stage debug timings, the total time and the elapsed time in the
        // failure log.
        val t0 = currentTimeMillis()
        try {
            // [1/4] 导出视频文件
            val result = VideoFileExporter.export(item.id, item.durationMs, snapshotAtMs = startMs)
                ?: run { AppToast.show("视频导出失败"); return }
            val tPrepare = currentTimeMillis()
            if (AppConfig.App.debug)AppLogger.d("ProfileScreenModel", "背景视频[1/4]导出耗时 ${tPrepare - t0}ms")

            // [2/4] 从起点截取最多 15s，超上限时自动压缩
            var prepared: PreparedVideo? = MediaPreparer.prepareVideo(result.videoPath, wantOriginal = true, maxDurationMs = 15_000L, startMs = startMs)
            // A null here ends the flow before any upload; the finally block still resets the
            // upload flag.
            if (prepared == null) { AppToast.show("视频处理失败"); return }
            val tProcess = currentTimeMillis()
            if (AppConfig.App.debug)
                AppLogger.d("ProfileScreenModel",
                    "背景视频[2/4]处理耗时 ${tProcess - tPrepare}ms: " +
                            "${prepared.originalSize} → ${prepared.finalSize}, " +
                            "起点 ${startMs}ms, " +
                            (if (prepared.autoCompressed) "超上限已自动压缩" else "原片截断")
                )

            // 超过 8MB 播放闸门：起点 > 0 时已是编码产物，直接跳过；否则改走压缩档重新处理
            if (prepared.finalSize > 8_388_608L) {
                // Example: a 10 MiB result with startMs 3000 is kept unchanged and goes on to the
                // 100 MiB check, while the same size with startMs 0 tries the compressed pass.
                if (startMs > 0L) {
                    if (AppConfig.App.debug)AppLogger.d("ProfileScreenModel", "背景视频 ${prepared.finalSize / 1024 / 1024}MB 超过播放闸门、但起点 ${startMs}ms>0 已经是编码产物，重压不会更小 —— 跳过（省一次转码）")
                } else {
                    if (AppConfig.App.debug)AppLogger.d("ProfileScreenModel", "背景视频 ${prepared.finalSize / 1024 / 1024}MB 超过播放闸门 8MB，改走压缩档")
                    // Second pass uses the same source and 15s window but with wantOriginal off.
                    // If it returns null, the first result is kept, even though it is over the
                    // gate.
                    val compressed = MediaPreparer.prepareVideo(result.videoPath, wantOriginal = false, maxDurationMs = 15_000L, startMs = startMs)
                    if (compressed != null) {
                        prepared = compressed
                        if (AppConfig.App.debug)AppLogger.d("ProfileScreenModel", "背景视频压缩档: ${compressed.finalSize / 1024 / 1024}MB")
                    }
                }
            }

            // 不超过 100MB 才上传，否则拒绝
            if (prepared!!.finalSize <= 104_857_600L) {
                    // [3/4] 上传视频 + 海报（并行）
                    val bytes: ByteArray? = withContext(Dispatchers.IO) {
                        // The poster bytes are read from the export result off the main thread; a
                        // null value is passed on to uploadBgAssets unchanged.
                        readPosterBytes(result)
                    }
                val t3 = currentTimeMillis()
                    // coroutineScope waits for all child work started by uploadBgAssets, so an
                    // upload error thrown there lands in the catch below.
                    val (videoKey, posterKey) = coroutineScope {
                        uploadBgAssets(Ref.ObjectRef<PreparedVideo>().apply { element = prepared!! }, bytes)
                    }
                    // Only a missing video key aborts; posterKey may be null and is submitted as
                    // is.
                    if (videoKey == null) { AppToast.show("背景上传失败"); return }
                    if (AppConfig.App.debug)AppLogger.d("ProfileScreenModel", "背景视频[3/4]上传（视频+海报并行）耗时 ${currentTimeMillis() - t3}ms")

                    // [4/4] 提交后端
                    model.submitBg("video", videoKey, posterKey)
                    if (AppConfig.App.debug)AppLogger.d("ProfileScreenModel", "背景视频[4/4]全部完成，总耗时 ${currentTimeMillis() - t0}ms")
            }else {
                    // Results over 104_857_600 bytes (100 MiB) are rejected without uploading; the
                    // size is logged in whole MiB, rounded down.
                    if (AppConfig.App.debug)AppLogger.w("ProfileScreenModel", "背景视频过大：${prepared!!.finalSize / 1024 / 1024}MB，已拒绝上传")
                    AppToast.show("视频太大，换一段短一点的吧")
                }
        } catch (e: Exception) {
            // This catches failures from export, preparation, poster reading, upload and submit
            // alike, and shows one generic toast for all of them.
            if (AppConfig.App.debug)AppLogger.w("ProfileScreenModel", "setBgFromVideo 失败（已耗时 ${currentTimeMillis() - t0}ms）：${e.message}")
            AppToast.show("设置背景失败")
        } finally {
            model._bgUploading.value = false
        }
    }
}
