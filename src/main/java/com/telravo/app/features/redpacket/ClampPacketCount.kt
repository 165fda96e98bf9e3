/*
 * Whenever the member count or the packet count changes, this lowers the packet count to the
 * group's member count if it is higher.
 */
package com.telravo.app.features.redpacket

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/** 份数超过群人数时自动按群人数封顶，避免出现"群 20 人却发 50 份"。 */
@Composable
internal fun ClampPacketCount(
  totalGroupMemberCount: MutableState<Int>,
  packetCount: MutableIntState,
) {
  LaunchedEffect(totalGroupMemberCount.value, packetCount.intValue) {
    // A member count of zero skips the cap. For example, 20 members and 50 packets set the count
    // to 20.
    if (totalGroupMemberCount.value > 0 && packetCount.intValue > totalGroupMemberCount.value) {
      packetCount.intValue = totalGroupMemberCount.value
    }
  }
}
