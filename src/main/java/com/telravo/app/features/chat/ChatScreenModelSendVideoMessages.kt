/*
 * Sends picked videos one at a time. Each PhotoItem is exported to a video file and snapshot,
 * checked by NsfwGate, then compressed or kept according to isOriginal, and passed to
 * sendVideoFromLocalPathBody with the check marked done. Each send is awaited before the next
 * export starts. An export failure or blocked check skips only that item.
 */
package com.telravo.app.features.chat

import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.nsfw.NsfwCheckRequest
import com.telravo.app.core.nsfw.NsfwGate
import com.telravo.app.core.ui.AppToast
import com.telravo.app.features.chat.widgets.picker.PhotoItem
import com.telravo.app.features.chat.widgets.picker.VideoFileExporter

/** [sendVideoMessages] 的主体：逐个导出、检测并发送视频。 */
internal suspend fun ChatScreenModel.sendVideoMessagesBody(items: List<PhotoItem>) {
    for (item in items) {
        if (AppConfig.App.debug) {
            println("🟢 [ChatSM] sendVideoMessages 导出视频 id=${item.id}")
        }
        // A null export is logged in debug builds and the loop moves to the next item, with no
        // toast.
        val exported = VideoFileExporter
            .export(item.id, item.durationMs)
            ?: run {
                if (AppConfig.App.debug) {
                    println("🟡 [ChatSM] sendVideoMessages 导出失败 id=${item.id}")
                }
                continue
            }

        // NSFW 检测源视频；拦截则 Toast 并跳过（不进入预处理/发送）。
        val videoCheckResp = NsfwGate.check(NsfwCheckRequest.video(exported.videoPath))
        if (!videoCheckResp.passed) {
            if (AppConfig.App.debug) {
                println("🟡 [ChatSM] NSFW 视频拦截 id=${item.id}: ${videoCheckResp.reason}")
            }
            AppToast.show(videoCheckResp.reason)
            continue
        }

        val videoDurationMs = item.durationMs
        // 按“原画”开关预处理：原画走 originalOrCompressedVideo，否则压缩后发送。
        val processedVideoPath = if (item.isOriginal) {
            originalOrCompressedVideo(exported.videoPath, item.id)
        } else {
            compressVideoForSend(exported.videoPath, item.id)
        }
        // The processed path is what gets uploaded, while the snapshot comes from the export. The
        // duration is the picker's value, not one read from the processed file.
        sendVideoFromLocalPathBody(
            localPath = processedVideoPath,
            durationMs = videoDurationMs,
            snapshotPath = exported.snapshotPath,
            // 源视频已做 NSFW 检测，跳过二次检测
            alreadyNsfwChecked = true,
        )
    }
}
