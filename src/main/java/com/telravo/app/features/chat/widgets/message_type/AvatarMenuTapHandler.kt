/*
 * Handles gestures on a message sender's avatar: a tap passes the sender's user ID, nickname and
 * face URL to onAvatarClick if it is set, and a long press may open the avatar menu.
 */
package com.telravo.app.features.chat.widgets.message_type

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

import com.telravo.app.features.chat.MessageItemUI

/**
 * 头像手势处理器：
 * - 单击头像：回调 onAvatarClick
 * - 长按头像：群聊且提供了 @ 或转账回调时显示头像菜单
 */
private class AvatarMenuTapHandler(
    private val item: MessageItemUI,
    private val onAtMention: ((userId: String, nickname: String, faceUrl: String) -> Unit)?,
    private val onTransferTo: ((userId: String, nickname: String, faceUrl: String) -> Unit)?,
    private val hapticTrigger: () -> Unit,
    private val showAvatarMenu: MutableState<Boolean>,
    private val onAvatarClick: ((userId: String, nickname: String, faceUrl: String) -> Unit)?,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(
            onLongPress = { if (item.isGroup && (onAtMention != null || onTransferTo != null)) {
                hapticTrigger(); showAvatarMenu.value = true
            } },
            onTap = { onAvatarClick?.invoke(item.senderUserID, item.senderNickname, item.senderFaceUrl) })
    }
}
