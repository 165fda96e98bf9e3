/*
 * On disposal, cancels the shared video prefetch only if isTopNow still holds true at that moment,
 * not when the object was built.
 */
package com.telravo.app.features.airole.feed

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

import com.telravo.app.core.media.VideoCache

/** 组件销毁时若仍位于顶端，取消视频预取。 */
class CancelPrefetchOnLeave(
    private val isTopNow: State<Boolean>,
) : DisposableEffectResult {
    override fun dispose() {
        if (isTopNow.value) {
            VideoCache.cancelPrefetch()
        }
    }
}
