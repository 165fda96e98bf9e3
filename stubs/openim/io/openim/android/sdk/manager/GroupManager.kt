// Stand-in for the OpenIM Android SDK (not served): joined groups and their members, kept by the stand-in server (stubs/openim/PROTOCOL.md).
package io.openim.android.sdk.manager

import io.openim.android.sdk.ImCore
import io.openim.android.sdk.listener.OnBase
import io.openim.android.sdk.listener.OnGroupListener
import io.openim.android.sdk.models.GroupApplicationInfo
import io.openim.android.sdk.models.GroupInfo
import io.openim.android.sdk.models.GroupMembersInfo

class GroupManager {

    fun setOnGroupListener(listener: OnGroupListener) {
        fun group(it: com.google.gson.JsonElement) = ImCore.decode<GroupInfo>(it)
        fun member(it: com.google.gson.JsonElement) = ImCore.decode<GroupMembersInfo>(it)
        fun apply(it: com.google.gson.JsonElement) = ImCore.decode<GroupApplicationInfo>(it)
        ImCore.handlers["joinedGroupAdded"] = { listener.onJoinedGroupAdded(group(it)) }
        ImCore.handlers["joinedGroupDeleted"] = { listener.onJoinedGroupDeleted(group(it)) }
        ImCore.handlers["groupInfoChanged"] = { listener.onGroupInfoChanged(group(it)) }
        ImCore.handlers["groupMemberAdded"] = { listener.onGroupMemberAdded(member(it)) }
        ImCore.handlers["groupMemberDeleted"] = { listener.onGroupMemberDeleted(member(it)) }
        ImCore.handlers["groupMemberInfoChanged"] = { listener.onGroupMemberInfoChanged(member(it)) }
        ImCore.handlers["groupApplicationAdded"] = { listener.onGroupApplicationAdded(apply(it)) }
        ImCore.handlers["groupApplicationDeleted"] = { listener.onGroupApplicationDeleted(apply(it)) }
        ImCore.handlers["groupApplicationAccepted"] = { listener.onGroupApplicationAccepted(apply(it)) }
        ImCore.handlers["groupApplicationRejected"] = { listener.onGroupApplicationRejected(apply(it)) }
    }

    fun getJoinedGroupList(callback: OnBase<List<GroupInfo>>) =
        ImCore.call(callback, "/im/group/joined", null) { ImCore.decode<List<GroupInfo>>(it) }

    /** filter: 0 all, 1 owner, 2 admins, 3 ordinary members; count 0 means all. */
    fun getGroupMemberList(callback: OnBase<List<GroupMembersInfo>>, groupID: String, filter: Int, offset: Int, count: Int) =
        ImCore.call(callback, "/im/group/members", mapOf("groupID" to groupID, "filter" to filter, "offset" to offset, "count" to count)) {
            ImCore.decode<List<GroupMembersInfo>>(it)
        }

    fun inviteUserToGroup(callback: OnBase<String>, groupID: String, reason: String, userIDList: List<String>) =
        ImCore.call(callback, "/im/group/invite", mapOf("groupID" to groupID, "reason" to reason, "userIDList" to userIDList)) { "" }

    fun kickGroupMember(callback: OnBase<String>, groupID: String, reason: String, userIDList: List<String>) =
        ImCore.call(callback, "/im/group/kick", mapOf("groupID" to groupID, "reason" to reason, "userIDList" to userIDList)) { "" }

    fun transferGroupOwner(callback: OnBase<String>, groupID: String, newOwnerUserID: String) =
        ImCore.call(callback, "/im/group/transfer", mapOf("groupID" to groupID, "newOwnerUserID" to newOwnerUserID)) { "" }

    /** Changes the group's fields given; null ones stay as they are. */
    fun setGroupInfo(
        callback: OnBase<String>, groupID: String, groupName: String?, faceURL: String?,
        notification: String?, introduction: String?, ex: String?,
    ) = ImCore.call(
        callback, "/im/group/set",
        mapOf("groupID" to groupID, "groupName" to groupName, "faceURL" to faceURL, "notification" to notification,
            "introduction" to introduction, "ex" to ex),
    ) { "" }

    /** Changes the member's fields given; null ones stay as they are. */
    fun setGroupMemberInfo(callback: OnBase<String>, groupID: String, userID: String, nickname: String?, roleLevel: Int?, ex: String?) =
        ImCore.call(
            callback, "/im/group/setMember",
            mapOf("groupID" to groupID, "userID" to userID, "nickname" to nickname, "roleLevel" to roleLevel, "ex" to ex),
        ) { "" }
}
