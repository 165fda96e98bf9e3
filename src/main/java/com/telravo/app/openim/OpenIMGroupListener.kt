/*
 * Joined group, group info, member and join application changes.
 */
package com.telravo.app.openim

/**
 * Receives group events as app types from OpenIMGroupManager.setGroupListener, which drops any
 * event whose SDK object is null. All ten methods are abstract, so each implementation must handle
 * joined groups, group info, members and join applications.
 */
interface OpenIMGroupListener {
    fun onJoinedGroupAdded(info: OpenIMGroupInfo)
    fun onJoinedGroupDeleted(info: OpenIMGroupInfo)
    fun onGroupInfoChanged(info: OpenIMGroupInfo)
    fun onGroupMemberAdded(info: OpenIMGroupMembersInfo)
    fun onGroupMemberDeleted(info: OpenIMGroupMembersInfo)
    fun onGroupMemberInfoChanged(info: OpenIMGroupMembersInfo)
    fun onGroupApplicationAdded(info: OpenIMGroupApplicationInfo)
    fun onGroupApplicationDeleted(info: OpenIMGroupApplicationInfo)
    fun onGroupApplicationAccepted(info: OpenIMGroupApplicationInfo)
    fun onGroupApplicationRejected(info: OpenIMGroupApplicationInfo)
}
