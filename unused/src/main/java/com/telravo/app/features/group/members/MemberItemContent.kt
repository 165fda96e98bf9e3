/*
 * Emits one lazy-list row per member. For each row it reads swipe, kick, admin and mute
 * permissions and the mute status from the screen model, then wires callbacks that write to
 * MutableStates owned by the caller. Expansion is a single shared user id, so at most one row is
 * open at a time. Kick, set-admin, cancel-admin and mute all close the row and store the member in
 * a pending state for the caller to handle, while unmute calls the model directly.
 */
package com.telravo.app.features.group.members

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import cafe.adriel.voyager.navigator.Navigator

/**
 * 成员列表行。点行展开操作条：查看资料、发消息、踢人、设管理员、取消管理、禁言/解禁。
 */
internal fun LazyListScope.memberItems(
    members: List<AllMemberItemUI>,
    key: (AllMemberItemUI) -> Any,
    screen: AllMembersScreen,
    screenModel: AllMembersScreenModel,
    navigator: Navigator,
    expandedUserIdState: MutableState<String?>,
    pendingKickState: MutableState<AllMemberItemUI?>,
    pendingSetAdminState: MutableState<AllMemberItemUI?>,
    pendingCancelAdminState: MutableState<AllMemberItemUI?>,
    pendingMuteState: MutableState<AllMemberItemUI?>,
    selfUserId: String,
    viewerIsManager: Boolean,
    canShowMessageEntry: (selfUserId: String, viewerIsManager: Boolean, ui: AllMemberItemUI) -> Boolean
) {
    items(members, key = key) { ui ->
        val expanded = expandedUserIdState.value == ui.userId
        val canSwipe = screenModel.canSwipe(ui)
        val canKick = screenModel.canKick(ui)
        val canSetAdmin = screenModel.canSetAdmin(ui)
        val canCancelAdmin = screenModel.canCancelAdmin(ui)
        val canMute = screenModel.canMute(ui)
        val muted = screenModel.isMuted(ui)

        // Passing false clears the shared id outright, which also collapses whichever row is open.
        val onExpandedChange: (Boolean) -> Unit = remember(ui) {
            { open: Boolean -> expandedUserIdState.value = if (open) ui.userId else null }
        }
        // This lambda has no key because it touches only shared state.
        val onCollapse: () -> Unit = remember {
            { expandedUserIdState.value = null }
        }
        val onKick: () -> Unit = remember(ui) {
            {
                // The member is stored rather than acted on, leaving confirmation to whoever
                // observes pendingKickState.
                expandedUserIdState.value = null
                pendingKickState.value = ui
            }
        }
        val onSetAdmin: () -> Unit = remember(ui) {
            {
                expandedUserIdState.value = null
                pendingSetAdminState.value = ui
            }
        }
        val onCancelAdmin: () -> Unit = remember(ui) {
            {
                expandedUserIdState.value = null
                pendingCancelAdminState.value = ui
            }
        }
        val onMute: () -> Unit = remember(ui) {
            {
                expandedUserIdState.value = null
                pendingMuteState.value = ui
            }
        }
        // Unlike the other actions, unmute has no pending step and takes effect immediately.
        val onUnmute: () -> Unit = remember(screenModel, ui) {
            {
                expandedUserIdState.value = null
                screenModel.unmute(ui)
            }
        }
        // 只有允许发消息的成员才提供发消息入口
        val onMessage: (() -> Unit)? = if (canShowMessageEntry(selfUserId, viewerIsManager, ui)) {
            // Because remember sits inside the branch, the cached lambda is dropped when the entry
            // becomes unavailable and is rebuilt when it returns.
            remember(screen, navigator, ui) {
                { screen.openChat(navigator, selfUserId, ui) }
            }
        } else {
            null
        }
        val onOpenProfile: () -> Unit = remember(screen, ui, navigator) {
            { screen.openProfile(navigator, ui) }
        }

        // Arguments are positional, so their order must match MemberRow's parameters; swapping two
        // Booleans or two () -> Unit callbacks would still compile.
        MemberRow(
            ui,
            "",
            expanded,
            canSwipe,
            canKick,
            canSetAdmin,
            canCancelAdmin,
            canMute,
            muted,
            onExpandedChange,
            onCollapse,
            onKick,
            onSetAdmin,
            onCancelAdmin,
            onMute,
            onUnmute,
            onMessage,
            onOpenProfile
        )
    }
}
