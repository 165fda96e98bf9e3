/*
 * Requests up to 1000 members of the group. In the success callback it adds each member missing
 * from groupMemberCache, then calls refreshParticipantNames. Failures are only logged, and only
 * when the debug flag is set.
 */
package com.telravo.app.features.rtc

import com.telravo.app.core.config.AppConfig
import com.telravo.app.openim.OpenIMGroupManager
import com.telravo.app.openim.OpenIMGroupParser
import com.telravo.app.openim.OpenIMLoginCallback

private suspend inline fun GroupCallManager.loadGroupMemberCache(groupID: String) {
    try {
        OpenIMGroupManager.getGroupMemberList(groupID, 0, 0, 1000, object : OpenIMLoginCallback {
            override fun onSuccess(data: String?) {
                val members = OpenIMGroupParser.parseGroupMemberList(data)
                for (member in members) {
                    // Existing entries win: a cached member keeps its stored name and avatar, and
                    // a userID repeated in the list is added once.
                    if (!groupMemberCache.containsKey(member.userID)) {
                        // A blank nickname falls back to the userID, so nickname "  " for user u1
                        // gives the name u1.
                        groupMemberCache[member.userID] = GroupCallParticipant(
                            member.userID,
                            member.nickname.ifBlank { member.userID },
                            member.faceURL
                        )
                    }
                }
                if (AppConfig.App.debug) println("🟢 [GroupCallMgr] 群成员缓存已加载: ${members.size} 人")
                refreshParticipantNames()
            }
            override fun onError(errCode: Int, errMsg: String) {
                if (AppConfig.App.debug) println("🟡 [GroupCallMgr] 加载群成员缓存失败: $errCode $errMsg")
            }
        })
    } catch (e: Exception) {
        if (AppConfig.App.debug) println("🟡 [GroupCallMgr] 加载群成员缓存异常: ${e.message}")
    }
}
