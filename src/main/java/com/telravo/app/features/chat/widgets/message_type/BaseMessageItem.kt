/*
 * Wraps a caller-supplied content slot in one chat message row. The row has two mirrored branches
 * chosen by item.isSelf: one for the user's own messages and one for other senders. Each branch
 * adds an avatar and an optional multi-select checkbox. Own messages also get send and read status
 * lines and a retry icon; other senders' messages get a group-owner badge, a group nickname and an
 * avatar long-press menu. The message menu's open flag lives in showMenuState. That flag is opened
 * from the gesture handler handed to pointerInput and closed by the popups or by onMenuAction.
 * onMenuAction is the single dispatcher for menu ids, and it also reaches the content slot through
 * LocalTextSelectionActions. SelectCheckbox is used by both branches, while AvatarLongPressMenu
 * and its AvatarMenuAction entries appear only beside other senders' avatars.
 */
package com.telravo.app.features.chat.widgets.message_type

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import androidx.compose.ui.graphics.vector.ImageVector
import coil3.compose.AsyncImage
import com.telravo.app.core.theme.ChatTheme
import com.telravo.app.core.ui.VipNicknameText
import com.telravo.app.core.util.LocalHapticTrigger
import com.telravo.app.features.chat.MessageItemUI
import com.telravo.app.features.chat.widgets.MessageMenuActionItem
import com.telravo.app.features.chat.widgets.MessageMenuPopup
import com.telravo.app.features.chat.widgets.buildMessageMenuItems
import dev.chrisbanes.haze.HazeState
import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.CardSend
import io.github.rabehx.iconsax.outline.Danger
import io.github.rabehx.iconsax.outline.TickCircle
import io.github.rabehx.iconsax.outline.UserTag

/**
 * 消息气泡容器 — 所有消息类型的统一包装。
 *
 * 职责：
 * - 左右方向布局（自己右、别人左）
 * - 头像（用户头像 / "我" 字样）
 * - 发送状态指示（发送中 / 已读 / 未读 / 失败重发）
 * - 长按菜单
 * - 内部插槽渲染具体消息类型内容
 *
 * @param item 消息数据
 * @param onRetry 重发点击
 * @param onCopy 复制操作
 * @param onForward 转发操作
 * @param onRevoke 撤回操作
 * @param onDelete 删除操作
 * @param onQuote 引用操作
 * @param onFavorite 收藏操作
 * @param onMultiSelect 进入多选模式
 * @param isMultiSelectMode 当前是否为多选模式
 * @param isSelected 当前消息是否被选中
 * @param onToggleSelect 切换选中回调
 * @param hazeState 底部 Haze 区域状态（用于毛玻璃长按菜单）
 * @param allPictureUrls 会话中所有图片 URL
 * @param content 消息类型具体内容
 */
@Composable
fun BaseMessageItem(
    item: MessageItemUI,
    selfFaceUrl: String = "",
    peerFaceUrl: String = "",
    /** 群主用户 ID（空字符串 = 非群或未加载）。匹配时对方头像显示"群主"标识 */
    groupOwnerID: String = "",
    /** 是否具备管理员及以上权限（影响消息菜单项）。 */
    isAdminOrOwner: Boolean = false,
    /** 是否展示消息已读/未读标签（仅单聊中自己发出的消息生效）。 */
    showReadReceipt: Boolean = false,
    onRetry: (() -> Unit)? = null,
    onCopy: ((MessageItemUI) -> Unit)? = null,
    onForward: ((MessageItemUI) -> Unit)? = null,
    onQuote: ((MessageItemUI) -> Unit)? = null,
    onFavorite: ((MessageItemUI) -> Unit)? = null,
    onDelete: ((MessageItemUI) -> Unit)? = null,
    onRevoke: ((MessageItemUI) -> Unit)? = null,
    onMultiSelect: ((MessageItemUI) -> Unit)? = null,
    isMultiSelectMode: Boolean = false,
    isSelected: Boolean = false,
    onToggleSelect: (() -> Unit)? = null,
    onRedPacketClick: (() -> Unit)? = null,
    onTransferClick: (() -> Unit)? = null,
    onContactCardClick: (() -> Unit)? = null,
    onCirclePostShareClick: (() -> Unit)? = null,
    onDramaShareClick: (() -> Unit)? = null,
    onProductShareClick: (() -> Unit)? = null,
    onAiRoleShareClick: (() -> Unit)? = null,
    onShopOrderShareClick: (() -> Unit)? = null,
    onLocationClick: (() -> Unit)? = null,
    onMessageRecordClick: ((MessageItemUI) -> Unit)? = null,
    onAtMention: ((senderUID: String, senderName: String, senderFaceUrl: String) -> Unit)? = null,
    onTransferTo: ((senderUID: String, senderName: String, senderFaceUrl: String) -> Unit)? = null,
    /** 点击头像（非多选模式）；参数为 uid / nickname / faceUrl */
    onAvatarClick: ((senderUID: String, senderName: String, senderFaceUrl: String) -> Unit)? = null,
    hazeState: HazeState? = null,
    /** Blur-aware consumer visibility notification. */
    onBlurConsumerVisibilityChanged: ((Boolean) -> Unit)? = null,
    /** 会话中所有图片 URL */
    allPictureUrls: List<String> = emptyList(),
    content: @Composable () -> Unit,
) {
    // The state is kept as an object, not only as a delegated var, because MessageTapHandler
    // receives showMenuState itself and can open the menu from inside gesture handling. showMenu
    // below reads and writes the same state.
    val showMenuState = remember { mutableStateOf(false) }
    var showMenu by showMenuState
    // Separate flag for the avatar long-press menu. Only the other-sender branch sets it or reads
    // it.
    var showAvatarMenu by remember { mutableStateOf(false) }

    // 文本类消息（101 / 106，且非纯表情）
    val isTextMessage = (item.contentType == 101 || item.contentType == 106)
            && !isEmojiOnlyText(item.text)
    // 自己的消息或管理员及以上
    val canManage = item.isSelf || isAdminOrOwner
    // The menu list is rebuilt only when one of its three inputs changes. For example, an admin
    // viewing someone else's text message keys on (false, true, true).
    val menuItems = remember(item.isSelf, isTextMessage, canManage) {
        buildMessageMenuItems(item.isSelf, isTextMessage, canManage)
    }
    // haptic is called as a plain function. It runs just before the avatar menu opens and is also
    // handed to MessageTapHandler for the bubble's gestures.
    val haptic = LocalHapticTrigger.current

    // 气泡手势：多选模式点击切换选中；文本消息不挂手势；其余点击/长按
    val tapModifier = if (isMultiSelectMode) {
        // indication = null suppresses the press ripple. The same no-ripple toggle is attached to
        // the own-side checkbox and to both avatars in multi-select mode, so tapping any of them
        // flips selection.
        Modifier.clickable(
            interactionSource = remember { MutableInteractionSource() },
            indication = null,
            onClick = { onToggleSelect?.invoke() },
        )
    } else if (isTextMessage) {
        // With an empty modifier the bubble column handles no taps itself. The only route from a
        // text bubble to the menu actions shown here is selectionActions, which is provided to the
        // content below.
        Modifier
    } else {
        // The gesture handling is keyed on item.clientMsgID, so it restarts when a different
        // message is bound to this row.
        Modifier.pointerInput(
            item.clientMsgID,
            // A tap previews a picture or video, plays a voice message, or opens the card of this
            // message's type; a long press opens the menu.
            MessageTapHandler(
                haptic, showMenuState, item, allPictureUrls, onRedPacketClick, onTransferClick,
                onContactCardClick, onCirclePostShareClick, onDramaShareClick, onProductShareClick,
                onAiRoleShareClick, onShopOrderShareClick, onLocationClick, onMessageRecordClick,
            ),
        )
    }

    // Every action first closes the menu and then dispatches on the id string. For example, "copy"
    // sets showMenu to false and then calls onCopy(item); if onCopy is null, only the close
    // happens. The lambda is re-created when any listed callback or the item changes.
    val onMenuAction = remember(onCopy, item, onForward, onQuote, onFavorite, onDelete, onRevoke, onMultiSelect) {
        { actionId: String ->
            showMenu = false
            // The ids handled here must match the ids produced by buildMessageMenuItems. Any other
            // id only closes the menu.
            when (actionId) {
                "multi_select" -> onMultiSelect?.invoke(item)
                "delete" -> onDelete?.invoke(item)
                "revoke" -> onRevoke?.invoke(item)
                "forward" -> onForward?.invoke(item)
                "copy" -> onCopy?.invoke(item)
                "quote" -> onQuote?.invoke(item)
                "favorite" -> onFavorite?.invoke(item)
            }
        }
    }
    // selectionActions is remembered only on menuItems, so it calls through latestOnMenuAction.
    // That way it always reaches the newest dispatcher, and a new onDelete or item does not
    // require a new TextSelectionActions.
    val latestOnMenuAction by rememberUpdatedState(onMenuAction)
    // Rebuilt only when the menu list changes. The id passed in goes through the same dispatcher
    // as the popup's items.
    val selectionActions = remember(menuItems) {
        TextSelectionActions(menuItems) { id -> latestOnMenuAction(id) }
    }

    // Own-message layout, left to right: the optional checkbox, a weighted spacer that pushes the
    // bubble right, the bubble with its popup, an 8dp gap, then the avatar. In multi-select mode
    // the row centres vertically instead of aligning to the top.
    if (item.isSelf) {
        // 自己消息：内容靠右，右侧显示头像
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = if (isMultiSelectMode) Alignment.CenterVertically else Alignment.Top,
        ) {
            // 多选模式：左侧显示勾选框（靠左外侧）
            if (isMultiSelectMode) {
                // On this side the checkbox has its own no-ripple clickable, so tapping the
                // checkbox toggles selection just as tapping the bubble does.
                Box(
                    Modifier.clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = { onToggleSelect?.invoke() },
                    ),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // Purely visual. Whether it shows as ticked comes entirely from the caller's
                    // isSelected.
                    SelectCheckbox(isSelected = isSelected)
                }
                // 10dp gap between the checkbox and the flexible spacer.
                Spacer(Modifier.width(10.dp))
            }
            // 前方自动填充，把消息内容推到右侧
            Spacer(Modifier.weight(1f))
            // The Box hosts both the bubble column and, while showMenu is true, the message menu
            // popup.
            Box(contentAlignment = Alignment.TopStart) {
                // Own bubbles are capped at 280dp wide, while other senders' bubbles are capped at
                // 260dp. tapModifier sits on the whole column, so the status lines above the
                // bubble also receive the tap, long press or selection toggle.
                Column(
                    modifier = Modifier
                        .widthIn(max = 280.dp)
                        .then(tapModifier),
                    horizontalAlignment = Alignment.End,
                ) {
                    // 状态：1 = 发送中，3 = 发送失败
                    if (item.status == 1) {
                        // Shown only for status 1, above the bubble.
                        Text(
                            "发送中",
                            color = ChatTheme.SentBubble.readStatusText,
                            fontSize = 10.sp,
                        )
                        // 2dp gap between the status label and the bubble.
                        Spacer(Modifier.height(2.dp))
                    }
                    // 单聊中已读/未读状态（按 showReadReceipt 开关）
                    if (!item.isGroup && showReadReceipt && item.status != 1 && item.status != 3) {
                        // This block runs only in one-to-one chats with receipts enabled and a
                        // status other than 1 or 3. Within it, isRead picks between the read label
                        // with a 12dp tick and the plain unread label. For example, a group
                        // message never shows either label, even when isRead is true.
                        if (item.isRead) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(
                                    "已读",
                                    color = ChatTheme.SentBubble.readStatusText,
                                    fontSize = 10.sp,
                                )
                                Spacer(Modifier.width(2.dp))
                                Icon(
                                    Iconsax.Outline.TickCircle,
                                    contentDescription = null,
                                    modifier = Modifier.size(12.dp),
                                    tint = ChatTheme.SentBubble.readStatusText,
                                )
                            }
                        } else {
                            // The unread label is plain text with no icon.
                            Text(
                                "未读",
                                color = ChatTheme.SentBubble.readStatusText,
                                fontSize = 10.sp,
                            )
                        }
                        // 2dp gap below whichever read label was drawn.
                        Spacer(Modifier.height(2.dp))
                    }
                    // 失败重发图标 + 气泡内容
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // 发送失败：显示重发图标
                        if (item.status == 3) {
                            // Shown only for status 3, to the left of the bubble. It is clipped to
                            // a circle before the clickable, so its touch area is round. onRetry
                            // receives no message, so it acts on whatever message the caller bound
                            // into it.
                            Icon(
                                Iconsax.Outline.Danger,
                                contentDescription = "重新发送",
                                modifier = Modifier
                                    .size(20.dp)
                                    .clip(CircleShape)
                                    .clickable { onRetry?.invoke() },
                                tint = ChatTheme.MessageError.retryIcon,
                            )
                            // 4dp gap between the retry icon and the bubble.
                            Spacer(Modifier.width(4.dp))
                        }
                        // 气泡内容
                        CompositionLocalProvider(LocalTextSelectionActions provides selectionActions) {
                            // The content is composed inside the provider, so anything it reads
                            // from LocalTextSelectionActions gets this message's selectionActions.
                            content()
                        }
                    }
                }

                // 长按菜单
                if (showMenu) {
                    // Passes isSelf = true. The menu closes either through onDismiss or through
                    // onMenuAction, and both set showMenu to false.
                    MessageMenuPopup(
                        items = menuItems,
                        isSelf = true,
                        hazeState = hazeState,
                        onDismiss = { showMenu = false },
                        onItemClick = onMenuAction,
                    )
                }
            }
            // 8dp gap between the bubble and the avatar.
            Spacer(Modifier.width(8.dp))
            // 右侧头像（自己）
            val avatarText = if (selfFaceUrl.isBlank()) item.senderFaceUrl else selfFaceUrl
            // A 36dp circle on the myGradient background. In multi-select mode a tap toggles
            // selection; otherwise the own avatar has no click handler.
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .clip(CircleShape)
                    .background(ChatTheme.Avatar.myGradient)
                    .then(
                        if (isMultiSelectMode) Modifier.clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                            onClick = { onToggleSelect?.invoke() },
                        ) else Modifier
                    ),
                contentAlignment = Alignment.Center,
            ) {
                // avatarText is selfFaceUrl, falling back to item.senderFaceUrl when selfFaceUrl
                // is blank. When both are blank, the text "我" is drawn instead of an image.
                if (avatarText.isNotBlank()) {
                    // Crop scaling fills the 36dp circle, cutting off whatever overflows.
                    AsyncImage(
                        model = avatarText,
                        contentDescription = "我的头像",
                        modifier = Modifier.size(36.dp).clip(CircleShape),
                        contentScale = ContentScale.Crop,
                    )
                } else {
                    // Fallback used when no avatar URL is available.
                    Text("我", color = ChatTheme.Avatar.textColor, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    } else {
        // 对方消息：靠左排列，左侧显示头像
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = if (isMultiSelectMode) Alignment.CenterVertically else Alignment.Top,
        ) {
            // 多选模式：左侧显示勾选框
            if (isMultiSelectMode) {
                // On this side the checkbox has no click handler of its own. Its 10dp gap follows.
                SelectCheckbox(isSelected = isSelected)
                // 10dp gap between the checkbox and the avatar.
                Spacer(Modifier.width(10.dp))
            }
            // 头像 URL：单聊时为空则回退到 peerFaceUrl
            val senderFaceUrl = if (item.isGroup) item.senderFaceUrl else item.senderFaceUrl.ifBlank { peerFaceUrl }
            // 群主标识：群聊且当前发送者为群主 → 头像金色描边 + 右下角"群主"角标
            val isOwner = item.isGroup && groupOwnerID.isNotBlank() && item.senderUserID == groupOwnerID
            // The pointerInput below is keyed only on senderUserID, so its gesture block keeps
            // whatever it captured when it started. Reading through these updated states makes
            // taps use the current item and callbacks instead of stale ones.
            val latestItem by rememberUpdatedState(item)
            // Same pattern for the avatar tap callback.
            val latestOnAvatarClick by rememberUpdatedState(onAvatarClick)
            // Same pattern for the @ callback, which also gates the long press.
            val latestOnAtMention by rememberUpdatedState(onAtMention)
            // Same pattern for the transfer callback, which also gates the long press.
            val latestOnTransferTo by rememberUpdatedState(onTransferTo)
            // The outer Box stacks the avatar, the owner badge and the avatar menu popup in one
            // place.
            Box(contentAlignment = Alignment.TopStart) {
                // A 36dp avatar on the otherBg background. When the sender is the group owner it
                // also gets a 2dp gold ring. isOwner requires a group chat, a non-blank
                // groupOwnerID and an exact match with senderUserID.
                Box(
                    modifier = Modifier
                        .size(36.dp)
                        .then(if (isOwner) Modifier.border(2.dp, GroupOwnerGold, CircleShape) else Modifier)
                        .clip(CircleShape)
                        .background(ChatTheme.Avatar.otherBg)
                        // 多选模式：整个头像可点击用于选中/取消
                        // 否则：点击头像 / 长按打开 @提醒、转账菜单
                        .then(
                            if (isMultiSelectMode) Modifier.clickable(
                                interactionSource = remember { MutableInteractionSource() },
                                indication = null,
                                onClick = { onToggleSelect?.invoke() },
                            )
                            else if (!item.isSelf) Modifier.pointerInput(item.senderUserID) {
                                // A tap reports the sender's uid, nickname and item.senderFaceUrl.
                                // It does not pass the peerFaceUrl fallback used for display. A
                                // long press opens the menu only when at least one of the @ or
                                // transfer callbacks is set, so with both null it does nothing.
                                detectTapGestures(
                                    onTap = {
                                        latestOnAvatarClick?.invoke(latestItem.senderUserID, latestItem.senderNickname, latestItem.senderFaceUrl)
                                    },
                                    onLongPress = {
                                        if (latestOnAtMention != null || latestOnTransferTo != null) {
                                            // Haptic feedback fires before the menu flag is set.
                                            haptic()
                                            // Setting this flag makes the avatar long-press menu
                                            // appear.
                                            showAvatarMenu = true
                                        }
                                    },
                                )
                            } else Modifier
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    // senderFaceUrl uses only the item's URL in group chats. In one-to-one chats a
                    // blank item URL falls back to peerFaceUrl. For example, a blank senderFaceUrl
                    // with a set peerFaceUrl shows the peer's image in a one-to-one chat but the
                    // initial in a group.
                    if (senderFaceUrl.isNotBlank()) {
                        AsyncImage(
                            model = senderFaceUrl,
                            contentDescription = item.senderNickname.ifBlank { "对方头像" },
                            modifier = Modifier.size(36.dp).clip(CircleShape),
                            contentScale = ContentScale.Crop,
                        )
                    } else {
                        // Shows the nickname's first character, or "?" when the nickname is empty.
                        // For example, "Alice" shows "A".
                        Text(
                            item.senderNickname.firstOrNull()?.toString() ?: "?",
                            color = ChatTheme.Avatar.textColor,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
                // 群主角标：右下角"群主"金色小徽章（与头像金色描边联动）
                if (isOwner) {
                    // The badge is aligned to the avatar's bottom-right corner and nudged 1dp
                    // outward. The white border is applied before the gold fill, so both share the
                    // 3dp corner shape.
                    Box(
                        modifier = Modifier
                            .align(Alignment.BottomEnd)
                            .offset(x = 1.dp, y = 1.dp)
                            .border(1.dp, Color.White, RoundedCornerShape(3.dp))
                            .background(GroupOwnerGold, RoundedCornerShape(3.dp))
                            .padding(horizontal = 3.dp, vertical = 0.5.dp),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // lineHeight 10sp keeps the 8sp label tight inside the small badge.
                        Text(
                            "群主",
                            color = Color.White,
                            fontSize = 8.sp,
                            fontWeight = FontWeight.Bold,
                            lineHeight = 10.sp,
                        )
                    }
                }
                // 头像长按菜单（@提醒 / 转账）
                if (showAvatarMenu) {
                    // The entry flags come from callback nullability, matching the long-press
                    // condition above. Each entry clears showAvatarMenu and then passes the
                    // current item's sender uid, nickname and face URL.
                    AvatarLongPressMenu(
                        senderNickname = item.senderNickname,
                        showAtMention = onAtMention != null,
                        showTransferTo = onTransferTo != null,
                        hazeState = hazeState,
                        onDismiss = { showAvatarMenu = false },
                        onAtMention = {
                            showAvatarMenu = false
                            onAtMention?.invoke(item.senderUserID, item.senderNickname, item.senderFaceUrl)
                        },
                        onTransferTo = {
                            showAvatarMenu = false
                            onTransferTo?.invoke(item.senderUserID, item.senderNickname, item.senderFaceUrl)
                        },
                    )
                }
            } // Box (avatar + badge)
            // 8dp gap between the avatar and the bubble.
            Spacer(Modifier.width(8.dp))
            // Hosts the bubble column and, while showMenu is true, the menu popup for this side.
            Box(contentAlignment = Alignment.TopStart) {
                // 气泡内容列（群聊时上方显示发送者昵称；@自己的消息加浅色底）
                Column(
                    modifier = Modifier
                        .widthIn(max = 260.dp)
                        .then(
                            if (item.isAtSelf && !item.isSelf) {
                                // Only messages that @-mention the current user get the tint.
                                // drawBehind comes before padding, so the tinted rectangle spans
                                // the whole column including the 6dp and 4dp padding. CornerRadius
                                // takes pixels, so the 4f corners look smaller on denser screens.
                                Modifier
                                    .drawBehind {
                                        drawRoundRect(
                                            color = Color(0xFF576B95).copy(alpha = 0.08f),
                                            cornerRadius = CornerRadius(4f, 4f),
                                        )
                                    }
                                    .padding(horizontal = 6.dp, vertical = 4.dp)
                            } else Modifier
                        )
                        .then(tapModifier),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // The sender's nickname appears above the bubble only in group chats. It falls
                    // back to "群成员" when blank and is cut to one ellipsized line.
                    if (item.isGroup) {
                        VipNicknameText(
                            text = item.senderNickname.ifBlank { "群成员" },
                            isVip = item.senderIsVip,
                            vipLevel = item.senderVipLevel,
                            isPrettyNumber = item.senderIsPrettyNumber,
                            fontSize = 12.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // 2dp gap between the nickname and the bubble.
                        Spacer(Modifier.height(2.dp))
                    }
                    // Same provider as the own-message branch, so the content gets this message's
                    // selectionActions.
                    CompositionLocalProvider(LocalTextSelectionActions provides selectionActions) {
                        // Composed inside the provider so it can read LocalTextSelectionActions.
                        content()
                    }
                }
                // 毛玻璃菜单 Popup（对方消息）
                if (showMenu) {
                    // Passes isSelf = false and uses the same dispatcher and dismiss handling as
                    // the own-message popup.
                    MessageMenuPopup(
                        items = menuItems,
                        isSelf = false,
                        hazeState = hazeState,
                        onDismiss = { showMenu = false },
                        onItemClick = onMenuAction,
                    )
                }
            }
        }
    }
}

/** 群主金标色（与"群主"标签背景一致） */
private val GroupOwnerGold = Color(0xFFF59E0B)

/**
 * 头像长按菜单（@提醒 / 转账），以 Popup 形式显示在头像附近。
 */
@Composable
private fun AvatarLongPressMenu(
    senderNickname: String,
    /** 是否显示 @提醒入口（false = 不渲染）。 */
    showAtMention: Boolean,
    /** 是否显示转账入口（false = 不渲染）。 */
    showTransferTo: Boolean,
    hazeState: HazeState? = null,
    onDismiss: () -> Unit,
    onAtMention: () -> Unit,
    onTransferTo: () -> Unit,
) {
    // Density converts the two dp offsets into whole pixels for the position provider. For
    // example, at density 3.0 they become 18 and 24. The provider is rebuilt only when density
    // changes.
    val density = LocalDensity.current
    val positionProvider = remember(density) {
        AvatarMenuPositionProvider(
            with(density) { 6.dp.toPx().toInt() },
            with(density) { 8.dp.toPx().toInt() },
        )
    }
    // 昵称超过 8 个字符时截断
    val menuName = senderNickname.ifBlank { "对方" }.let { if (it.length > 8) it.take(8) + "..." else it }

    // 菜单项列表（按需过滤）
    val menuItems = buildList {
        // The label uses menuName, which becomes "对方" when the nickname is blank. Names longer
        // than 8 characters keep their first 8 plus "...", so "abcdefghij" becomes "@abcdefgh...".
        // Each entry's click calls onDismiss before its own action.
        if (showAtMention) add(
            AvatarMenuAction(
                id = "at",
                label = "@$menuName",
                icon = Iconsax.Outline.UserTag,
                color = Color(0xFF6366F1),
            ) { onDismiss(); onAtMention() }
        )
        // Present only when showTransferTo is true. Its click also dismisses first.
        if (showTransferTo) add(
            AvatarMenuAction(
                id = "transfer",
                label = "转账",
                icon = Iconsax.Outline.CardSend,
                color = Color(0xFFFFB84D),
            ) { onDismiss(); onTransferTo() }
        )
    }
    // With neither entry, the function returns before composing any Popup.
    if (menuItems.isEmpty()) return

    // The popup is focusable, so the back button or a tap outside calls onDismiss.
    Popup(
        popupPositionProvider = positionProvider,
        onDismissRequest = onDismiss,
        properties = PopupProperties(focusable = true, dismissOnBackPress = true, dismissOnClickOutside = true),
    ) {
        // One shape shared by the shadow, clip and border so their outlines match.
        val menuShape = RoundedCornerShape(10.dp)
        // 每行最多 4 项，超出换行
        val chunks = menuItems.chunked(4)
        // The shadow comes before clip, so the shadow is drawn outside the clipped area. The
        // background is solid black with a 0.5dp translucent white outline.
        Box(
            modifier = Modifier
                .shadow(
                    elevation = 28.dp,
                    shape = menuShape,
                    ambientColor = Color.Black.copy(alpha = 0.24f),
                    spotColor = Color.Black.copy(alpha = 0.36f),
                )
                .clip(menuShape)
                .background(Color.Black)
                .border(0.5.dp, Color.White.copy(alpha = 0.12f), menuShape),
        ) {
            // Rows come from chunked(4). For example, 5 entries would give a row of 4 and a row of
            // 1.
            Column {
                // rowIndex is compared with chunks.lastIndex below to decide whether to draw a row
                // divider.
                chunks.forEachIndexed { rowIndex, rowItems ->
                    Row(
                        modifier = Modifier.padding(4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // A 0.5dp by 44dp vertical divider follows every item except the last in
                        // its row. For example, two items produce one divider.
                        rowItems.forEachIndexed { i, item ->
                            MessageMenuActionItem(
                                item.icon,
                                item.label,
                                item.color,
                                item.onClick,
                            )
                            // Skipping the divider after the last item keeps the row's right edge
                            // clean.
                            if (i < rowItems.lastIndex) {
                                // The divider is the same translucent white as the popup's
                                // outline.
                                Box(
                                    Modifier
                                        .width(0.5.dp)
                                        .height(44.dp)
                                        .background(Color.White.copy(alpha = 0.12f))
                                )
                            }
                        }
                    }
                    // A horizontal hairline is drawn between rows but never after the final row.
                    if (rowIndex < chunks.lastIndex) {
                        // The horizontal divider is a 0.5dp translucent line inset 4dp on each
                        // side.
                        Box(
                            Modifier
                                .padding(horizontal = 4.dp)
                                .height(0.5.dp)
                                .background(Color.White.copy(alpha = 0.12f))
                        )
                    }
                }
            }
        }
    }
}

/** 头像菜单项数据结构 */
private data class AvatarMenuAction(
    val id: String,
    val label: String,
    val icon: ImageVector,
    val color: Color,
    val onClick: () -> Unit,
)

/** 多选模式圆形勾选框（选中 → 灰蓝填充 + 白勾；未选 → 白底灰描边） */
@Composable
private fun SelectCheckbox(isSelected: Boolean) {
    /**
     * A 22dp circle. It is clipped before the background so the fill stays round. When selected it
     * is filled grey-blue; otherwise it is white with a light grey 1.5dp ring.
     */
    Box(
        modifier = Modifier
            .size(22.dp)
            .clip(CircleShape)
            .then(
                if (isSelected) Modifier.background(Color(0xFF576B95))
                else Modifier
                    .background(Color.White)
                    .border(1.5.dp, Color(0xFFD1D5DB), CircleShape)
            ),
        contentAlignment = Alignment.Center,
    ) {
        // The white tick is drawn only when selected. The unselected state is just the ring.
        if (isSelected) {
            // A 14dp icon inside the 22dp circle leaves a margin around the tick.
            Icon(
                Iconsax.Outline.TickCircle,
                contentDescription = "已选择",
                modifier = Modifier.size(14.dp),
                tint = Color.White,
            )
        }
    }
}
