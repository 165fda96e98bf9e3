/*
 * Handles a tap on a member by passing three values to shouldBlockByMemberProtection: the viewer's
 * member type, the tapped member's type and the screen's business-card permission. If it returns
 * true, a toast is shown and nothing else happens.
 */
package com.telravo.app.features.group.members

import cafe.adriel.voyager.navigator.Navigator
import com.telravo.app.api.model.FriendSource
import com.telravo.app.core.ui.AppToast
import com.telravo.app.features.group.shouldBlockByMemberProtection
import com.telravo.app.features.profile.FriendProfileScreen

/** 查看成员资料；开启群成员保护时提示并拦截 */
internal class OpenFriendProfileAction(
    private val screen: AllMembersScreen,
    private val m: AllMemberItemUI,
    private val navigator: Navigator
) : () -> Unit {
    override fun invoke() {
        val blocked = shouldBlockByMemberProtection(
            screen.currentMemberType,
            m.memberType,
            screen.canViewBusinessCard
        )
        if (blocked) {
            AppToast.show("已开启群成员保护，无法查看非好友资料")
            // This early return stops the navigation below when the check blocks.
            return
        }
        // Opens the profile using the member's id, nickname and portrait, with GROUP as the
        // source.
        navigator.push(
            FriendProfileScreen(
                m.userId,
                m.nickname,
                m.portrait,
                FriendSource.GROUP
            )
        )
    }
}
