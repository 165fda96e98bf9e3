/*
 * Keeps in-memory maps, keyed by user or group id, of friend profiles, friend and follow flags,
 * and group member lists. Writers ignore empty ids. Readers return null, or an empty list for
 * groups, when nothing has been stored.
 */
package com.telravo.app.api

import com.telravo.app.api.model.ChatFriend
import com.telravo.app.api.model.GroupMember

object ProfileCache {
    private val friends = mutableMapOf<String, ChatFriend>()
    /**
     * A null from isFriend means the status is unknown, which is distinct from a stored false;
     * followStatus works the same way.
     */
    private val friendStatus = mutableMapOf<String, Boolean>()
    private val followStatus = mutableMapOf<String, Boolean>()
    private val groupMembers = mutableMapOf<String, List<GroupMember>>()

    fun putFriend(friend: ChatFriend) {
        if (friend.userId.isNotEmpty()) {
            friends[friend.userId] = friend
        }
    }

    /**
     * Later entries with the same userId overwrite earlier ones, and entries with an empty userId
     * are skipped.
     */
    fun putFriends(list: List<ChatFriend>) = list.forEach { putFriend(it) }

    fun getFriend(userId: String): ChatFriend? = friends[userId]

    fun removeFriend(userId: String) {
        if (userId.isNotEmpty()) {
            friends.remove(userId)
        }
    }

    fun putFriendStatus(userId: String, isFriend: Boolean) {
        if (userId.isNotEmpty()) {
            friendStatus[userId] = isFriend
        }
    }

    fun isFriend(userId: String): Boolean? = friendStatus[userId]

    fun putFollowStatus(userId: String, isFollowing: Boolean) {
        if (userId.isNotEmpty()) {
            followStatus[userId] = isFollowing
        }
    }

    fun isFollowing(userId: String): Boolean? = followStatus[userId]

    fun putGroupMembers(groupId: String, members: List<GroupMember>) {
        if (groupId.isNotEmpty()) {
            groupMembers[groupId] = members
        }
    }

    /**
     * A group that was never stored and a group stored with no members both read as an empty list.
     */
    fun getGroupMembers(groupId: String): List<GroupMember> = groupMembers[groupId] ?: emptyList()
}
