/*
 * Binds one friend to the removal callback, giving a no-argument click handler that calls it with
 * that friend.
 */
package com.telravo.app.features.bubblecircle

import com.telravo.app.api.model.FriendListItem

internal class RemoveVisibilityFriendAction(
    private val onRemoveVisibilityFriend: (FriendListItem) -> Unit,
    private val friend: FriendListItem
) : Function0<Unit> {
    override fun invoke() = onRemoveVisibilityFriend(friend)
}
