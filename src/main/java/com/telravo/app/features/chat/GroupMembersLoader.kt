/*
 * Requests the member list of gid from OpenIMGroupManager with arguments 0, 0 and 1000, and leaves
 * parsing and state updates to GroupMembersLoadCallback.
 */
package com.telravo.app.features.chat

import com.telravo.app.openim.OpenIMGroupManager

/**
 * 加载群成员列表。
 *
 * 通过 OpenIM 获取群成员列表，解析后查询备注。
 */
internal class GroupMembersLoader(
    private val model: ChatScreenModel,
    private val gid: String,
) {
    fun run() {
        OpenIMGroupManager.getGroupMemberList(gid, 0, 0, 1000, GroupMembersLoadCallback(model))
    }
}
