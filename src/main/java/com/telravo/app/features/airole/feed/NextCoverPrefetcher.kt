/*
 * Collects (index, active) pairs from a flow; each active pair reads the role list as it is at
 * emit time and warms the cache for the card after it.
 */
package com.telravo.app.features.airole.feed

import androidx.compose.runtime.State
import com.telravo.app.api.model.AiRoleCard
import com.telravo.app.core.media.VideoCache
import kotlinx.coroutines.flow.FlowCollector

// 预加载下一个角色的封面视频:收到 (index, true) 时,把 index+1 的 coverVideoUrl
// 预取前 25MB 进 VideoCache。
// 仅取下一条;最后一个角色、或下一条无封面视频则不做。
internal class NextCoverPrefetcher(
    private val rolesNow: State<List<AiRoleCard>>,
) : FlowCollector<Pair<Int, Boolean>> {

    override suspend fun emit(value: Pair<Int, Boolean>) {
        val (idx, active) = value
        if (!active) return

        val roles = rolesNow.value
        val next = roles.getOrNull(idx + 1) ?: return
        val url = next.coverVideoUrl
        // 26_214_400 bytes is 25 × 1024 × 1024, the 25MB prefix.
        if (url.isNotBlank()) VideoCache.prefetch(url, 26_214_400L)
    }
}
