/*
 * Opens the post author's profile, passing the post's userId along with the nickname and portrait
 * from its embedded user.
 */
package com.telravo.app.features.profile.viewhistory

import cafe.adriel.voyager.navigator.Navigator

import com.telravo.app.api.model.CirclePostItem
import com.telravo.app.features.profile.FriendProfileScreen

internal class OpenFriendProfileAction(
    private val navigator: Navigator,
    private val post: CirclePostItem,
) : () -> Unit {
    override fun invoke() {
        navigator.push(FriendProfileScreen(post.userId, post.user.nickname, post.user.portrait))
    }
}
