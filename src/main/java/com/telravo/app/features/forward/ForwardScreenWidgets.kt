/*
 * Rows, headers and bars of the forward picker (ForwardScreen): the search bar, the tab strip,
 * the preview of what is forwarded, the selected-target chips, the recent-forward carousel,
 * conversation / friend / directory rows and the bottom send bar.
 */
package com.telravo.app.features.forward

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.telravo.app.features.contacts.ContactItemUI
import com.telravo.app.features.home.conversation.ConversationItemUI

/**
 * Accent colour shared by the active tab, the selection circles, the spinners and the enabled send
 * button.
 */
private val Accent = Color(0xFF6366F1)

@Composable
internal fun ForwardSearchBar(
    searchQuery: String,
    onQueryChange: (String) -> Unit,
    onCancelClick: () -> Unit,
    focusRequester: FocusRequester,
) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        // This is a controlled field. The text shown is always searchQuery, so each keystroke must
        // come back through onQueryChange or it is dropped. The placeholder appears only while the
        // query is empty.
        BasicTextField(
            value = searchQuery,
            onValueChange = onQueryChange,
            singleLine = true,
            cursorBrush = SolidColor(ForwardColors.cursor),
            textStyle = TextStyle(fontSize = 15.sp, color = ForwardColors.searchText),
            modifier = Modifier
                .weight(1f)
                .clip(RoundedCornerShape(8.dp))
                .background(ForwardColors.searchBg)
                .padding(horizontal = 12.dp, vertical = 9.dp)
                .focusRequester(focusRequester),
            decorationBox = { inner ->
                if (searchQuery.isEmpty()) Text("搜索", fontSize = 15.sp, color = ForwardColors.searchPlaceholder)
                inner()
            },
        )
        // Cancel only calls the callback; clearing the query or focus is left to the caller.
        Text("取消", fontSize = 15.sp, color = ForwardColors.cancelText, modifier = Modifier.clickable(onClick = onCancelClick).padding(start = 12.dp))
    }
}

@Composable
internal fun ForwardTabBar(
    activeTab: ForwardTab,
    onTabChange: (ForwardTab) -> Unit,
    hasContacts: Boolean,
    isAllSelected: Boolean,
    onToggleSelectAll: () -> Unit,
) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        // The order of this list fixes the visual order: recent chats first, then contacts. Only
        // the active tab gets the accent colour and semibold weight.
        listOf(ForwardTab.RECENT to "最近聊天", ForwardTab.CONTACTS to "通讯录").forEach { (tab, label) ->
            val active = tab == activeTab
            Text(
                label,
                fontSize = 15.sp,
                fontWeight = if (active) FontWeight.SemiBold else FontWeight.Normal,
                color = if (active) Accent else ForwardColors.itemSubtitle,
                modifier = Modifier.clickable { onTabChange(tab) }.padding(end = 20.dp, top = 4.dp, bottom = 4.dp),
            )
        }
        Spacer(Modifier.weight(1f))
        // Select-all appears only on the contacts tab when contacts exist, and its label flips
        // with isAllSelected.
        if (activeTab == ForwardTab.CONTACTS && hasContacts) {
            Text(if (isAllSelected) "取消全选" else "全选", fontSize = 14.sp, color = Accent, modifier = Modifier.clickable(onClick = onToggleSelectAll))
        }
    }
}

@Composable
internal fun ForwardPreviewBar(preview: String, isMergeForward: Boolean, messageCount: Int) {
    // Merge forward is checked before the count. A merged forward shows the record count even for
    // 1 message. An unmerged forward of 3 messages shows the one-by-one text, and a single
    // unmerged message shows preview.
    val text = when {
        isMergeForward -> "[合并转发] 共 $messageCount 条聊天记录"
        messageCount > 1 -> "[逐条转发] 共 $messageCount 条消息"
        else -> preview
    }
    // The first padding acts as an outer margin, 16dp and 6dp. The inner 10dp sits inside the
    // rounded background.
    Text(
        text,
        fontSize = 13.sp,
        color = ForwardColors.itemSubtitle,
        maxLines = 2,
        overflow = TextOverflow.Ellipsis,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)
            .clip(RoundedCornerShape(6.dp)).background(ForwardColors.recentForwardBg).padding(10.dp),
    )
}

@Composable
internal fun SelectedTargetsBar(targets: List<ForwardTarget>, onRemove: (ForwardTarget) -> Unit) {
    // Item content is built once per composition from the current targets, then invoked for each
    // lazy item with its index.
    val content = SelectedTargetsBarItemContent(targets, onRemove)
    LazyRow(
        Modifier.fillMaxWidth(),
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The key joins the target's class name and id, so a conversation and a friend that share
        // an id do not collide.
        items(targets.size, key = { "${targets[it]::class.simpleName}_${targets[it].id}" }) { content.invoke(this, it) }
    }
}

/** 已选目标：头像，点一下移除。 */
@Composable
internal fun SelectedTargetChip(target: ForwardTarget, onClick: () -> Unit) {
    // The whole 36dp avatar is the tap target.
    Avatar(target.faceURL, 36, Modifier.clickable(onClick = onClick))
}

@Composable
internal fun SectionHeader(title: String) {
    Text(title, fontSize = 13.sp, color = ForwardColors.sectionTitle, modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp))
}

@Composable
internal fun DirectoryLetterHeader(letter: String) = SectionHeader(letter)

/**
 * All headers go through SectionHeader, so a change to its padding or colour applies to every list
 * header at once.
 */
@Composable internal fun RecentHeaderItem() = SectionHeader("最近转发")
@Composable internal fun ChatHeaderItem() = SectionHeader("最近聊天")
@Composable internal fun FriendHeaderItem() = SectionHeader("联系人")

@Composable
internal fun RecentDividerItem() {
    // Padding comes before height, giving an 8dp grey band with 6dp of clear space above and below
    // it, 20dp in total.
    Box(Modifier.fillMaxWidth().padding(vertical = 6.dp).height(8.dp).background(ForwardColors.recentForwardBg))
}

@Composable
internal fun LoadingItem() {
    Box(Modifier.fillMaxWidth().padding(vertical = 24.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(modifier = Modifier.size(22.dp), strokeWidth = 2.dp, color = Accent)
    }
}

/**
 * Both names render the same spinner as LoadingItem.
 */
@Composable internal fun ContactLoadingItem() = LoadingItem()
@Composable internal fun FriendLoadingItem() = LoadingItem()

@Composable
internal fun EmptyItem() {
    Box(Modifier.fillMaxWidth().padding(vertical = 80.dp), contentAlignment = Alignment.Center) {
        Text("暂无会话", color = ForwardColors.itemSubtitle, fontSize = 14.sp)
    }
}

/** 最近转发：一行可横向滑动的头像。 */
@Composable
internal fun RecentForwardRow(recentForwards: List<RecentForwardItem>, onConversationTap: (RecentForwardItem) -> Unit) {
    // Item content is built once per composition and invoked per index, as in SelectedTargetsBar.
    val content = RecentForwardRowItemContent(recentForwards, onConversationTap)
    LazyRow(
        Modifier.fillMaxWidth(),
        contentPadding = PaddingValues(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // Keyed by conversationID, which must be distinct across the recent forwards.
        items(recentForwards.size, key = { recentForwards[it].conversationID }) { content.invoke(this, it) }
    }
}

@Composable
internal fun RecentForwardAvatar(recent: RecentForwardItem, onClick: () -> Unit) {
    // A fixed 56dp width with a one-line, ellipsized name keeps every column the same width.
    Column(Modifier.width(56.dp).clickable(onClick = onClick), horizontalAlignment = Alignment.CenterHorizontally) {
        Avatar(recent.faceURL, 44)
        Spacer(Modifier.height(4.dp))
        Text(recent.showName, fontSize = 11.sp, color = ForwardColors.itemName, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** 会话行：单聊 / 群聊小圆点、转发中显示转圈。 */
@Composable
internal fun ForwardChatItem(item: ConversationItemUI, isForwarding: Boolean, isSelected: Boolean, enabled: Boolean, onClick: () -> Unit) {
    // Conversation types 2 and 3 count as groups, the same test buildForwardContactEntries uses;
    // any other value is treated as a single chat.
    val isGroup = item.conversationType == 2 || item.conversationType == 3
    // While a forward is in flight, the row is disabled and shows a spinner, whatever enabled
    // says.
    ForwardDirectoryRow(
        avatarURL = item.faceURL,
        title = item.showName,
        subtitle = if (isGroup) "群聊" else null,
        selected = isSelected,
        onClick = onClick,
        enabled = enabled && !isForwarding,
        dotColor = if (isGroup) ForwardColors.groupChatDot else ForwardColors.singleChatDot,
        busy = isForwarding,
    )
}

@Composable
internal fun ForwardFriendItem(contact: ContactItemUI, selected: Boolean, enabled: Boolean, onClick: () -> Unit) {
    // The remark becomes the subtitle only when it has visible characters. The positional
    // arguments fill subtitle, selected, onClick and enabled in that order.
    ForwardDirectoryRow(contact.faceURL, contact.showName, contact.remark.takeIf { it.isNotBlank() }, selected, onClick, enabled)
}

/** 通讯录 / 搜索结果的一行：选择圈、头像、名称与副标题。 */
@Composable
internal fun ForwardDirectoryRow(
    avatarURL: String,
    title: String,
    subtitle: String?,
    selected: Boolean,
    onClick: () -> Unit,
    enabled: Boolean = true,
    dotColor: Color? = null,
    busy: Boolean = false,
) {
    // Disabled rows drop to 0.4 alpha and ignore taps, but a selected row stays fully opaque even
    // when disabled.
    Row(
        Modifier.fillMaxWidth().alpha(if (enabled || selected) 1f else 0.4f).clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The check circle is filled with the accent and a tick only when selected; otherwise it
        // is a plain grey dot.
        Box(
            Modifier.size(20.dp).clip(CircleShape).background(if (selected) Accent else ForwardColors.divider),
            contentAlignment = Alignment.Center,
        ) { if (selected) Text("✓", fontSize = 12.sp, color = Color.White) }
        Spacer(Modifier.width(12.dp))
        Box {
            Avatar(avatarURL, 40)
            // The status dot overlaps the avatar's bottom-end corner and is drawn only when a
            // colour is given.
            if (dotColor != null) Box(Modifier.align(Alignment.BottomEnd).size(10.dp).clip(CircleShape).background(dotColor))
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(title, fontSize = 15.sp, color = ForwardColors.itemName, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (!subtitle.isNullOrBlank()) Text(subtitle, fontSize = 12.sp, color = ForwardColors.itemSubtitle, maxLines = 1)
        }
        // The spinner sits at the trailing edge after the weighted text column.
        if (busy) CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp, color = Accent)
    }
}

@Composable
internal fun BottomSendBar(selectedCount: Int, maxCount: Int, isSending: Boolean, onSendClick: () -> Unit) {
    // Send needs at least one target and no send already running.
    val enabled = selectedCount > 0 && !isSending
    Row(
        Modifier.fillMaxWidth().background(ForwardColors.bg).navigationBarsPadding().padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Shows the count against the limit, for example 3/9.
        Text("已选 $selectedCount/$maxCount", fontSize = 13.sp, color = ForwardColors.itemSubtitle, modifier = Modifier.weight(1f))
        // When disabled, the button turns grey and the click is ignored, so onSendClick cannot
        // fire again while isSending is true.
        Text(
            if (isSending) "发送中…" else "发送",
            fontSize = 15.sp,
            color = Color.White,
            modifier = Modifier.clip(RoundedCornerShape(18.dp)).background(if (enabled) Accent else Color(0xFFC7CBD1))
                .clickable(enabled = enabled, onClick = onSendClick).padding(horizontal = 22.dp, vertical = 8.dp),
        )
    }
}

/** 会话列表项（[LazyItemScope] 内调用）：达到上限后只允许取消已选的。 */
@Composable
internal fun LazyItemScope.conversationItem(
    conversations: List<ConversationItemUI>,
    model: ForwardScreenModel,
    maxSelections: Int,
    forwardingIds: Set<String>,
    selectedTargets: List<ForwardTarget>,
    index: Int,
) {
    // index comes from the lazy list and must be within conversations.
    val conv = conversations[index]
    val target = ForwardTarget.Conversation(conv)
    // Selection is read from the model; selectedTargets is used only for the count against the
    // limit.
    val selected = model.isTargetSelected(target)
    // A row is enabled while under the limit, or when it is already selected so it can be
    // unticked. With a limit of 9 and 9 picks, unselected rows are disabled and selected ones stay
    // tappable. A conversation in forwardingIds is disabled in every case.
    ForwardChatItem(conv, conv.conversationID in forwardingIds, selected, selectedTargets.size < maxSelections || selected) { model.toggleTarget(target) }
}

@Composable
internal fun LazyItemScope.friendItem(
    friendResults: List<ContactItemUI>,
    model: ForwardScreenModel,
    maxSelections: Int,
    selectedTargets: List<ForwardTarget>,
    index: Int,
) {
    val target = ForwardTarget.Friend(friendResults[index])
    val selected = model.isTargetSelected(target)
    // Uses the same limit rule as conversation rows, without the forwarding check.
    ForwardFriendItem(friendResults[index], selected, selectedTargets.size < maxSelections || selected, ToggleForwardTarget(model, target))
}

@Composable
private fun Avatar(url: String, sizeDp: Int, modifier: Modifier = Modifier) {
    // Crop fills the square, and the divider-coloured background stays visible until the image
    // draws.
    AsyncImage(
        url,
        contentDescription = null,
        contentScale = ContentScale.Crop,
        modifier = modifier.size(sizeDp.dp).clip(RoundedCornerShape(6.dp)).background(ForwardColors.divider),
    )
}

/**
 * 通讯录页签的条目：先是群聊（按名称），再是好友按首字母分组；有搜索词时只留名称或 ID 命中的。
 */
internal fun buildForwardContactEntries(
    friends: List<ContactItemUI>,
    conversations: List<ConversationItemUI>,
    query: String,
): List<ContactEntry> {
    // The query is trimmed, so stray spaces don't block matches, and an empty result keeps every
    // group and friend.
    val q = query.trim()
    // Group names are matched case-insensitively, and only conversations of type 2 or 3 are kept.
    val groups = conversations.filter { (it.conversationType == 2 || it.conversationType == 3) && (q.isEmpty() || it.showName.contains(q, true)) }
    // Friends match on name or remark ignoring case, or on userID with a case-sensitive contains.
    val matched = friends.filter { q.isEmpty() || it.showName.contains(q, true) || it.remark.contains(q, true) || it.userID.contains(q) }
    return buildList {
        // Each top header is added only when its list is non-empty, so a search that matches
        // nothing returns an empty list.
        if (groups.isNotEmpty()) {
            add(ContactEntry.Top("群聊"))
            groups.forEach { add(ContactEntry.Group(it)) }
        }
        if (matched.isNotEmpty()) add(ContactEntry.Top("好友"))
        // groupBy keeps first-appearance order. Letter headers follow the order in which each
        // section first appears among friends, and a section split across non-adjacent friends
        // still gets one header with all of them.
        matched.groupBy { it.section }.forEach { (letter, list) ->
            add(ContactEntry.Letter(letter, "friend"))
            list.forEach { add(ContactEntry.Friend(it)) }
        }
    }
}

/**
 * Prefixes keep keys of different entry kinds apart. For example, user u1 gives f_u1, while letter
 * A gives letter_friend_A, so equal texts never collide.
 */
internal fun contactEntryKey(entry: ContactEntry): String = when (entry) {
    is ContactEntry.Top -> "top_${entry.title}"
    is ContactEntry.Letter -> "letter_${entry.owner}_${entry.letter}"
    is ContactEntry.Friend -> "f_${entry.item.userID}"
    is ContactEntry.Group -> "g_${entry.item.conversationID}"
}

@Composable
internal fun LazyItemScope.contactEntryItem(entries: List<ContactEntry>, model: ForwardScreenModel, index: Int) {
    // The content is built on every call and then invoked with this item scope and the index.
    ContactEntryContent(model, entries).invoke(this, index)
}
