/*
 * Parses the OpenIM member-list string, then, in the model's screenModelScope, stores the resolved
 * remarks and the members and refreshes the user's own mute state from them. Errors are only
 * printed in debug mode.
 */
package com.telravo.app.features.chat

import cafe.adriel.voyager.core.model.screenModelScope
import com.telravo.app.core.config.AppConfig
import com.telravo.app.openim.OpenIMGroupParser
import com.telravo.app.openim.OpenIMLoginCallback
import kotlinx.coroutines.launch

internal class GroupMembersLoadCallback(
    private val model: ChatScreenModel,
) : OpenIMLoginCallback {
    override fun onSuccess(data: String?) {
        val members = OpenIMGroupParser.parseGroupMemberList(data)
        with(model) {
            screenModelScope.launch {
                // The remark map is set before _groupMembers, so by the time the member list
                // changes, its remarks are already in place.
                _memberRemarkMap.value = resolveMemberRemarks(members)
                _groupMembers.value = members
                refreshSelfMuteFromIM(members)
                if (AppConfig.App.debug) {
                    println("🟢 [ChatSM] @面板 加载群成员 ${_groupMembers.value.size} 人")
                }
            }
        }
    }
    override fun onError(code: Int, error: String) {
        if (AppConfig.App.debug) {
            println("🟡 [ChatSM] @面板 加载群成员失败 code=$code $error")
        }
    }
}
