/*
 * Renders the search screen: a guest login page when signed out, otherwise a query bar above
 * either hint text with category pills (blank query) or a sectioned result list. Content collects
 * nine state flows from SearchScreenModel, which is created only after the login check passes, and
 * hands their values down as plain parameters. Input flows back up through callbacks. Query edits
 * and category taps go to the screen model. Add-friend taps pass the guest gate before applyFriend
 * is called. Row taps push profile or read-only chat screens onto the navigator. highlightKeyword
 * is shared by every result row to mark where the query matches.
 */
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
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.remember
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.telravo.app.core.ui.registerImeTapRegion
import com.telravo.app.features.contacts.ContactItemUI
import com.telravo.app.features.contacts.group.GroupItemUI
import com.telravo.app.features.contacts.widgets.ContactColors
import com.telravo.app.features.home.conversation.ConversationListScreenModel
import com.telravo.app.openim.OpenIMMessageParser
import com.telravo.app.openim.SearchResultItemData
import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.MessageSearch
import io.github.rabehx.iconsax.outline.People
import io.github.rabehx.iconsax.outline.SearchNormal1
import io.github.rabehx.iconsax.outline.User

/**
 * onlyMine is passed to the screen model, picks which pair of hint lines is shown, and through
 * showAddButton = !onlyMine hides the add-friend button.
 */
class SearchScreen(
    private val onlyMine: Boolean = false,
) : Screen {
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        // Collected before anything else, so a login or logout recomposes this screen and swaps
        // between the guest page and the search UI.
        val loggedIn by AccountManager.loggedInFlow.collectAsState()
        if (!loggedIn) {
            com.telravo.app.core.ui.guest.GuestLoginPage(
                title = "登录后搜索",
                subtitle = "登录后可按手机号 / 账号 ID 找到好友，也能搜索群聊和聊天记录",
                modifier = Modifier.systemBarsPadding(),
                onBack = { navigator.pop() },
            )
            // Returning here skips rememberScreenModel, so no SearchScreenModel exists while
            // signed out. One is created on the first composition after loggedIn turns true.
            return
        }
        // rememberScreenModel keeps one model for as long as this screen stays in the navigator,
        // so the query and results survive recomposition.
        val screenModel = rememberScreenModel {
            SearchScreenModel(onlyMine = onlyMine)
        }
        // Each value is read by delegation, so a new emission from any of these flows recomposes
        // Content.
        val query by screenModel.query.collectAsState()
        val friends by screenModel.friends.collectAsState()
        val groups by screenModel.groups.collectAsState()
        val chatHistoryResults by screenModel.chatHistoryResults.collectAsState()
        val isSearching by screenModel.isSearching.collectAsState()
        val selectedCategory by screenModel.selectedCategory.collectAsState()
        val friendIds by screenModel.friendIds.collectAsState()
        val appliedIds by screenModel.appliedIds.collectAsState()
        val applyingIds by screenModel.applyingIds.collectAsState()
        val focusRequester = androidx.compose.runtime.remember { androidx.compose.ui.focus.FocusRequester() }

        // Keyed on Unit, so focus is requested once, when the logged-in branch first composes, and
        // the field is ready for typing. Recomposition does not repeat it.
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
            // Edits go straight to updateQuery. The blank check below reads the resulting query
            // flow, not the text field's own value.
            SearchTopBar(
                query = query,
                onQueryChange = screenModel::updateQuery,
                onCancel = { navigator.pop() },
                focusRequester = focusRequester,
            )

            // isBlank treats whitespace-only input as empty, so typing only spaces keeps the guide
            // and pills instead of switching to results.
            if (query.isBlank()) {
                // 空搜索状态：整体偏上（34%）
                Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The two weighted spacers split the height left after the fixed content in a
                    // 34 to 66 ratio, which places the hints and pills about a third of the way
                    // down.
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

                    // Category taps go to selectCategory. The selected value then highlights a
                    // pill here and chooses which sections SearchResultList shows.
                    SearchCategoryPills(
                        selectedCategory = selectedCategory,
                        onCategoryClick = screenModel::selectCategory,
                    )

                    Spacer(modifier = Modifier.weight(0.66f))
                }
            } else {
                // 搜索结果列表
                SearchResultList(
                    friends = friends,
                    groups = groups,
                    chatHistoryResults = chatHistoryResults,
                    isSearching = isSearching,
                    query = query,
                    selectedCategory = selectedCategory,
                    showAddButton = !onlyMine,
                    friendIds = friendIds,
                    appliedIds = appliedIds,
                    applyingIds = applyingIds,
                    onFriendApply = { userId ->
                        // 未登录时不发加好友请求。
                        if (com.telravo.app.core.ui.guest.GuestGate.requireLogin(
                                com.telravo.app.core.ui.guest.GuestAction.AddFriend,
                            )
                        ) {
                            screenModel.applyFriend(userId)
                        }
                    },
                    onFriendClick = { contact ->
                        navigator.push(
                            FriendProfileScreen(
                                peerUserID = contact.userID,
                                showName = contact.showName,
                                faceURL = contact.faceURL,
                            ),
                        )
                    },
                    onGroupClick = { group ->
                        navigator.push(
                            GroupProfileScreen(
                                groupID = group.groupID,
                                groupName = group.groupName,
                                faceURL = group.faceURL,
                            ),
                        )
                    },
                    onChatHistoryClick = { result ->
                        // 点击聊天记录条目 → 进入只读聊天界面，定位到第一条匹配消息
                        val firstMsg = result.messages.firstOrNull()
                        navigator.push(
                            ReadOnlyChatScreen(
                                conversationID = result.conversationID,
                                anchorClientMsgID = firstMsg?.clientMsgID ?: "",
                                title = result.showName,
                                faceURL = result.faceURL,
                                conversationType = result.conversationType,
                            ),
                        )
                    },
                )
            }
        }
    }
}

/**
 * Accent fills selected pills, the add button and highlighted text. AccentSoft is the same colour
 * at alpha 0x1A (about 10%) and is used only as the background of highlighted matches.
 */
private val Accent = Color(0xFF6366F1)
private val AccentSoft = Color(0x1A6366F1)

/**
 * Stateless query row with a cancel action. The caller owns the text and the focus requester. The
 * only remembered value is the cancel button's interaction source.
 */
@Composable
fun SearchTopBar(
    query: String,
    onQueryChange: (String) -> Unit,
    onCancel: () -> Unit,
    focusRequester: FocusRequester,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(
            modifier = Modifier
                .weight(1f)
                .height(40.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(Color(0xFFF2F2F2))
                .padding(horizontal = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(imageVector = Iconsax.Outline.SearchNormal1, contentDescription = "搜索", modifier = Modifier.size(16.dp), tint = Color(0xFF999999))
            Spacer(Modifier.width(8.dp))
            // Placeholder and field share one Box aligned TopStart. The hint therefore sits under
            // the field while query is empty and disappears with the first character.
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                if (query.isEmpty()) Text("搜索", color = Color(0xFFBBBBBB), fontSize = 15.sp)
                // Single-line field whose keyboard shows the Search action key. Results depend on
                // onQueryChange firing on every edit, not on that key.
                BasicTextField(
                    value = query, onValueChange = onQueryChange,
                    modifier = Modifier.fillMaxWidth().focusRequester(focusRequester).registerImeTapRegion(),
                    textStyle = TextStyle(color = Color(0xFF333333), fontSize = 15.sp),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    singleLine = true, cursorBrush = SolidColor(Color(0xFF999999)),
                )
            }
        }
        Spacer(Modifier.width(12.dp))
        // indication = null removes the press ripple. The interaction source is remembered so it
        // is not recreated on each recomposition.
        Text(
            text = "取消",
            modifier = Modifier.clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { onCancel() },
            color = Color(0xFF333333), fontSize = 15.sp,
        )
    }
}

/**
 * One line of light guide text. Content stacks two of these to form each hint.
 */
@Composable
fun GuideHintLine(text: String) {
    Text(text, color = Color(0xFFBBBBBB), fontSize = 15.sp, fontWeight = FontWeight.Light)
}

/**
 * One pill per category listed here. A pill is highlighted only when selectedCategory equals its
 * value, so a null selection highlights none.
 */
@Composable
fun SearchCategoryPills(
    selectedCategory: SearchCategory?,
    onCategoryClick: (SearchCategory) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.Top,
    ) {
        CategoryPill(
            icon = Iconsax.Outline.User,
            label = "联系人",
            isSelected = selectedCategory == SearchCategory.CONTACTS,
            onClick = { onCategoryClick(SearchCategory.CONTACTS) },
        )
        Spacer(Modifier.width(10.dp))
        CategoryPill(
            icon = Iconsax.Outline.MessageSearch,
            label = "聊天记录",
            isSelected = selectedCategory == SearchCategory.CHAT_HISTORY,
            onClick = { onCategoryClick(SearchCategory.CHAT_HISTORY) },
        )
        Spacer(Modifier.width(10.dp))
        CategoryPill(
            icon = Iconsax.Outline.People,
            label = "附近群组",
            isSelected = selectedCategory == SearchCategory.NEARBY_GROUPS,
            onClick = { onCategoryClick(SearchCategory.NEARBY_GROUPS) },
        )
    }
}

@Composable
private fun CategoryPill(
    icon: ImageVector,
    label: String,
    isSelected: Boolean,
    onClick: () -> Unit,
) {
    // A 17.dp corner on a 34.dp height gives fully rounded ends. clip comes before background and
    // clickable, so both the fill and the touch ripple follow the pill shape.
    Row(
        modifier = Modifier
            .height(34.dp)
            .clip(RoundedCornerShape(17.dp))
            .background(if (isSelected) Accent else Color(0xFFF2F2F2))
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(imageVector = icon, contentDescription = label, modifier = Modifier.size(14.dp), tint = if (isSelected) Color.White else Color(0xFF999999))
        Spacer(Modifier.width(6.dp))
        Text(
            text = label, color = if (isSelected) Color.White else Color(0xFF666666),
            fontSize = 13.sp, fontWeight = if (isSelected) FontWeight.Medium else FontWeight.Normal,
        )
    }
}

/**
 * Builds one LazyColumn with up to three sections plus an empty-state row. A null selectedCategory
 * shows every non-empty section.
 */
@Composable
fun SearchResultList(
    friends: List<ContactItemUI>,
    groups: List<GroupItemUI>,
    chatHistoryResults: List<SearchResultItemData>,
    isSearching: Boolean,
    query: String,
    selectedCategory: SearchCategory?,
    showAddButton: Boolean = false,
    friendIds: Set<String> = emptySet(),
    appliedIds: Set<String> = emptySet(),
    applyingIds: Set<String> = emptySet(),
    onFriendApply: (String) -> Unit = {},
    onFriendClick: (ContactItemUI) -> Unit,
    onGroupClick: (GroupItemUI) -> Unit,
    onChatHistoryClick: (SearchResultItemData) -> Unit,
) {
    // Emptiness is computed once from the full lists and reused both for section visibility and
    // for the empty-state check.
    val hasFriends = friends.isNotEmpty()
    val hasGroups = groups.isNotEmpty()
    val hasChatHistory = chatHistoryResults.isNotEmpty()
    // Keys carry a per-section prefix (f_, g_, ch_), so a user, a group and a conversation with
    // the same ID do not collide. LazyColumn still needs each ID to be unique within its own list.
    LazyColumn(modifier = Modifier.fillMaxSize()) {
        if (hasFriends && (selectedCategory == null || selectedCategory == SearchCategory.CONTACTS)) {
            item(key = "__friend_header__") { SearchSectionHeader("联系人") }
            items(friends.size, key = { "f_${friends[it].userID}" }) { index ->
                val contact = friends[index]
                // Existing friends get no button; sent or in-flight requests show as pending
                val addState = when {
                    // Order matters. Outside add mode every row is HIDDEN, and an existing friend
                    // stays HIDDEN even if also in appliedIds. Example: with showAddButton true,
                    // "u1" only in appliedIds gives PENDING, and in no set gives CAN_APPLY.
                    !showAddButton || contact.userID in friendIds -> SearchFriendAddState.HIDDEN
                    contact.userID in appliedIds || contact.userID in applyingIds -> SearchFriendAddState.PENDING
                    else -> SearchFriendAddState.CAN_APPLY
                }
                SearchFriendItem(contact = contact, query = query, addState = addState, onApply = { onFriendApply(contact.userID) }, onClick = { onFriendClick(contact) })
            }
        }
        // Groups show when no category is selected or when CONTACTS is, the same condition as
        // friends.
        if (hasGroups && (selectedCategory == null || selectedCategory == SearchCategory.CONTACTS)) {
            item(key = "__group_header__") { SearchSectionHeader("群组") }
            items(groups.size, key = { "g_${groups[it].groupID}" }) { index ->
                val group = groups[index]
                SearchGroupItem(group = group, query = query, onClick = { onGroupClick(group) })
            }
        }
        // Each chat-history row stands for one conversation, keyed by conversationID, which
        // carries its own list of matched messages.
        if (hasChatHistory && (selectedCategory == null || selectedCategory == SearchCategory.CHAT_HISTORY)) {
            item(key = "__chathistory_header__") { SearchSectionHeader("聊天记录") }
            items(chatHistoryResults.size, key = { "ch_${chatHistoryResults[it].conversationID}" }) { index ->
                val result = chatHistoryResults[index]
                ChatHistoryResultItem(item = result, query = query, onClick = { onChatHistoryClick(result) })
            }
        }
        // The empty message waits until isSearching is false, so it does not flash while results
        // are still loading.
        if (!isSearching && !hasFriends && !hasGroups && !hasChatHistory) { item(key = "__empty__") { Box(modifier = Modifier.fillMaxWidth().padding(vertical = 60.dp), contentAlignment = Alignment.Center) { Text("没有找到 \"$query\" 相关结果", color = Color(0xFF999999), fontSize = 14.sp) } } }
    }
}

@Composable
fun SearchSectionHeader(title: String) {
    Text(text = title, modifier = Modifier.padding(start = 16.dp, top = 16.dp, bottom = 8.dp), color = Color(0xFF999999), fontSize = 13.sp, fontWeight = FontWeight.Medium)
}

/**
 * User result row: avatar, highlighted name, an optional remark line and, unless addState is
 * HIDDEN, an add or pending button.
 */
@Composable
fun SearchFriendItem(contact: ContactItemUI, query: String = "", addState: SearchFriendAddState = SearchFriendAddState.HIDDEN, onApply: () -> Unit = {}, onClick: () -> Unit) {
    Row(modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(modifier = Modifier.size(44.dp), contentAlignment = Alignment.TopStart) {
            // Without a face URL, the avatar is a gradient chosen from showName with its first
            // character on top. An empty showName gives an empty letter.
            if (contact.faceURL.isNotBlank()) { AsyncImage(model = contact.faceURL, contentDescription = contact.showName, modifier = Modifier.fillMaxSize().clip(RoundedCornerShape(8.dp)), contentScale = ContentScale.Crop) }
            else { val grad = ContactColors.avatarGradientFor(contact.showName); Box(modifier = Modifier.fillMaxSize().clip(RoundedCornerShape(8.dp)).background(Brush.linearGradient(listOf(grad.first, grad.second))), contentAlignment = Alignment.Center) { Text(text = contact.showName.take(1), color = ContactColors.avatarText, fontSize = 18.sp, fontWeight = FontWeight.Bold) } }
        }
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(text = highlightKeyword(contact.showName, query), color = Color(0xFF333333), fontSize = 15.sp, fontWeight = FontWeight.Normal, overflow = TextOverflow.Ellipsis, maxLines = 1)
            // The remark line is skipped when it is blank or identical to showName. Its prefix
            // goes through highlightKeyword along with the remark, so a query matching the prefix
            // is highlighted too.
            if (contact.remark.isNotBlank() && contact.remark != contact.showName) {
                Text(text = highlightKeyword("备注: ${contact.remark}", query), color = Color(0xFF999999), fontSize = 12.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
            }
        }
        if (addState != SearchFriendAddState.HIDDEN) {
            Spacer(Modifier.width(12.dp))
            // PENDING draws the grey waiting label with clickable disabled. Taps then do nothing
            // while a request is in flight or already sent.
            val canApply = addState == SearchFriendAddState.CAN_APPLY
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(14.dp))
                    .background(if (canApply) Accent else Color(0xFFF2F2F2))
                    .clickable(enabled = canApply, onClick = onApply)
                    .padding(horizontal = 14.dp, vertical = 6.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = if (canApply) "添加" else "等待验证",
                    color = if (canApply) Color.White else Color(0xFF999999),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
        }
    }
}

/**
 * Group result row. Only the group name is highlighted, not the subtitle.
 */
@Composable
fun SearchGroupItem(group: GroupItemUI, query: String = "", onClick: () -> Unit) {
    Row(modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(modifier = Modifier.size(44.dp), contentAlignment = Alignment.TopStart) {
            // Same avatar fallback as SearchFriendItem, with the gradient and letter taken from
            // groupName.
            if (group.faceURL.isNotBlank()) { AsyncImage(model = group.faceURL, contentDescription = group.groupName, modifier = Modifier.fillMaxSize().clip(RoundedCornerShape(8.dp)), contentScale = ContentScale.Crop) }
            else { val grad = ContactColors.avatarGradientFor(group.groupName); Box(modifier = Modifier.fillMaxSize().clip(RoundedCornerShape(8.dp)).background(Brush.linearGradient(listOf(grad.first, grad.second))), contentAlignment = Alignment.Center) { Text(text = group.groupName.take(1), color = ContactColors.avatarText, fontSize = 18.sp, fontWeight = FontWeight.Bold) } }
        }
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(text = highlightKeyword(group.groupName, query), color = Color(0xFF333333), fontSize = 15.sp, fontWeight = FontWeight.Normal, overflow = TextOverflow.Ellipsis, maxLines = 1)
            // Shows the group number when there is one, otherwise the member count. Example: a
            // blank groupNo and a memberCount of 12 gives "12人".
            val subtitle = if (group.groupNo.isNotBlank()) "群号 ${group.groupNo}" else "${group.memberCount}人"
            Text(text = subtitle, color = Color(0xFF999999), fontSize = 12.sp, maxLines = 1)
        }
    }
}

/**
 * Conversation row for chat-history results, previewing only the first matched message.
 */
@Composable
fun ChatHistoryResultItem(item: SearchResultItemData, query: String, onClick: () -> Unit) {
    // Both the preview and the time come from the first message. With an empty messages list,
    // msgText is empty and firstMsg is null, so both lines are omitted.
    val firstMsg = item.messages.firstOrNull(); val msgText = firstMsg?.let { OpenIMMessageParser.extractText(it) } ?: ""
    Row(modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(modifier = Modifier.size(44.dp), contentAlignment = Alignment.TopStart) {
            // Same avatar fallback as the other rows, keyed on the conversation's showName.
            if (item.faceURL.isNotBlank()) { AsyncImage(model = item.faceURL, contentDescription = item.showName, modifier = Modifier.fillMaxSize().clip(RoundedCornerShape(8.dp)), contentScale = ContentScale.Crop) }
            else { val grad = ContactColors.avatarGradientFor(item.showName); Box(modifier = Modifier.fillMaxSize().clip(RoundedCornerShape(8.dp)).background(Brush.linearGradient(listOf(grad.first, grad.second))), contentAlignment = Alignment.Center) { Text(text = item.showName.take(1), color = ContactColors.avatarText, fontSize = 18.sp, fontWeight = FontWeight.Bold) } }
        }
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f, fill = false) lets a long name shrink and ellipsize so the count
                // label after it stays visible, while a short name keeps its natural width.
                Text(text = highlightKeyword(item.showName, query), modifier = Modifier.weight(1f, fill = false), color = Color(0xFF333333), fontSize = 15.sp, fontWeight = FontWeight.Normal, overflow = TextOverflow.Ellipsis, maxLines = 1)
                // The count label appears only when more than one message matched. A single match
                // shows just the preview.
                if (item.messageCount > 1) { Spacer(Modifier.width(6.dp)); Text("${item.messageCount}条", color = Color(0xFF999999), fontSize = 11.sp) }
            }
            if (msgText.isNotBlank()) { Spacer(Modifier.height(2.dp)); Text(text = highlightKeyword(msgText, query), color = Color(0xFF999999), fontSize = 13.sp, overflow = TextOverflow.Ellipsis, maxLines = 2) }
            // A sendTime of zero or less is treated as missing, and no time line is drawn.
            if (firstMsg != null && firstMsg.sendTime > 0) { Spacer(Modifier.height(2.dp)); Text(text = ConversationListScreenModel.formatTime(firstMsg.sendTime), color = Color(0xFFBBBBBB), fontSize = 11.sp) }
        }
    }
}

/** Marks every case-insensitive occurrence of [keyword] in [text] with the accent style. */
private fun highlightKeyword(text: String, keyword: String): AnnotatedString {
    // An empty keyword would match at every index with zero length and never advance start, so
    // blank keywords return the plain text before the loop.
    if (keyword.isBlank()) return AnnotatedString(text)
    // Matching runs on lowercased copies, while the pieces are cut from the original text, so
    // highlighted spans keep the user's casing.
    val lowerText = text.lowercase(); val lowerKeyword = keyword.lowercase()
    // When there is no match, the builder is skipped and the plain text is returned.
    if (!lowerText.contains(lowerKeyword)) return AnnotatedString(text)
    val builder = AnnotatedString.Builder(); var start = 0
    // Example: for text "Alice" and keyword "LI", lowerText is "alice" and idx is 1. "A" is
    // appended plain, "li" styled, and start becomes 3. The next indexOf fails, so "ce" is
    // appended plain. Matches never overlap because start jumps past each one.
    while (start < text.length) {
        val idx = lowerText.indexOf(lowerKeyword, start)
        if (idx < 0) { builder.append(text.substring(start)); break }
        if (idx > start) builder.append(text.substring(start, idx))
        builder.pushStyle(SpanStyle(color = Accent, fontWeight = FontWeight.SemiBold, background = AccentSoft))
        // pop closes the style pushed just above, so only the matched slice is styled. When a
        // match ends the text, start equals its length and the loop exits with nothing left to
        // append.
        builder.append(text.substring(idx, idx + lowerKeyword.length)); builder.pop(); start = idx + lowerKeyword.length
    }
    return builder.toAnnotatedString()
}
