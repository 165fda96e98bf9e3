package com.telravo.app.features.chat.widgets.picker

/**
 * 已导出的视频结果类
 *
 * @property videoPath 导出后的视频文件路径（绝对路径）
 * @property snapshotPath 自动截取的封面截图路径（绝对路径，失败时为空串）
 * @property videoType 视频类型
 */
data class VideoExportResult(
    val videoPath: String,
    val snapshotPath: String,
    val videoType: Int = 0
)
