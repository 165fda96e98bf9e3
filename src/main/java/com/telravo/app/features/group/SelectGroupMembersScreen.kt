package com.telravo.app.features.group

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.telravo.app.core.ui.IosConfirmDialog
import com.telravo.app.core.ui.clearFocusOnTap

/**
 * 选择群成员并执行管理操作的页面。
 * 支持本地搜索过滤，点击成员后弹出确认弹窗或群昵称编辑弹窗。
 */
class SelectGroupMembersScreen(
    private val groupId: String,
    private val action: MemberAction,
    private val currentMemberType: String = ""
) : Screen {

    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        // The model is built once per screen entry, with the constructor arguments as they were
        // then.
        val screenModel = rememberScreenModel {
            SelectGroupMembersScreenModel(groupId, action, currentMemberType)
        }
        val members by screenModel.members.collectAsState()
        val searchQuery by screenModel.searchQuery.collectAsState()
        val isLoading by screenModel.isLoading.collectAsState()
        val isOperating by screenModel.isOperating.collectAsState()

        // 本地搜索过滤
        val filteredMembers = remember(members, searchQuery) {
            // A whitespace-only query shows all members. Otherwise the query is trimmed and
            // lowercased, so " Ab " matches nickname "xaby" or userId "AB12".
            if (searchQuery.isBlank()) {
                members
            } else {
                val query = searchQuery.trim().lowercase()
                members.filter { member ->
                    member.nickname.lowercase().contains(query) ||
                        member.userId.lowercase().contains(query)
                }
            }
        }

        val actionTitle = when (action) {
            MemberAction.KICK -> "移出成员"
            MemberAction.SET_ADMIN -> "设置管理员"
            MemberAction.TRANSFER_OWNER -> "转让群主"
            MemberAction.EDIT_NICKNAME -> "管理群昵称"
            MemberAction.MUTE -> "选择成员"
        }

        var confirmTarget by remember { mutableStateOf<GroupMemberItemUI?>(null) }
        var nicknameTarget by remember { mutableStateOf<GroupMemberItemUI?>(null) }

        val _focusManager = LocalFocusManager.current
        // endY is in pixels, so anything below 800px gets the end colour.
        val _bgGradient = Brush.verticalGradient(
            colors = listOf(BgGradientStart, BgGradientMid, BgGradientEnd),
            startY = 0f, endY = 800f,
        )
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(brush = _bgGradient)
                .clearFocusOnTap(_focusManager)
        ) {
            MembersTopBar(
                title = actionTitle,
                onBack = { navigator.pop() }
            )

            MembersSearchBar(
                query = searchQuery,
                onQueryChange = { screenModel.updateQuery(it) }
            )

            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                when {
                    // The spinner shows only while the first load has no members; a reload over an
                    // existing list keeps the list visible.
                    isLoading && members.isEmpty() -> {
                        CircularProgressIndicator(
                            modifier = Modifier.align(Alignment.Center),
                            strokeWidth = 3.dp,
                            color = Color(0xFF4DD9D9)
                        )
                    }
                    // An empty list with a blank query falls through to the empty LazyColumn, so
                    // this message appears only for a search with no hits. It quotes the query as
                    // typed, untrimmed.
                    filteredMembers.isEmpty() && searchQuery.isNotBlank() -> {
                        Text(
                            text = "没有找到 \"$searchQuery\" 相关成员",
                            modifier = Modifier.align(Alignment.Center),
                            color = Color(0xFF999999),
                            fontSize = 14.sp
                        )
                    }
                    else -> {
                        LazyColumn(modifier = Modifier.fillMaxSize()) {
                            // Items are keyed by userId, so userIds in the list must be unique or
                            // LazyColumn throws on the duplicate key.
                            items(filteredMembers.size, key = { filteredMembers[it].userId }) { idx ->
                                val member = filteredMembers[idx]
                                // Clicks do nothing on non-actionable members or while an
                                // operation is running. EDIT_NICKNAME opens the nickname dialog,
                                // and every other action opens the confirm dialog.
                                MemberItemRow(
                                    member = member,
                                    onClick = {
                                        if (member.isActionable() && !isOperating) {
                                            if (action == MemberAction.EDIT_NICKNAME) {
                                                nicknameTarget = member
                                            } else {
                                                confirmTarget = member
                                            }
                                        }
                                    }
                                )
                            }
                        }
                    }
                }
            }
        }

        // 操作确认弹窗
        confirmTarget?.let { member ->
            val (confirmTitle, confirmMsg) = when (action) {
                MemberAction.KICK -> "移出成员" to "确定要将 ${member.nickname} 移出群聊吗？"
                MemberAction.SET_ADMIN -> "设置管理员" to "确定要将 ${member.nickname} 设为管理员吗？"
                MemberAction.TRANSFER_OWNER -> "转让群主" to "确定要将群主转让给 ${member.nickname} 吗？转让后你将变为普通成员。"
                // This branch never shows, because EDIT_NICKNAME clicks go to nicknameTarget. It
                // exists only to make the when exhaustive.
                MemberAction.EDIT_NICKNAME -> "" to ""
                MemberAction.MUTE -> "" to ""
            }
            val confirmColor = when (action) {
                MemberAction.KICK -> AccentRed
                MemberAction.SET_ADMIN -> AccentBlue
                MemberAction.TRANSFER_OWNER -> AccentOrange
                MemberAction.EDIT_NICKNAME -> AccentCyan
                MemberAction.MUTE -> AccentCyan
            }
            IosConfirmDialog(
                title = confirmTitle,
                message = confirmMsg,
                positiveColor = confirmColor,
                onPositiveClick = {
                    confirmTarget = null
                    screenModel.performAction(member.userId) {
                        // The confirm dialog is cleared before performAction starts, so it cannot
                        // be confirmed twice. This callback then leaves the screen.
                        navigator.pop()
                        // 转让群主后再多返回一层
                        if (action == MemberAction.TRANSFER_OWNER) {
                            // A transfer pops one more screen than the other actions, because the
                            // confirm text says the current user becomes an ordinary member
                            // afterwards.
                            navigator.pop()
                        }
                    }
                },
                onNegativeClick = { confirmTarget = null }
            )
        }

        // 群昵称编辑弹窗
        nicknameTarget?.let { member ->
            NicknameEditDialog(
                member = member,
                onDismiss = { nicknameTarget = null },
                onSave = { nickname ->
                    val target = nicknameTarget!!
                    nicknameTarget = null
                    screenModel.setMemberNickname(target.userId, nickname) {
                        // After a nickname save, the screen stays open and reloads the members so
                        // the new nickname shows.
                        screenModel.refreshMembers()
                    }
                }
            )
        }
    }

}
