/*
 * Passes the current user id, which may be null, along with the screen, navigator and member item
 * to openPeerChat, and does nothing else itself.
 */
package com.telravo.app.features.group.members

import cafe.adriel.voyager.navigator.Navigator

private class SecondaryOpenChat(
    private val item: AllMemberItemUI,
    private val selfUserId: String?,
    private val screen: AllMembersScreen,
    private val navigator: Navigator,
) : () -> Unit {
    override fun invoke() {
        openPeerChat(selfUserId, screen, navigator, item)
    }
}
