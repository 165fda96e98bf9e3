/*
 * Opens a group chat from the group list. GroupChatScreen turns the group ID into a conversation
 * ID and session type. It then builds a ChatScreen for that conversation and draws its content
 * inline. The other two composables are fixed top and bottom spacers for the group list.
 */
package com.telravo.app.features.contacts.group

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.screen.Screen
import com.telravo.app.features.chat.ChatScreen
import com.telravo.app.features.home.BOTTOM_BAR_CONTENT_INSET
import com.telravo.app.openim.OpenIMConversationManager

/**
 * 群列表点击进入的群聊：按群号查出会话 ID（先按会话类型 3，再按 2），再显示聊天页。
 */
class GroupChatScreen(private val groupID: String) : Screen {
    @Composable
    override fun Content() {
        val (conversationId, type) = remember(groupID) {
            // An exception or an empty result counts as not found. If both lookups miss, it builds
            // "sg_" plus the group ID with type 3, so "g1" becomes ("sg_g1", 3).
            val bySG = runCatching { OpenIMConversationManager.getConversationIDBySessionType(groupID, 3) }.getOrNull().orEmpty()
            if (bySG.isNotEmpty()) bySG to 3
            else runCatching { OpenIMConversationManager.getConversationIDBySessionType(groupID, 2) }.getOrNull().orEmpty()
                .let { if (it.isNotEmpty()) it to 2 else "sg_$groupID" to 3 }
        }
        // The ChatScreen is remembered per conversationId, so recomposition reuses one instance.
        // Name, face URL and member count are passed as empty or zero.
        remember(conversationId) {
            ChatScreen(
                conversationID = conversationId,
                userID = null,
                groupID = groupID,
                showName = "",
                faceURL = "",
                conversationType = type,
                memberCount = 0,
            )
        }.Content()
    }
}

/** 群列表顶部留白 */
@Composable
internal fun GroupListTop() {
    Spacer(Modifier.height(8.dp))
}

/** 群列表底部留白，避开首页底栏 */
@Composable
internal fun GroupListPad() {
    Spacer(Modifier.height(BOTTOM_BAR_CONTENT_INSET))
}
