/*
 * Holds a member, the current user's id, the screen and a navigator, and a call with no arguments
 * passes them to AllMembersScreen.openPeerChat.
 */
package com.telravo.app.features.group.members

import cafe.adriel.voyager.navigator.Navigator

/** 打开与该成员的私聊 */
internal class OpenPeerChatAction(
    private val m: AllMemberItemUI,
    private val selfUserId: String,
    private val screen: AllMembersScreen,
    private val navigator: Navigator
) : () -> Unit {
    override fun invoke() {
        AllMembersScreen.openPeerChat(selfUserId, screen, navigator, m)
    }
}
