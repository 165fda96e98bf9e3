/*
 * Claims every unclaimed packet of the group in one request while isClaiming is true; a non-null
 * result is stored, its result view is opened, and refreshVersion is bumped.
 */
package com.telravo.app.features.profile.settings

import androidx.compose.runtime.MutableState
import com.telravo.app.api.RedPacketApi
import com.telravo.app.api.model.ClaimAllData

/**
 * 一键领取：有结果时展示领取结果并触发刷新。
 */
internal suspend fun GroupUnclaimedRedPacketScreen.claimAll(
    isClaiming: MutableState<Boolean>,
    claimResult: MutableState<ClaimAllData?>,
    showClaimResult: MutableState<Boolean>,
    refreshVersion: MutableState<Int>
) {
    isClaiming.value = true
    try {
        val result = RedPacketApi.claimAll(groupId, true)
        if (result != null) {
            claimResult.value = result
            showClaimResult.value = true
            refreshVersion.value++   // 有结果时才递增刷新版本
        }
    } catch (e: Exception) {
        // 静默处理
    }
    // This runs after success and after a swallowed exception alike, so the busy flag always
    // clears.
    isClaiming.value = false
}
