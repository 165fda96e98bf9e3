/*
 * Asks the video cache to prefetch one URL, passing a limit of 26,214,400 bytes (25 × 1024 ×
 * 1024).
 */
package com.telravo.app.features.bubblecircle

import com.telravo.app.core.media.VideoCache

/** 预缓存单个视频 URL（最多缓存 25MB）。 */
suspend fun prefetchVideo(videoUrl: String) {
    VideoCache.prefetch(videoUrl, 25 * 1024 * 1024L)
}
