/*
 * Shows a searchable list of friends to add to a group and sends invites for the chosen ones. The
 * screen reads friends, selected IDs, current members, the search query and the loading and
 * inviting flags from SelectFriendsScreenModel as Compose state. It filters the friend list
 * locally whenever the list or the query changes. Taps on rows for non-members toggle selection in
 * the model, and the bottom bar's button starts the invite with a callback that pops this screen.
 */
package com.telravo.app.features.group

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.telravo.app.core.ui.clearFocusOnTap

class SelectFriendsScreen(
    private val groupId: String,
) : Screen {
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        // rememberScreenModel keeps one model for this screen across recompositions, so groupId is
        // only read when the model is first created.
        val screenModel = rememberScreenModel { SelectFriendsScreenModel(groupId) }

        val friends by screenModel.friends.collectAsState()
        val selectedIds by screenModel.selectedUserIDs.collectAsState()
        val membersInGroup by screenModel.membersInGroup.collectAsState()
        val searchQuery by screenModel.searchQuery.collectAsState()
        val isLoading by screenModel.isLoading.collectAsState()
        val isInviting by screenModel.isInviting.collectAsState()

        // 基于 searchQuery 实时过滤
        val filteredFriends = remember(friends, searchQuery) {
            // Filtering trims the query and ignores case on both display name and user ID; for
            // example "  Ann " becomes "ann" and matches a showName of "Annie" or any userID
            // containing "ann". A blank query returns the full list unchanged.
            if (searchQuery.isBlank()) friends
            else {
                val query = searchQuery.trim().lowercase()
                friends.filter { friend ->
                    friend.showName.lowercase().contains(query) ||
                    friend.userID.lowercase().contains(query)
                }
            }
        }

        // Inviting is blocked while nothing is selected and while an invite is running, so
        // repeated taps can't start a second request from this button.
        val canInvite = selectedIds.isNotEmpty() && !isInviting

        // 点击空白处收起键盘
        val focusManager = LocalFocusManager.current

        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(BgColor)
                .clearFocusOnTap(focusManager),
        ) {
            SelectFriendsTopBar(
                selectedCount = selectedIds.size,
                onBackClick = { navigator.pop() },
            )

            // 搜索栏
            SelectFriendsSearchBar(
                query = searchQuery,
                onQueryChange = { screenModel.updateQuery(it) },
            )

            // 加载状态 / 无结果 / 列表
            Box(modifier = Modifier.weight(1f)) {
                when {
                    // The spinner replaces the list only when there is nothing to show yet, so a
                    // reload that happens after friends have loaded keeps the list visible.
                    isLoading && friends.isEmpty() -> {
                        CircularProgressIndicator(
                            modifier = Modifier
                                .align(Alignment.Center)
                                .size(28.dp),
                            color = AccentCyan,
                            strokeWidth = 2.5.dp,
                        )
                    }

                    // The no-result message needs a non-blank query, so an empty friend list with
                    // no query falls through to an empty LazyColumn that holds only the bottom
                    // spacer.
                    filteredFriends.isEmpty() && searchQuery.isNotBlank() -> {
                        Text(
                            text = "没有找到 \"$searchQuery\" 相关好友",
                            modifier = Modifier.align(Alignment.Center),
                            fontSize = 14.sp,
                            color = TextTertiary,
                        )
                    }

                    else -> {
                        LazyColumn(
                            modifier = Modifier
                                .fillMaxSize()
                                .padding(horizontal = 16.dp),
                        ) {
                            // Rows are keyed by userID, so Compose keeps each row's identity as
                            // filtering changes the list; two friends with the same userID would
                            // break LazyColumn's rule that keys are unique.
                            items(
                                items = filteredFriends,
                                key = { it.userID },
                            ) { friend ->
                                val isAlreadyMember = friend.userID in membersInGroup
                                val isSelected = friend.userID in selectedIds
                                // Existing members still appear in the list, but tapping them does
                                // nothing, so they can't be added to the selection from here.
                                val onClick = remember(isAlreadyMember, screenModel, friend) {
                                    { if (!isAlreadyMember) screenModel.toggleSelect(friend.userID) }
                                }
                                FriendSelectItem(
                                    friend = friend,
                                    isSelected = isSelected,
                                    isAlreadyMember = isAlreadyMember,
                                    onClick = onClick,
                                )
                            }

                            // 底部留白（给按钮）
                            item { Spacer(modifier = Modifier.height(80.dp)) }
                        }
                    }
                }
            }

            // 底部邀请按钮
            val onInviteClick = remember(screenModel, navigator) {
                {
                    // The model receives a callback that pops back to the previous screen; when
                    // that callback runs is decided inside invite.
                    screenModel.invite {
                        navigator.pop()
                    }
                    // Ending with Unit makes the lambda's type () -> Unit whatever invite returns.
                    Unit
                }
            }
            SelectFriendsBottomBar(
                canInvite = canInvite,
                isInviting = isInviting,
                onInviteClick = onInviteClick,
            )
        }
    }
}
