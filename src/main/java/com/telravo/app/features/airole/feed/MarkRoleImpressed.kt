/*
 * Counts a role as seen only after it stays on top through the settle delay, then reports it and
 * marks it read once.
 */
package com.telravo.app.features.airole.feed

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.telravo.app.features.airole.recent.AiRoleConversationManager
import kotlinx.coroutines.delay

internal suspend fun markRoleImpressed(
    settledRoleId: String,
    isTopNow: State<Boolean>,
    impressedRoleId: MutableState<String>,
) {
    if (settledRoleId.isBlank()) return
    // 停留短暂时间才算一次"看过"曝光
    delay(AI_ROLE_IMPRESSION_SETTLE_MS)
    if (!isTopNow.value) return
    // Same id as the last one recorded means it was already counted, so there is no second report.
    if (impressedRoleId.value == settledRoleId) return
    impressedRoleId.value = settledRoleId
    AiRoleConversationManager.reportImpression(settledRoleId)
    AiRoleConversationManager.markRead(settledRoleId)
}
