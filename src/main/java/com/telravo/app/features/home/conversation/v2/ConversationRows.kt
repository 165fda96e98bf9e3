/*
 * Builds the rows of the message list. Every swipeable row kind turns its callbacks into a list of
 * MenuAction buttons and hands them to SwipeRow, which lays the buttons under a white content
 * layer and slides that layer left to reveal them. RowBody draws the avatar, name, subtitle, time
 * and unread badge inside that layer. The rows never track which menu is open: each receives
 * menuOpen plus toggle and dismiss callbacks, and ConversationEntryItem turns the parent's
 * revealed key into a MutableState for the item content.
 */
package com.telravo.app.features.home.conversation.v2

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cafe.adriel.voyager.navigator.Navigator
import coil3.compose.AsyncImage
import com.telravo.app.api.model.AiRoleConversation
import com.telravo.app.core.config.AppConfig
import com.telravo.app.features.home.conversation.ConversationItemUI
import com.telravo.app.features.home.conversation.ConversationListScreenModel
import com.telravo.app.features.home.conversation.OnlineStatus
import com.telravo.app.features.home.conversation.widgets.ConversationAvatar
import com.telravo.app.features.home.conversation.widgets.ConversationHeader
import com.telravo.app.features.notification.formatRelativeTime
import kotlin.math.roundToInt

private val RowTitle = Color(0xFF1A1A1A)
private val RowSub = Color(0xFF999999)
private val BadgeRed = Color(0xFFFF3B30)
private val MenuGray = Color(0xFFC7C7CC)
private val MenuOrange = Color(0xFFFF9500)
private val MenuBlue = Color(0xFF3B82F6)
private val MenuRed = Color(0xFFFF3B30)
/**
 * Width of one swipe button; SwipeRow multiplies it by the button count to get how far the row
 * slides, e.g. three buttons give 216dp.
 */
private val MenuItemWidth = 72.dp

/** 侧滑菜单按钮 */
private class MenuAction(val label: String, val color: Color, val onClick: () -> Unit)

/** 消息页顶栏：头像、昵称、在线状态、搜索与添加 */
@Composable
internal fun ConversationHeaderV2(
    selfFaceUrl: String,
    selfUserName: String,
    onlineStatus: OnlineStatus,
    isSyncing: Boolean,
    selfIsVip: Boolean,
    selfVipLevel: Long,
    selfPrettyNumber: Boolean,
    onAvatarClick: () -> Unit,
    onSearchClick: () -> Unit,
    onAddClick: () -> Unit,
    searchIconUrl: String?,
    addIconUrl: String?,
) {
    /**
     * Only the avatar, name, online status, sync flag and the three click callbacks are passed on
     * to ConversationHeader.
     */
    ConversationHeader(
        onSearchClick = onSearchClick,
        onAvatarClick = onAvatarClick,
        onAddClick = onAddClick,
        avatarUrl = selfFaceUrl,
        userName = selfUserName,
        onlineStatus = onlineStatus,
        isSyncing = isSyncing,
    )
}

/** 后台配置的消息页图标：相对路径补全为完整地址，未配置为 null */
internal fun messageIconUrl(raw: String): String? = when {
    // Empty or whitespace-only input means no icon is configured.
    raw.isBlank() -> null
    // Absolute http or https addresses are kept as they are; anything else is appended directly to
    // AppConfig.Api.baseUrl with no separator added, so a value like "/icons/add.png" depends on
    // its own leading slash.
    raw.startsWith("http://") || raw.startsWith("https://") -> raw
    else -> "${AppConfig.Api.baseUrl}$raw"
}

/** 是否有未读（双击消息 Tab 时定位用） */
internal fun hasUnread(entry: ListEntry): Boolean = when (entry) {
    is ListEntry.Fixed -> entry.unreadCount > 0
    is ListEntry.Real -> entry.conv.unreadCount > 0 && entry.conv.recvMsgOpt == 0
    is ListEntry.AiRole -> entry.conv.unread > 0
}

/** 列表中的一项：把展开的侧滑行 key 与草稿交给 [ConversationListItemContent] */
@Composable
internal fun ConversationEntryItem(
    entry: ListEntry,
    drafts: Map<String, String>,
    revealedKey: String?,
    onRevealedKeyChange: (String?) -> Unit,
    screenModel: ConversationListScreenModel,
    navigator: Navigator,
    onOpenOfficialService: (ListEntry.Fixed) -> Unit,
) {
    // rememberUpdatedState keeps one State object whose value is replaced by the newest drafts map
    // on each recomposition, so later reads of draftMap.value see current drafts.
    val draftMap = rememberUpdatedState(drafts)
    // Adapter that presents the parent's revealed row key as MutableState: reading value returns
    // the revealedKey of this composition, and assigning it calls onRevealedKeyChange instead of
    // storing anything, so the parent owns the key and only one row key can be revealed at a time.
    val openRowKey = object : MutableState<String?> {
        override var value: String?
            get() = revealedKey
            set(v) = onRevealedKeyChange(v)
        override fun component1(): String? = value
        override fun component2(): (String?) -> Unit = onRevealedKeyChange
    }
    ConversationListItemContent(entry, screenModel, navigator, openRowKey, draftMap, onOpenOfficialService)
}

/**
 * 可侧滑的行：左滑超过菜单一半宽度展开操作按钮，点按行在菜单展开时先收起。
 */
@Composable
private fun SwipeRow(
    menuOpen: Boolean,
    onToggleMenu: () -> Unit,
    onDismissMenu: () -> Unit,
    onClick: () -> Unit,
    actions: List<MenuAction>,
    content: @Composable () -> Unit,
) {
    // Slide distance in pixels is the button count times 72dp; e.g. two buttons at density 3 give
    // 144dp × 3 = 432px.
    val menuWidthPx = with(LocalDensity.current) { (MenuItemWidth * actions.size).toPx() }
    // Content-layer offset in pixels: 0 when closed, negative when open; remembered so drags and
    // animations carry across recompositions.
    val offsetX = remember { Animatable(0f) }
    val scope = rememberCoroutineScope()
    // A change of menuOpen restarts this effect, cancelling any running animation and settling the
    // layer fully open at -menuWidthPx or back at 0.
    LaunchedEffect(menuOpen) { offsetX.animateTo(if (menuOpen) -menuWidthPx else 0f) }
    // IntrinsicSize.Min sizes the box to its content's height, so the buttons' fillMaxHeight
    // matches the row.
    Box(Modifier.fillMaxWidth().height(IntrinsicSize.Min)) {
        // The buttons are drawn first, pinned to the right edge under the content layer, and show
        // only where that layer has slid away; each button collapses the menu before running its
        // action.
        Row(Modifier.align(Alignment.CenterEnd).fillMaxHeight()) {
            actions.forEach { action ->
                Box(
                    Modifier.width(MenuItemWidth).fillMaxHeight().background(action.color)
                        .clickable { onDismissMenu(); action.onClick() },
                    contentAlignment = Alignment.Center,
                ) {
                    Text(action.label, color = Color.White, fontSize = 14.sp)
                }
            }
        }
        // The offset comes before the white background, so the background moves with the content
        // and keeps covering the buttons it has not uncovered. The drag handler is rebuilt when
        // menuOpen changes and may call onToggleMenu only while the menu is closed; a tap on an
        // open row only dismisses the menu.
        Box(
            Modifier
                .offset { IntOffset(offsetX.value.roundToInt(), 0) }
                .fillMaxWidth()
                .background(Color.White)
                .pointerInput(menuOpen, ConversationRowDragHandler(menuOpen, onDismissMenu, scope, offsetX, menuWidthPx) { if (!menuOpen) onToggleMenu() })
                .clickable { if (menuOpen) onDismissMenu() else onClick() },
        ) {
            content()
        }
    }
}

/** 行内容：头像 + 名称 / 副标题 + 时间 / 未读 */
@Composable
private fun RowBody(
    avatar: @Composable () -> Unit,
    name: String,
    subtitle: String,
    time: String,
    unreadCount: Int,
    muted: Boolean = false,
    pinned: Boolean = false,
) {
    // Pinned rows get a light gray fill instead of white.
    Row(
        Modifier.fillMaxWidth().background(if (pinned) Color(0xFFF7F8FA) else Color.White).padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        avatar()
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The name takes the width left after the time is measured and ellipsizes, so the
                // time keeps its full width.
                Text(name, modifier = Modifier.weight(1f), color = RowTitle, fontSize = 16.sp, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(time, color = RowSub, fontSize = 12.sp)
            }
            Spacer(Modifier.height(4.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(subtitle, modifier = Modifier.weight(1f), color = RowSub, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                if (unreadCount > 0) {
                    // widthIn(min = 18dp) with 5dp side padding gives a circle for one digit and a
                    // wider pill for longer text; muted rows get a gray badge instead of red.
                    Box(
                        Modifier.widthIn(min = 18.dp).height(18.dp).clip(CircleShape).background(if (muted) MenuGray else BadgeRed).padding(horizontal = 5.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Counts above 99 are capped in the text, so 100 and 1500 both read "99+".
                        Text(if (unreadCount > 99) "99+" else "$unreadCount", color = Color.White, fontSize = 11.sp)
                    }
                }
            }
        }
    }
}

/**
 * 48dp rounded-square avatar with a 26dp tinted icon for fixed and official entries; the icon has
 * no content description.
 */
@Composable
private fun IconAvatar(icon: ImageVector, iconColor: Color, bgColor: Color) {
    Box(Modifier.size(48.dp).clip(RoundedCornerShape(12.dp)).background(bgColor), contentAlignment = Alignment.Center) {
        Icon(icon, contentDescription = null, tint = iconColor, modifier = Modifier.size(26.dp))
    }
}

/** 真实会话行 */
@Composable
internal fun ConversationRowV2(
    conv: ConversationItemUI,
    menuDraft: String,
    menuOpen: Boolean,
    onToggleMenu: () -> Unit,
    onDismissMenu: () -> Unit,
    onClick: () -> Unit,
    onPinToggle: () -> Unit,
    onDeleteChat: () -> Unit,
    onMarkRead: () -> Unit,
    isCustomerService: Boolean,
) {
    // Buttons left to right: mark read only when there is unread, then pin or unpin by current
    // state, then delete unless this is the customer-service conversation, so the menu holds one
    // to three buttons.
    val actions = buildList {
        if (conv.unreadCount > 0) add(MenuAction("标为已读", MenuBlue, onMarkRead))
        add(MenuAction(if (conv.isPinned) "取消置顶" else "置顶", MenuOrange, onPinToggle))
        if (!isCustomerService) add(MenuAction("删除", MenuRed, onDeleteChat))
    }
    // Conversation types 2 and 3 both use the group avatar style.
    val isGroup = conv.conversationType == 2 || conv.conversationType == 3
    SwipeRow(menuOpen, onToggleMenu, onDismissMenu, onClick, actions) {
        // A non-blank draft replaces the preview, e.g. draft "see you" shows "[草稿] see you"; any
        // recvMsgOpt other than 0 counts as muted.
        RowBody(
            avatar = { ConversationAvatar(conv.faceURL, conv.showName, isGroup, conv.ownerIsVip) },
            name = conv.showName,
            subtitle = if (menuDraft.isNotBlank()) "[草稿] $menuDraft" else conv.lastMessage,
            time = conv.formattedTime,
            unreadCount = conv.unreadCount,
            muted = conv.recvMsgOpt != 0,
            pinned = conv.isPinned,
        )
    }
}

/** 可置顶的固定入口（互动、粉丝、商家 / 商城通知） */
@Composable
internal fun FixedPinRow(
    icon: ImageVector,
    iconColor: Color,
    bgColor: Color,
    name: String,
    subtitle: String,
    unreadCount: Int,
    pinned: Boolean,
    menuOpen: Boolean,
    onToggleMenu: () -> Unit,
    onDismissMenu: () -> Unit,
    onMarkRead: () -> Unit,
    onPinToggle: () -> Unit,
    onClick: () -> Unit = {},
) {
    // These rows offer mark read only above 0 unread, then pin or unpin, so they have one or two
    // buttons and no delete.
    val actions = buildList {
        if (unreadCount > 0) add(MenuAction("标为已读", MenuBlue, onMarkRead))
        add(MenuAction(if (pinned) "取消置顶" else "置顶", MenuOrange, onPinToggle))
    }
    SwipeRow(menuOpen, onToggleMenu, onDismissMenu, onClick, actions) {
        RowBody({ IconAvatar(icon, iconColor, bgColor) }, name, subtitle, "", unreadCount, pinned = pinned)
    }
}

/** 官方服务号行（公告、举报团队、支付） */
@Composable
internal fun OfficialServiceRow(
    item: ListEntry.Fixed,
    pinned: Boolean,
    menuOpen: Boolean,
    onToggleMenu: () -> Unit,
    onDismissMenu: () -> Unit,
    onMarkUnread: () -> Unit,
    onDeleteChat: () -> Unit,
    onPinToggle: () -> Unit,
    onMarkRead: () -> Unit,
    onClick: () -> Unit = {},
) {
    // Delete is always offered here, giving two or three buttons.
    val actions = buildList {
        if (item.unreadCount > 0) add(MenuAction("标为已读", MenuBlue, onMarkRead))
        add(MenuAction(if (pinned) "取消置顶" else "置顶", MenuOrange, onPinToggle))
        add(MenuAction("删除", MenuRed, onDeleteChat))
    }
    SwipeRow(menuOpen, onToggleMenu, onDismissMenu, onClick, actions) {
        // The time comes from item.latestTime passed to formatRelativeTime unscaled.
        RowBody(
            { IconAvatar(item.icon, item.iconColor, item.bgColor) },
            item.name, item.subtitle, formatRelativeTime(item.latestTime), item.unreadCount, pinned = pinned,
        )
    }
}

/** 不可侧滑的固定入口（礼物） */
@Composable
internal fun FixedConversationRow(
    icon: ImageVector,
    iconColor: Color,
    bgColor: Color,
    name: String,
    subtitle: String,
    unreadCount: Int,
    onTap: () -> Unit,
) {
    // No SwipeRow: this row has no menu and no pinned shading, only a tap.
    Box(Modifier.fillMaxWidth().clickable(onClick = onTap)) {
        RowBody({ IconAvatar(icon, iconColor, bgColor) }, name, subtitle, "", unreadCount)
    }
}

/** AI 角色会话行 */
@Composable
internal fun AiRoleConversationRow(
    conv: AiRoleConversation,
    menuOpen: Boolean,
    onToggleMenu: () -> Unit,
    onDismissMenu: () -> Unit,
    onPinToggle: () -> Unit,
    onMarkRead: () -> Unit,
    onDeleteChat: () -> Unit,
    onMarkUnread: () -> Unit,
    onClick: () -> Unit = {},
) {
    // The first button always exists and flips between mark read and mark unread by the unread
    // count, so this menu always has three buttons, 216dp wide.
    val actions = buildList {
        add(if (conv.unread > 0) MenuAction("标为已读", MenuBlue, onMarkRead) else MenuAction("标为未读", MenuBlue, onMarkUnread))
        add(MenuAction(if (conv.pinned) "取消置顶" else "置顶", MenuOrange, onPinToggle))
        add(MenuAction("删除", MenuRed, onDeleteChat))
    }
    SwipeRow(menuOpen, onToggleMenu, onDismissMenu, onClick, actions) {
        // The subtitle falls back to the card's tagline when lastText is blank; the time is shown
        // only when hasChat is true, after lastTimeUnix is multiplied by 1000 to turn seconds into
        // milliseconds.
        RowBody(
            avatar = {
                AsyncImage(
                    model = conv.card.avatarUrl,
                    contentDescription = conv.card.name,
                    modifier = Modifier.size(48.dp).clip(CircleShape).background(Color(0xFFEDE9FE)),
                )
            },
            name = conv.card.name,
            subtitle = conv.lastText.ifBlank { conv.card.tagline },
            time = if (conv.hasChat) formatRelativeTime(conv.lastTimeUnix * 1000) else "",
            unreadCount = conv.unread,
            pinned = conv.pinned,
        )
    }
}
