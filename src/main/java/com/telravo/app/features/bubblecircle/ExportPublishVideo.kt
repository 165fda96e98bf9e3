/*
 * Exports the video whose URI string is held in the given state, passing 0L as the exporter's
 * second argument.
 */
package com.telravo.app.features.bubblecircle

import androidx.compose.runtime.MutableState

import com.telravo.app.features.chat.widgets.picker.VideoExportResult
import com.telravo.app.features.chat.widgets.picker.VideoFileExporter

/** 导出待发布的视频文件。 */
internal suspend fun exportPublishVideo(publishVideoUri: MutableState<String>): VideoExportResult? {
    return VideoFileExporter.export(publishVideoUri.value, 0L)
}
