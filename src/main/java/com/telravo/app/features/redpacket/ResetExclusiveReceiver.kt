/*
 * Whenever the packet type changes to anything other than exclusive, this clears the chosen
 * exclusive receiver's ID, nickname and face URL.
 */
package com.telravo.app.features.redpacket

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState

/** 红包类型不是专属时，清掉已选的专属收款人。 */
@Composable
internal fun ResetExclusiveReceiver(
  redPacketType: MutableState<RedPacketType>,
  exclusiveReceiverId: MutableState<String>,
  exclusiveReceiverNickname: MutableState<String>,
  exclusiveReceiverFaceURL: MutableState<String>,
) {
  LaunchedEffect(redPacketType.value) {
    // Switching back to exclusive does not restore these values, so the receiver has to be picked
    // again.
    if (redPacketType.value != RedPacketType.EXCLUSIVE) {
      exclusiveReceiverId.value = ""
      exclusiveReceiverNickname.value = ""
      exclusiveReceiverFaceURL.value = ""
    }
  }
}
