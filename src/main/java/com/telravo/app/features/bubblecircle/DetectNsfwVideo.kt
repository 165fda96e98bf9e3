/*
 * Suspends while NsfwVideoDetector checks the video at the given path, returning its NsfwResult
 * unchanged.
 */
package com.telravo.app.features.bubblecircle

import com.telravo.app.core.nsfw.NsfwResult
import com.telravo.app.core.nsfw.NsfwVideoDetector

private suspend fun detectNsfwVideo(detectionPath: String): NsfwResult {
    return NsfwVideoDetector.detect(detectionPath)
}
