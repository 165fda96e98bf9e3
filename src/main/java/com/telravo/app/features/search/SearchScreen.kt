package com.telravo.app.features.search

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.telravo.app.core.storage.AccountManager
import com.telravo.app.core.ui.clearFocusOnTap
import com.telravo.app.features.chat.readonly.ReadOnlyChatScreen
import com.telravo.app.features.group.GroupProfileScreen
import com.telravo.app.features.profile.FriendProfileScreen

/**
 * onlyMine true hides add-friend actions, opens friend profiles as not view-only and swaps the
 * guide text. False does the reverse.
 */
class SearchScreen(
    private val onlyMine: Boolean = false,
) : Screen {
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        val loggedIn by AccountManager.loggedInFlow.collectAsState()
        if (!loggedIn) {
            com.telravo.app.core.ui.guest.GuestLoginPage(
                title = "登录后搜索",
                subtitle = "登录后可按手机号 / 账号 ID 找到好友，也能搜索群聊和聊天记录",
                modifier = Modifier.systemBarsPadding(),
                onBack = { navigator.pop() },
            )
            // Returning here, before rememberScreenModel, means a guest never creates a
            // SearchScreenModel. When loggedInFlow turns true, recomposition falls through and
            // builds the model then.
            return
        }
        // The model is remembered for this screen, so onlyMine is read only when it is first
        // built.
        val screenModel = rememberScreenModel {
            SearchScreenModel(onlyMine = onlyMine)
        }
        val query by screenModel.query.collectAsState()
        val friends by screenModel.friends.collectAsState()
        val groups by screenModel.groups.collectAsState()
        val chatHistoryResults by screenModel.chatHistoryResults.collectAsState()
        val isSearching by screenModel.isSearching.collectAsState()
        val selectedCategory by screenModel.selectedCategory.collectAsState()
        val friendIds by screenModel.friendIds.collectAsState()
        val appliedIds by screenModel.appliedIds.collectAsState()
        val applyingIds by screenModel.applyingIds.collectAsState()
        // Remembered so the same requester survives recomposition and matches the one handed to
        // SearchTopBar.
        val focusRequester = androidx.compose.runtime.remember { androidx.compose.ui.focus.FocusRequester() }

        // Keyed on Unit, this runs once when the logged-in content enters composition. The
        // requester must already be attached to SearchTopBar by then, which holds because effects
        // run after the first composition.
        androidx.compose.runtime.LaunchedEffect(Unit) {
            focusRequester.requestFocus()
        }

        val focusManager = androidx.compose.ui.platform.LocalFocusManager.current

        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.White)
                .systemBarsPadding()
                .clearFocusOnTap(focusManager = focusManager),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            SearchTopBar(
                query = query,
                onQueryChange = screenModel::updateQuery,
                onBack = { navigator.pop() },
                focusRequester = focusRequester,
            )

            // A query of only spaces counts as blank and keeps the guide view instead of an empty
            // result list.
            if (query.isBlank()) {
                // 空搜索状态：整体偏上（34%）
                Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // This weight and the 0.66 one below split the height left over after the
                    // hints, spacer and pills. With 600dp left, 204dp go above and 396dp below, so
                    // the block sits above centre.
                    Spacer(modifier = Modifier.weight(0.34f))

                    // 搜索指引文字
                    if (onlyMine) {
                        GuideHintLine("搜索联系人、群聊")
                        GuideHintLine("和聊天记录")
                    } else {
                        GuideHintLine("加好友：输入完整 手机号/账号ID")
                        GuideHintLine("加群：输入群号或群名称")
                    }

                    Spacer(modifier = Modifier.height(32.dp))

                    SearchCategoryPills(
                        selectedCategory = selectedCategory,
                        onSelect = screenModel::selectCategory,
                    )

                    Spacer(modifier = Modifier.weight(0.66f))
                }
            } else {
                // 搜索结果列表
                SearchResultList(
                    friends = friends,
                    groups = groups,
                    chatHistory = chatHistoryResults,
                    isSearching = isSearching,
                    query = query,
                    selectedCategory = selectedCategory,
                    allowAddFriend = !onlyMine,
                    friendIds = friendIds,
                    appliedIds = appliedIds,
                    applyingIds = applyingIds,
                    onApplyFriend = { userId ->
                        // 未登录时不发加好友请求。
                        if (com.telravo.app.core.ui.guest.GuestGate.requireLogin(
                                com.telravo.app.core.ui.guest.GuestAction.AddFriend,
                            )
                        ) {
                            // applyFriend is reached only when requireLogin returns true.
                            screenModel.applyFriend(userId)
                        }
                    },
                    onContactClick = { contact ->
                        navigator.push(
                            FriendProfileScreen(
                                userId = contact.userID,
                                nickname = contact.showName,
                                faceUrl = contact.faceURL,
                                isViewOnly = !onlyMine,
                            ),
                        )
                    },
                    onGroupClick = { group ->
                        navigator.push(
                            GroupProfileScreen(
                                groupId = group.groupID,
                                groupName = group.groupName,
                                groupFace = group.faceURL,
                            ),
                        )
                    },
                    onChatHistoryClick = { result ->
                        // 点击聊天记录条目 → 进入只读聊天界面，定位到第一条匹配消息
                        val firstMsg = result.messages.firstOrNull()
                        navigator.push(
                            ReadOnlyChatScreen(
                                conversationId = result.conversationID,
                                localMsgId = firstMsg?.clientMsgID ?: "",
                                targetName = result.showName,
                                avatarUrl = result.faceURL,
                                conversationType = result.conversationType,
                            ),
                        )
                    },
                )
            }
        }
    }
}
