/*
 * Builds a lazy-list item lambda that renders the packet card at each index with a click handler
 * remembered per packet. The handler either toasts why the packet can't be claimed or sets
 * pendingClaim.
 */
package com.telravo.app.features.profile.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.telravo.app.api.model.UnclaimedRedPacket
import com.telravo.app.core.ui.AppToast

/** 列表项渲染：持有 items 与 pendingClaim 状态。 */
fun unclaimedItemContent(
    items: List<UnclaimedRedPacket>,
    pendingClaim: MutableState<UnclaimedRedPacket?>
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val packet = items[index]
    val onOpen: () -> Unit = remember(packet) {
        {
            // Order matters: a packet already claimed by me reports that even when none remain.
            when {
                packet.claimedByMe -> AppToast.show("您已领取过该红包")
                packet.remainingCount <= 0 -> AppToast.show("该红包已被领完")
                else -> pendingClaim.value = packet
            }
        }
    }
    PacketCard(packet, onOpen)
}
