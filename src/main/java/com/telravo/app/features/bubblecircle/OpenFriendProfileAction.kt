/*
 * Opens the profile screen of a comment's author, passing the user id, nickname and portrait from
 * the comment.
 */
package com.telravo.app.features.bubblecircle

import cafe.adriel.voyager.navigator.Navigator
import com.telravo.app.api.model.CircleCommentItem
import com.telravo.app.features.profile.FriendProfileScreen

internal class OpenFriendProfileAction(private val navigator: Navigator, private val parent: CircleCommentItem) : () -> Unit {

    override fun invoke() {
        navigator.push(FriendProfileScreen(parent.userId, parent.user.nickname, parent.user.portrait))
    }
}
