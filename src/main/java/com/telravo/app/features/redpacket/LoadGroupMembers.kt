/*
 * For group packets, this requests the group's member list again whenever the group ID changes and
 * writes the results into states owned by the caller. It stores the full member count and the list
 * of members other than the current user. loadingMembers is true while the request runs and is
 * reset on success or on error.
 */
package com.telravo.app.features.redpacket

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.storage.AccountManager
import com.telravo.app.openim.OpenIMGroupManager
import com.telravo.app.openim.OpenIMGroupMembersInfo
import com.telravo.app.openim.OpenIMGroupParser
import com.telravo.app.openim.OpenIMLoginCallback

/** 仅群红包：加载群成员列表（总人数 + 除自己以外的成员）。 */
@Composable
internal fun LoadGroupMembers(
  screen: RedPacketScreen,
  isGroup: Boolean,
  loadingMembers: MutableState<Boolean>,
  totalGroupMemberCount: MutableState<Int>,
  groupMembers: MutableState<List<OpenIMGroupMembersInfo>>,
) {
  LaunchedEffect(screen.peerGroupID, isGroup) {
    // For a non-group packet or a blank group ID, every state is left untouched.
    if (!isGroup || screen.peerGroupID.isBlank()) return@LaunchedEffect
    loadingMembers.value = true
    OpenIMGroupManager.getGroupMemberList(
      screen.peerGroupID,
      0,
      0,
      1000,
      object : OpenIMLoginCallback {
        override fun onSuccess(data: String?) {
          val all = OpenIMGroupParser.parseGroupMemberList(data)
          // The total includes the current user, so 20 members give a total of 20 but a list of
          // 19.
          totalGroupMemberCount.value = all.size
          groupMembers.value = all.filter { it.userID != AccountManager.getCurrentServerUserId() }
          loadingMembers.value = false
        }
        // On error, the count and the member list keep their previous values.
        override fun onError(code: Int, error: String) {
          if (AppConfig.App.debug) println("🟡 [RedPacket] 加载群成员失败 code=$code $error")
          loadingMembers.value = false
        }
      },
    )
  }
}
