/*
 * After a settled-flag emission, waits a second and a half and then asks VideoCache to prefetch
 * the start of the next post's video, but only if the feed is still on top and its tab is visible.
 * lastPrefetchedUrl is shared across emissions so the same URL is not prefetched twice in a row.
 */
package com.telravo.app.features.bubblecircle.fullscreen

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.State

import com.telravo.app.api.model.CirclePostItem
import com.telravo.app.core.media.VideoCache

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

/**
 * Warms the video cache for the post after the settled page.
 */
class PrefetchVideoCollector(
    private val lastPrefetchedUrl: Ref.ObjectRef<String>,
    private val pagerState: PagerState,
    private val isTopNow: State<Boolean>,
    private val tabVisibleNow: State<Boolean>,
    private val currentPosts: State<List<CirclePostItem>>
) : FlowCollector<Triple<Int, Boolean, Int>> {

    override suspend fun emit(value: Triple<Int, Boolean, Int>) {
        // A false flag clears the remembered URL, so a later true emission may prefetch the same
        // video again.
        if (!value.second) {
            lastPrefetchedUrl.element = null
            return
        }
        delay(1500L)
        if (isTopNow.value && tabVisibleNow.value) {
            val next = currentPosts.value.getOrNull(pagerState.settledPage + 1)
            if (next != null) {
                var url = next.videoUrl
                // Falls back to the first entry of videos; an empty list leaves the URL blank, and
                // nothing is fetched.
                if (url.isBlank()) {
                    url = next.videos.firstOrNull() ?: ""
                }
                if (url.isNotBlank() && url != lastPrefetchedUrl.element) {
                    lastPrefetchedUrl.element = url
                    // 25 MiB of the video
                    VideoCache.prefetch(url, 0x1900000L)
                }
            }
        }
        return
    }
}
