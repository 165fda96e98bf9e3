/*
 * Waits out the invite timeout for one invitee, then removes that user from GroupCallManager's
 * shared invitee list if still there, ending the call once no invitees and no connected
 * participants remain.
 */
package com.telravo.app.features.rtc

import com.telravo.app.core.config.AppConfig
import kotlinx.coroutines.delay

/** 单个成员超时检测：60s 后若仍未接听则自动移除 */
internal suspend fun singleInviteeTimeout(userID: String) {
    delay(GroupCallManager.INVITE_TIMEOUT_MS)
    // 检查该成员是否仍在 invitees 中
    val stillCalling = GroupCallManager._invitees.value.any { it.userID == userID }
    if (stillCalling) {
        if (AppConfig.App.debug) {
            println("🟢 [GroupCallMgr] 成员 $userID 超时未接听，自动移除")
        }
        GroupCallManager._invitees.value = GroupCallManager._invitees.value.filter { it.userID != userID }
        // 如果所有成员都已移除且无人连接，则自动结束通话
        if (GroupCallManager._connectedParticipants.value.isEmpty() && GroupCallManager._invitees.value.isEmpty()) {
            GroupCallManager.endCall("呼叫超时，无人接听")
        }
    }
    // Reached only when the delay completes, whether or not the user was removed, so this finished
    // job's entry is dropped from the map.
    GroupCallManager.inviteeTimeoutJobs.remove(userID)
}
