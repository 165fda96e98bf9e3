/*
 * Bridges the app to the SDK's group manager in the same two ways as the friendship and
 * conversation wrappers. Calls return their results through jsonCallback as JSON strings for
 * OpenIMGroupParser. setGroupListener converts each SDK event object into OpenIMGroupInfo,
 * OpenIMGroupMembersInfo or OpenIMGroupApplicationInfo through a Gson-to-kotlinx round trip. The
 * setters pass empty string arguments to the SDK as null. Apart from the two serializers, no state
 * is kept here; each call asks OpenIMClient.getInstance() afresh.
 */
package com.telravo.app.openim

import com.google.gson.Gson

import io.openim.android.sdk.OpenIMClient
import io.openim.android.sdk.listener.OnBase
import io.openim.android.sdk.listener.OnGroupListener
import io.openim.android.sdk.models.GroupApplicationInfo
import io.openim.android.sdk.models.GroupInfo
import io.openim.android.sdk.models.GroupMembersInfo

import kotlinx.serialization.json.Json

/**
 * OpenIM 群组管理器
 *
 * 封装 OpenIMClient.getInstance().groupManager 的群组方法。
 * 列表结果以 JSON 字符串交给回调，由 OpenIMGroupParser 解析。
 */
object OpenIMGroupManager {

    private val gson = Gson()

    /**
     * This instance is not lenient. It skips unknown SDK fields, and a null in a non-null field
     * falls back to that field's default, such as roleLevel 20 for a member.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        coerceInputValues = true
    }

    private fun <T> jsonCallback(callback: OpenIMLoginCallback) = object : OnBase<T> {
        override fun onError(code: Int, error: String?) = callback.onError(code, error ?: "Unknown error")
        // A String result passes through unchanged, any other result becomes Gson JSON, and null
        // stays null.
        override fun onSuccess(data: T?) = callback.onSuccess(data?.let { it as? String ?: gson.toJson(it) })
    }

    /**
     * 设置群组监听。SDK 回调对象为 null 时不转发。
     */
    fun setGroupListener(listener: OpenIMGroupListener) {
        // Decoding is not wrapped in try, so an exception here propagates out of the SDK callback
        // and the listener is not called for that event.
        fun group(info: GroupInfo) = json.decodeFromString(OpenIMGroupInfo.serializer(), gson.toJson(info))
        fun member(info: GroupMembersInfo) = json.decodeFromString(OpenIMGroupMembersInfo.serializer(), gson.toJson(info))
        fun application(info: GroupApplicationInfo) =
            json.decodeFromString(OpenIMGroupApplicationInfo.serializer(), gson.toJson(info))
        OpenIMClient.getInstance().groupManager.setOnGroupListener(object : OnGroupListener {
            override fun onJoinedGroupAdded(info: GroupInfo?) { info?.let { listener.onJoinedGroupAdded(group(it)) } }
            override fun onJoinedGroupDeleted(info: GroupInfo?) { info?.let { listener.onJoinedGroupDeleted(group(it)) } }
            override fun onGroupInfoChanged(info: GroupInfo?) { info?.let { listener.onGroupInfoChanged(group(it)) } }
            override fun onGroupMemberAdded(info: GroupMembersInfo?) { info?.let { listener.onGroupMemberAdded(member(it)) } }
            override fun onGroupMemberDeleted(info: GroupMembersInfo?) { info?.let { listener.onGroupMemberDeleted(member(it)) } }
            override fun onGroupMemberInfoChanged(info: GroupMembersInfo?) {
                info?.let { listener.onGroupMemberInfoChanged(member(it)) }
            }
            override fun onGroupApplicationAdded(info: GroupApplicationInfo?) {
                info?.let { listener.onGroupApplicationAdded(application(it)) }
            }
            override fun onGroupApplicationDeleted(info: GroupApplicationInfo?) {
                info?.let { listener.onGroupApplicationDeleted(application(it)) }
            }
            override fun onGroupApplicationAccepted(info: GroupApplicationInfo?) {
                info?.let { listener.onGroupApplicationAccepted(application(it)) }
            }
            override fun onGroupApplicationRejected(info: GroupApplicationInfo?) {
                info?.let { listener.onGroupApplicationRejected(application(it)) }
            }
        })
    }

    /**
     * 获取已加入的群
     */
    fun getJoinedGroupList(callback: OpenIMLoginCallback) {
        OpenIMClient.getInstance().groupManager.getJoinedGroupList(jsonCallback(callback))
    }

    /**
     * 获取群成员
     * @param filter 0 全部，1 群主，2 管理员，3 普通成员
     */
    fun getGroupMemberList(groupId: String, filter: Int, offset: Int, count: Int, callback: OpenIMLoginCallback) {
        OpenIMClient.getInstance().groupManager.getGroupMemberList(jsonCallback(callback), groupId, filter, offset, count)
    }

    /**
     * 邀请用户入群
     */
    fun inviteUserToGroup(groupId: String, userIds: List<String>, reason: String, callback: OpenIMLoginCallback) {
        // The SDK takes reason before the user list, the reverse of this method's parameter order.
        OpenIMClient.getInstance().groupManager.inviteUserToGroup(jsonCallback(callback), groupId, reason, userIds)
    }

    /**
     * 踢出群成员
     */
    fun kickGroupMember(groupId: String, userIDList: List<String>, reason: String, callback: OpenIMLoginCallback) {
        // Same reversed order as inviteUserToGroup: reason comes before the user list.
        OpenIMClient.getInstance().groupManager.kickGroupMember(jsonCallback(callback), groupId, reason, userIDList)
    }

    /**
     * 转让群主
     */
    fun transferGroupOwner(groupId: String, newOwnerUserId: String, callback: OpenIMLoginCallback) {
        OpenIMClient.getInstance().groupManager.transferGroupOwner(jsonCallback(callback), groupId, newOwnerUserId)
    }

    /**
     * 修改群资料，空字符串的字段保持不变
     */
    fun setGroupInfo(
        groupID: String,
        groupName: String,
        faceURL: String,
        notification: String,
        introduction: String,
        ex: String,
        callback: OpenIMLoginCallback
    ) {
        // ifEmpty turns only the empty string into null; a single space is still sent as a value.
        // For example, calling setGroupInfo(id, "New", "", "", "", "", cb) sends groupName "New"
        // and null for the other four fields.
        OpenIMClient.getInstance().groupManager.setGroupInfo(
            jsonCallback(callback), groupID,
            groupName.ifEmpty { null }, faceURL.ifEmpty { null }, notification.ifEmpty { null },
            introduction.ifEmpty { null }, ex.ifEmpty { null }
        )
    }

    /**
     * 修改群成员资料：群昵称（groupMemberInfo）、角色（20 成员，60 管理员）、扩展字段；空字符串的字段保持不变
     */
    fun setGroupMemberInfo(
        groupId: String,
        userId: String,
        groupMemberInfo: String,
        membersRemark: String,
        administratorLevel: Int,
        extendedFields: String,
        callback: OpenIMLoginCallback
    ) {
        // Only the two strings fall back to null. administratorLevel is sent as given on every
        // call, so a caller changing just the nickname still sends a role value. For example,
        // groupMemberInfo "" with level 60 sends a null nickname and role 60.
        OpenIMClient.getInstance().groupManager.setGroupMemberInfo(
            jsonCallback(callback), groupId, userId, groupMemberInfo.ifEmpty { null }, administratorLevel,
            extendedFields.ifEmpty { null }
        )
    }

    /**
     * 修改成员群昵称
     */
    fun setGroupMemberNickname(groupId: String, userId: String, groupNickname: String, callback: OpenIMLoginCallback) {
        // Unlike setGroupMemberInfo, the nickname is sent even when it is empty, and null is
        // passed for both the role and the extension.
        OpenIMClient.getInstance().groupManager.setGroupMemberInfo(jsonCallback(callback), groupId, userId, groupNickname, null, null)
    }
}
