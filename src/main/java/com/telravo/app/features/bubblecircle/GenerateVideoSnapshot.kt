/*
 * Builds a cover image from the first picked video and stores its URI in the publish state.
 */
package com.telravo.app.features.bubblecircle

import androidx.compose.runtime.MutableState

import com.telravo.app.core.media.VideoSnapshotGenerator
import com.telravo.app.features.chat.widgets.picker.PhotoItem

/**
 * 从视频文件生成封面快照。
 */
internal suspend fun generateVideoSnapshot(
    videoItems: List<PhotoItem>,
    publishVideoSnapshotUriState: MutableState<String?>
) {
    // Throws if videoItems is empty.
    val snapshotUri = VideoSnapshotGenerator.generate(videoItems.first().id)
    setPublishVideoSnapshotUri(publishVideoSnapshotUriState, snapshotUri)
}
