package com.telravo.app.features.chat.widgets.picker

/**
 * 视频拍摄结果。
 * [videoPath] 视频文件路径
 * [snapshotPath] 视频快照路径
 * [durationMs] 视频时长（毫秒）
 */
data class VideoCaptureResult(
    val videoPath: String,
    val snapshotPath: String,
    val durationMs: Long = 0L
) {
}
