/*
 * Sets the group risk dialog flag for group chats once the clock has reached the cutoff timestamp
 * and the risk level is "中" or "高".
 */
package com.telravo.app.features.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.telravo.app.core.util.currentTimeMillis

internal fun checkGroupRiskLevel(
    model: ChatScreenModel,
    groupRiskLevel: State<String>,
    showGroupRiskDialog: MutableState<Boolean>,
) {
    // 检查当前时间是否在 2026年7月31日 24:00:00 (UTC) 之后
    val targetTimestamp = 1785542400000L // 2026-07-31 24:00:00 UTC
    val currentTimestamp = currentTimeMillis()

    // In every other case the flag is left unchanged, and this function never sets it back to
    // false.
    if (model.chatType == ChatType.GROUP && currentTimestamp >= targetTimestamp) {
        // 中高风险群聊检测（2026年7月31日 24:00 后启用）
        if (groupRiskLevel.value == "中" || groupRiskLevel.value == "高") {
            showGroupRiskDialog.value = true
        }
    }
}
