/*
 * Renders a conversation as a LazyColumn whose rows come from buildChatListItems, each drawn by
 * one ChatMessageListItemContent that is handed every callback. Nullable callbacks are swapped for
 * a shared no-op before being passed down, and several share-card kinds all route to onShareClick.
 * The highlight alpha and the highlighted id are owned here and read by the rows; a keyed effect
 * scrolls to a requested message, fades its tint and then calls onHighlightDone.
 */
package com.telravo.app.features.chat.widgets

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telravo.app.features.chat.ChatListItem
import com.telravo.app.features.chat.MessageItemUI
import com.telravo.app.features.chat.buildChatListItems
import dev.chrisbanes.haze.HazeState

/**
 * 聊天消息列表：消息按时间正序排列，间隔较长时插入时间标签；每行由 [ChatMessageListItemContent] 按消息类型绘制。
 *
 * [highlightTargetMsgID] 非空时滚到该消息并闪一下底色，结束后回调 [onHighlightDone]。
 * 回调为 null 的操作在菜单里不可用（只读页传 null）。
 */
@Composable
fun ChatMessageList(
    messages: List<MessageItemUI>,
    selfFaceUrl: String,
    peerFaceUrl: String,
    showRead: Boolean,
    listState: LazyListState = rememberLazyListState(),
    onResend: ((MessageItemUI) -> Unit)? = null,
    onRetract: ((MessageItemUI) -> Unit)? = null,
    onRetractEdited: ((MessageItemUI) -> Unit)? = null,
    onUserClick: ((String) -> Unit)? = null,
    onDelete: ((MessageItemUI) -> Unit)? = null,
    onForward: ((MessageItemUI) -> Unit)? = null,
    onReply: ((MessageItemUI) -> Unit)? = null,
    onEdit: ((MessageItemUI) -> Unit)? = null,
    isMultiSelectMode: Boolean = false,
    selectedMsgIDs: Set<String> = emptySet(),
    onToggleSelect: ((String) -> Unit)? = null,
    onMergeRecordClick: (MessageItemUI) -> Unit = {},
    showPinBanner: Boolean = false,
    highlightTargetMsgID: String = "",
    onHighlightDone: () -> Unit = {},
    disableInput: Boolean = false,
    modifier: Modifier = Modifier,
    groupOwnerID: String = "",
    isAdminOrOwner: Boolean = false,
    onCopy: ((MessageItemUI) -> Unit)? = null,
    onFavorite: ((MessageItemUI) -> Unit)? = null,
    onMultiSelect: ((MessageItemUI) -> Unit)? = null,
    onAtMention: (String, String, String) -> Unit = { _, _, _ -> },
    onTransferTo: (String, String, String) -> Unit = { _, _, _ -> },
    onRedPacketClick: (MessageItemUI) -> Unit = {},
    onTransferClick: (MessageItemUI) -> Unit = {},
    onContactCardClick: (MessageItemUI) -> Unit = {},
    onLocationClick: (MessageItemUI) -> Unit = {},
    onShareClick: (MessageItemUI) -> Unit = {},
    onNotificationClick: (MessageItemUI) -> Unit = {},
    onSendFriendVerify: () -> Unit = {},
) {
    // Rebuilt only when messages changes by equality, not on every recomposition.
    val listItems = remember(messages) { buildChatListItems(messages) }
    // Every non-blank picture display model, in message order; messages without a picture or with
    // a blank model are skipped.
    val allPictureUrls = remember(messages) {
        messages.mapNotNull { m -> m.pictureInfo?.displayModel?.takeIf { it.isNotBlank() } }
    }
    val highlightAlpha = remember { Animatable(0f) }
    // Null except during a flash, so at most one message is tinted at a time.
    val highlightMsgId = remember { mutableStateOf<String?>(null) }
    val hazeState = remember { HazeState() }

    // 跳转到目标消息：滚过去后底色从 0.25 渐隐到 0
    LaunchedEffect(highlightTargetMsgID, listItems.size) {
        // Also keyed on listItems.size: if the target is not loaded yet, the effect runs again as
        // rows arrive and retries the lookup.
        if (highlightTargetMsgID.isBlank()) return@LaunchedEffect
        // Only message rows can match, and the found index is the LazyColumn item index because
        // items() maps one-to-one onto listItems.
        val index = listItems.indexOfFirst { it is ChatListItem.Msg && it.item.clientMsgID == highlightTargetMsgID }
        // A missing target returns without calling onHighlightDone, which leaves the request
        // pending.
        if (index < 0) return@LaunchedEffect
        listState.scrollToItem(index)
        highlightMsgId.value = highlightTargetMsgID
        // The id is set before the alpha jumps, so the right row picks up the tint; animateTo then
        // suspends for 1500 ms. If either key changes meanwhile, the effect is cancelled there,
        // and the id reset and onHighlightDone below are skipped.
        highlightAlpha.snapTo(0.25f)
        highlightAlpha.animateTo(0f, tween(1500))
        highlightMsgId.value = null
        onHighlightDone()
    }

    val none: (MessageItemUI) -> Unit = {}
    // Adapts the outer callbacks: toggle select passes only clientMsgID, avatar click keeps only
    // the user id, and onNotificationClick also serves news and system broadcast rows.
    val content = ChatMessageListItemContent(
        items = listItems,
        highlightAlpha = highlightAlpha,
        highlightMsgId = highlightMsgId,
        isMultiSelectMode = isMultiSelectMode,
        selectedMessageIds = selectedMsgIDs,
        selfFaceUrl = selfFaceUrl,
        peerFaceUrl = peerFaceUrl,
        groupOwnerID = groupOwnerID,
        isAdminOrOwner = isAdminOrOwner,
        showReadReceipt = showRead,
        onCopy = onCopy ?: none,
        onForward = onForward ?: none,
        onQuote = onReply ?: none,
        onFavorite = onFavorite ?: none,
        onDelete = onDelete ?: none,
        onRevoke = onRetract ?: none,
        onMultiSelect = onMultiSelect ?: none,
        onToggleSelect = { onToggleSelect?.invoke(it.clientMsgID) },
        onMessageRecordClick = onMergeRecordClick,
        onAtMention = onAtMention,
        onTransferTo = onTransferTo,
        onAvatarClick = { userId, _, _ -> onUserClick?.invoke(userId) },
        hazeState = hazeState,
        onBlurConsumerVisibilityChanged = {},
        onNewsNotificationClick = onNotificationClick,
        onNotificationClick = onNotificationClick,
        onRetry = onResend ?: none,
        onRedPacketClick = onRedPacketClick,
        onTransferClick = onTransferClick,
        onContactCardClick = onContactCardClick,
        onCirclePostShareClick = onShareClick,
        onDramaShareClick = onShareClick,
        onProductShareClick = onShareClick,
        onAiRoleShareClick = onShareClick,
        onShopOrderShareClick = onShareClick,
        onLocationClick = onLocationClick,
        onSystemBroadcastClick = onNotificationClick,
        onSendFriendVerify = onSendFriendVerify,
        allPictureUrls = allPictureUrls,
        onGroupBuyDealShareClick = onShareClick,
        onGroupBuyVoucherShareClick = onShareClick,
        onGroupBuyOrderShareClick = onShareClick,
        onRtcCallClick = {},
        jumpToOrigin = { },
    )

    LazyColumn(
        state = listState,
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
    ) {
        // Row keys come from ChatListItem.key and must be unique across the list.
        items(count = listItems.size, key = { listItems[it].key }) { index -> content(this, index) }
    }
}
