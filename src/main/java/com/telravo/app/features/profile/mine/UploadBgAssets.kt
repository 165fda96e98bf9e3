/*
 * Starts the background video and poster uploads at the same time in the caller's scope, waits for
 * both, and pairs their URLs, video first.
 */
package com.telravo.app.features.profile.mine

import com.telravo.app.core.media.PreparedVideo
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal suspend fun CoroutineScope.uploadBgAssets(
    prepared: Ref.ObjectRef<PreparedVideo>,
    posterBytes: ByteArray?,
): Pair<String?, String?> {
    val videoDeferred = async {
        uploadBgVideo(prepared)
    }
    val posterDeferred = async {
        uploadBgPoster(posterBytes)
    }
    // Either element can be null on its own; the video side is null when its upload reports
    // Failure.
    return videoDeferred.await() to posterDeferred.await()
}
