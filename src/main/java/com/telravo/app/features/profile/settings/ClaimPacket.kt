/*
 * Grabs one packet's batch and sets claimingPacketId so that only that card shows loading. Success
 * toasts the amount, closes the pending dialog and bumps refreshVersion. Failure closes the dialog
 * without a refresh.
 */
package com.telravo.app.features.profile.settings

import androidx.compose.runtime.MutableState
import com.telravo.app.api.RedPacketApi
import com.telravo.app.api.model.UnclaimedRedPacket
import com.telravo.app.core.network.ApiException
import com.telravo.app.core.ui.AppToast
import com.telravo.app.features.redpacket.formatRedPacketYuan

/**
 * 领取单个红包：走 claimingPacketId 做单卡 loading，请求完成后关闭待领取弹窗并触发刷新。
 */
internal suspend fun GroupUnclaimedRedPacketScreen.claimPacket(
    packet: UnclaimedRedPacket,
    batchId: Long?,
    claimingPacketId: MutableState<String?>,
    pendingClaim: MutableState<UnclaimedRedPacket?>,
    refreshVersion: MutableState<Int>
) {
    val packetId = packet.id
    claimingPacketId.value = packetId
    try {
        // A null batchId throws here and is handled by the catch as a non-API error.
        val detail = RedPacketApi.grab(batchId!!, false)
        if (detail != null) {
            AppToast.show("领取成功，到账 ¥${formatRedPacketYuan(detail.amount)}")
        }
        pendingClaim.value = null
        refreshVersion.value++
    } catch (e: Exception) {
        pendingClaim.value = null
        // API errors show the server message unless it is null or blank, and then a generic
        // failure text. Other exceptions show the network-retry text.
        AppToast.show(if (e is ApiException) e.serverMessage?.ifBlank { null } ?: "领取失败" else "网络异常，请重试")
    } finally {
        claimingPacketId.value = null
    }
}
