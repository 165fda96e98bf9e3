/*
 * Supplies one member row of the searched member list, and forwards the current query to
 * MemberRow. The index selects an entry from the list given at construction, the capability flags
 * come from the screen model for that item, and each action callback is built by a helper and
 * cached with remember. Expansion and the pending kick, admin, cancel-admin and mute requests sit
 * in states shared by all rows. Each helper receives the expanded-id state and, for an action, its
 * matching pending state.
 */
package com.telravo.app.features.group.members

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import cafe.adriel.voyager.navigator.Navigator

/**
 * Composable content for one member row. It differs from PlainMemberItem only in reading the live
 * search query and passing it to MemberRow.
 */
class QueryMemberItem(
    private val items: List<AllMemberItemUI>,
    private val screenModel: AllMembersScreenModel,
    private val screen: AllMembersScreen,
    private val navigator: Navigator,
    private val queryState: State<String>,
    private val expandedUserIdState: MutableState<String?>,
    private val pendingKickState: MutableState<AllMemberItemUI?>,
    private val pendingSetAdminState: MutableState<AllMemberItemUI?>,
    private val pendingCancelAdminState: MutableState<AllMemberItemUI?>,
    private val pendingMuteState: MutableState<PendingMuteRequest?>,
    private val selfUserId: String,
    private val viewerIsManager: Boolean,
) {
    /**
     * The index refers to the list this instance was built with, so it must match that list rather
     * than any later result.
     */
    @Composable
    operator fun invoke(receiver: LazyItemScope, index: Int) {
        // Throws IndexOutOfBoundsException when index lies outside items.
        val item = items[index]
        // Both states are read inside composition, so a change to the query or to the expanded id
        // recomposes the rows instead of being fixed when the object is built.
        val query = AllMembersScreen.queryValue(queryState)
        // Example: with "u7" as the expanded id, only the row whose userId is "u7" passes true,
        // and every other row stays collapsed.
        val isExpanded = AllMembersScreen.expandedUserIdValue(expandedUserIdState) == item.userId
        // The six flags come from the screen model and are not remembered, so they are computed
        // again on each recomposition of this row.
        MemberRow(
            item = item,
            query = query,
            isExpanded = isExpanded,
            canSwipe = screenModel.canSwipe(item),
            canKick = screenModel.canKick(item),
            canSetAdmin = screenModel.canSetAdmin(item),
            canCancelAdmin = screenModel.canCancelAdmin(item),
            canMute = screenModel.canMute(item),
            isMuted = screenModel.isMuted(item),
            onExpand = remember(item) { expandMember(item, expandedUserIdState) },
            onCollapse = remember { collapseMember(expandedUserIdState) },
            onKickRequest = remember(item) { requestKick(item, expandedUserIdState, pendingKickState) },
            onSetAdminRequest = remember(item) { requestSetAdmin(item, expandedUserIdState, pendingSetAdminState) },
            onCancelAdminRequest = remember(item) {
                // Keyed on item alone, so the callback is rebuilt only when an unequal item
                // reaches this position.
                requestCancelAdmin(item, expandedUserIdState, pendingCancelAdminState)
            },
            onMuteRequest = remember(item) { requestMute(item, expandedUserIdState, pendingMuteState) },
            onClose = remember(screenModel, item) { closeSwipe(screenModel, item, expandedUserIdState) },
            onMessage = if (AllMembersScreen.canShowMessageEntry(selfUserId, viewerIsManager, item)) {
                // Keyed on screen, navigator and item, so a change to any of them builds a new
                // message callback.
                remember(screen, navigator, item) { openMessage(item, selfUserId, screen, navigator) }
            } else {
                // Null leaves MemberRow without a message action for this member.
                null
            },
            onOpenProfile = remember(screen, item, navigator) { openProfile(screen, item, navigator) },
        )
    }
}
