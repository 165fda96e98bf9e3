/*
 * Suspends while VideoFileExporter exports the given video path, passing 0L as its second
 * argument, and returns its nullable result unchanged.
 */
package com.telravo.app.features.bubblecircle

import com.telravo.app.features.chat.widgets.picker.VideoExportResult
import com.telravo.app.features.chat.widgets.picker.VideoFileExporter

private suspend fun exportVideoForDetection(videoToDetect: String): VideoExportResult? {
    return VideoFileExporter.export(
        videoToDetect,
        0L,
    )
}
