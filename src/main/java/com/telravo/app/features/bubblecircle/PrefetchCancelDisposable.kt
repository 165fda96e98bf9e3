/*
 * Handed back from a DisposableEffect, so leaving the composition cancels VideoCache's pending
 * video prefetching.
 */
package com.telravo.app.features.bubblecircle

import androidx.compose.runtime.DisposableEffectResult
import com.telravo.app.core.media.VideoCache

/**
 * DisposableEffect 结束时取消 [VideoCache] 的视频预取任务。
 */
class PrefetchCancelDisposable : DisposableEffectResult {
    override fun dispose() {
        VideoCache.cancelPrefetch()
    }
}
