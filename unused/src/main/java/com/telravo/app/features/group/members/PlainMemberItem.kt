/*
 * Supplies one member row of the unfiltered member list, always with an empty query. It picks the
 * member at the given index, asks the screen model which actions that member allows, and passes
 * those flags and remembered callbacks to MemberRow. Every row built from one instance shares the
 * same expanded-id state and pending kick, admin, cancel-admin and mute states. Each callback is
 * built by a helper when the row first composes, and built again only when its remember keys
 * change.
 */
package com.telravo.app.features.group.members

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import cafe.adriel.voyager.navigator.Navigator

/**
 * Row content for the list without a search: query is always "", and the Plain helpers are used.
 */
class PlainMemberItem(
    private val items: List<AllMemberItemUI>,
    private val screenModel: AllMembersScreenModel,
    private val screen: AllMembersScreen,
    private val navigator: Navigator,
    private val expandedUserIdState: MutableState<String?>,
    private val pendingKickState: MutableState<AllMemberItemUI?>,
    private val pendingSetAdminState: MutableState<AllMemberItemUI?>,
    private val pendingCancelAdminState: MutableState<AllMemberItemUI?>,
    private val pendingMuteState: MutableState<PendingMuteRequest?>,
    private val selfUserId: String,
    private val viewerIsManager: Boolean,
) {
    /**
     * A row is expanded only when the id held in the shared state equals this item's userId: with
     * "u1" held, only the row whose userId is "u1" gets true.
     */
    @Composable
    operator fun invoke(receiver: LazyItemScope, index: Int) {
        // index must lie within items, or this throws IndexOutOfBoundsException.
        val item = items[index]
        MemberRow(
            item = item,
            query = "",
            isExpanded = AllMembersScreen.expandedUserIdValue(expandedUserIdState) == item.userId,
            canSwipe = screenModel.canSwipe(item),
            canKick = screenModel.canKick(item),
            canSetAdmin = screenModel.canSetAdmin(item),
            canCancelAdmin = screenModel.canCancelAdmin(item),
            canMute = screenModel.canMute(item),
            isMuted = screenModel.isMuted(item),
            onExpand = remember(item) { expandMemberPlain(item, expandedUserIdState) },
            onCollapse = remember { collapseMemberPlain(expandedUserIdState) },
            onKickRequest = remember(item) { requestKickPlain(item, expandedUserIdState, pendingKickState) },
            onSetAdminRequest = remember(item) {
                // Keyed on item only, so an unequal item at this position rebuilds the callback,
                // while an equal one keeps the cached callback.
                requestSetAdminPlain(item, expandedUserIdState, pendingSetAdminState)
            },
            onCancelAdminRequest = remember(item) {
                // The helper receives both the expanded-id state and the pending cancel-admin
                // state for this item.
                requestCancelAdminPlain(item, expandedUserIdState, pendingCancelAdminState)
            },
            onMuteRequest = remember(item) { requestMutePlain(item, expandedUserIdState, pendingMuteState) },
            onClose = remember(screenModel, item) { closeSwipePlain(screenModel, item, expandedUserIdState) },
            onMessage = if (AllMembersScreen.canShowMessageEntry(selfUserId, viewerIsManager, item)) {
                // This remember sits inside the if, so when canShowMessageEntry turns false the
                // cached callback is dropped, and it is built again if the check later turns true.
                remember(screen, navigator, item) { openMessagePlain(item, selfUserId, screen, navigator) }
            } else {
                // Null gives MemberRow no message action for this member.
                null
            },
            onOpenProfile = remember(screen, item, navigator) { openProfilePlain(screen, item, navigator) },
        )
    }
}
