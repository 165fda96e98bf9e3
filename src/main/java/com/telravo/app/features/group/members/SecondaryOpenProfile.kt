/*
 * Opens the tapped member's profile unless member protection forbids it. It reads the viewer's
 * member type and business-card permission from the screen, and the target's type from the item.
 */
package com.telravo.app.features.group.members

import cafe.adriel.voyager.navigator.Navigator
import com.telravo.app.api.model.FriendSource
import com.telravo.app.core.ui.AppToast
import com.telravo.app.features.group.shouldBlockByMemberProtection
import com.telravo.app.features.profile.FriendProfileScreen

private class SecondaryOpenProfile(
    private val screen: AllMembersScreen,
    private val item: AllMemberItemUI,
    private val navigator: Navigator,
) : () -> Unit {
    override fun invoke() {
        // When the check on the viewer's type, the target's type and the business-card flag
        // returns true, a toast is shown and nothing is pushed.
        if (shouldBlockByMemberProtection(screen.currentMemberType, item.memberType, screen.canViewBusinessCard)) {
            AppToast.show("已开启群成员保护，无法查看非好友资料")
            return
        }
        // Otherwise pushes the profile screen, tagged with the group source, using the member's
        // id, nickname and portrait.
        navigator.push(FriendProfileScreen(
            peerUserID = item.userId,
            showName = item.nickname,
            faceURL = item.portrait,
            source = FriendSource.GROUP,
        ))
    }
}
