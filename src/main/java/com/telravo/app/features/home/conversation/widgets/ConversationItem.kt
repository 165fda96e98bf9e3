/*
 * Draws conversation-list widgets. ConversationItem lays out one ConversationItemUI as avatar,
 * name, preview, time and unread badge in a single clickable row. ActionButtonsRow places two
 * equal-width QuickAction tiles that push ContactsScreen or CreateGroupScreen through
 * AppNavigator. AddMenuPopup shows a dropdown whose items close it before calling their callback.
 * No state is held here; whether the popup is expanded is up to the caller.
 */
package com.telravo.app.features.home.conversation.widgets

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.features.contacts.ContactsScreen
import com.telravo.app.features.group.CreateGroupScreen
import com.telravo.app.features.home.conversation.ConversationItemUI
import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.People
import io.github.rabehx.iconsax.outline.Profile2User

/** 会话列表行（旧版列表）：头像、名称、预览、时间与未读 */
@Composable
fun ConversationItem(conversation: ConversationItemUI, onClick: () -> Unit) {
    // Types 2 and 3 both get the group avatar.
    val isGroup = conversation.conversationType == 2 || conversation.conversationType == 3
    // clickable comes before padding, so the whole row including its padding takes taps; pinned
    // rows get a light gray fill.
    Row(
        Modifier.fillMaxWidth()
            .background(if (conversation.isPinned) Color(0xFFF7F8FA) else Color.White)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ConversationAvatar(conversation.faceURL, conversation.showName, isGroup, conversation.ownerIsVip)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(conversation.showName, Modifier.weight(1f), color = Color(0xFF1A1A1A), fontSize = 16.sp, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(conversation.formattedTime, color = Color(0xFF999999), fontSize = 12.sp)
            }
            Spacer(Modifier.height(4.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(conversation.lastMessage, Modifier.weight(1f), color = Color(0xFF999999), fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // The badge appears only for counts above 0, turns gray when recvMsgOpt is not 0,
                // and reads "99+" above 99, e.g. 120 shows 99+.
                if (conversation.unreadCount > 0) {
                    Box(
                        Modifier.widthIn(min = 18.dp).height(18.dp).clip(CircleShape)
                            .background(if (conversation.recvMsgOpt != 0) Color(0xFFC7C7CC) else Color(0xFFFF3B30))
                            .padding(horizontal = 5.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(if (conversation.unreadCount > 99) "99+" else "${conversation.unreadCount}", color = Color.White, fontSize = 11.sp)
                    }
                }
            }
        }
    }
}

/** 列表顶部快捷入口：通讯录、发起群聊 */
@Composable
fun ActionButtonsRow() {
    // Both tiles take weight 1f around a 12dp spacer, so they split the width evenly.
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
        QuickAction("通讯录", Modifier.weight(1f)) { AppNavigator.push(ContactsScreen()) }
        Spacer(Modifier.width(12.dp))
        QuickAction("发起群聊", Modifier.weight(1f)) { AppNavigator.push(CreateGroupScreen()) }
    }
}

@Composable
private fun QuickAction(label: String, modifier: Modifier, onClick: () -> Unit) {
    Row(
        modifier.clip(RoundedCornerShape(12.dp)).background(Color.White).clickable(onClick = onClick).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is chosen by comparing the label text: "通讯录" gets Profile2User and any other
        // label gets People, so renaming a label changes its icon.
        Icon(if (label == "通讯录") Iconsax.Outline.Profile2User else Iconsax.Outline.People, contentDescription = null, tint = Color(0xFF3B82F6), modifier = Modifier.size(20.dp))
        Spacer(Modifier.width(8.dp))
        Text(label, color = Color(0xFF1A1A1A), fontSize = 14.sp)
    }
}

/** 右上角「+」菜单：发起群聊、添加好友、扫一扫 */
@Composable
fun AddMenuPopup(
    expanded: Boolean,
    onDismiss: () -> Unit,
    onCreateGroup: () -> Unit,
    onAddFriend: () -> Unit = {},
    onScanQr: () -> Unit,
    onShowRNNotification: () -> Unit = {},
) {
    // The full-width box with TopEnd alignment anchors the dropdown to the right edge; the offset
    // then moves it 12dp left and 56dp down.
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopEnd) {
        DropdownMenu(expanded = expanded, onDismissRequest = onDismiss, offset = DpOffset((-12).dp, 56.dp)) {
            // Each item calls onDismiss first, so the menu closes before the chosen action runs.
            DropdownMenuItem(text = { Text("发起群聊") }, onClick = { onDismiss(); onCreateGroup() })
            DropdownMenuItem(text = { Text("添加好友") }, onClick = { onDismiss(); onAddFriend() })
            DropdownMenuItem(text = { Text("扫一扫") }, onClick = { onDismiss(); onScanQr() })
        }
    }
}
