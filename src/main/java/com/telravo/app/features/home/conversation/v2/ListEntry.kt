/*
 * Puts fixed entries, real conversations and AI role conversations behind one sealed type so a
 * list can key, pin and sort them the same way. Each subclass maps its own fields onto stableKey,
 * isPinned and latestTime, and sortTime turns AI role seconds into milliseconds so every row
 * compares on one time scale.
 */
package com.telravo.app.features.home.conversation.v2

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import com.telravo.app.api.model.AiRoleConversation
import com.telravo.app.features.home.conversation.ConversationItemUI

/** UI 层"会话项"统一抽象：固定项 + 真实会话 + AI 角色会话 */
sealed class ListEntry {
    /**
     * Each subclass builds this from a different source: Fixed returns its key as given, Real
     * returns the conversation ID and AiRole puts "airole_" before the role ID.
     */
    abstract val stableKey: String
    abstract val isPinned: Boolean
    abstract val latestTime: Long

    /** 排序用时间（毫秒）；AI 角色的 latestTime 为秒 */
    val sortTime: Long get() = if (this is AiRole) latestTime * 1000 else latestTime

    data class Fixed(
        val key: String,
        val icon: ImageVector,
        val iconColor: Color,
        val bgColor: Color,
        val name: String,
        val subtitle: String,
        val unreadCount: Int,
        override val latestTime: Long,
        val kind: FixedKind,
        val pinned: Boolean = false,   // 默认不置顶
        /** 服务端消息类型（按类型清未读 / 置顶）；本地入口为 null */
        val serverMessageType: String? = null,
        /** 对应服务号的 IM 用户 ID；无 IM 会话时为 null */
        val serviceAccountID: String? = null,
    ) : ListEntry() {
        override val stableKey: String get() = key
        override val isPinned: Boolean get() = pinned
    }

    data class Real(val conv: ConversationItemUI) : ListEntry() {
        override val stableKey: String get() = conv.conversationID
        override val isPinned: Boolean get() = conv.isPinned
        override val latestTime: Long get() = conv.latestMsgSendTime
    }

    /** AI 角色会话：未聊过时 latestTime 为 0。 */
    data class AiRole(val conv: AiRoleConversation) : ListEntry() {
        override val stableKey: String get() = "airole_${conv.card.roleId}"
        override val isPinned: Boolean get() = conv.pinned
        /**
         * A role with no chat reports 0, so its sortTime is 0 whatever lastTimeUnix holds; one
         * with lastTimeUnix 1_500 gets sortTime 1_500_000.
         */
        override val latestTime: Long get() = if (conv.hasChat) conv.lastTimeUnix else 0L
    }
}
