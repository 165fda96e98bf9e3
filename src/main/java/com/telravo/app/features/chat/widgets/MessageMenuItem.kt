package com.telravo.app.features.chat.widgets

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/** 消息长按菜单的一项：[id] 回传给点击回调，[visible] 为 false 时不显示。 */
data class MessageMenuItem(
    val id: String,
    val label: String,
    val icon: ImageVector,
    val color: Color = Color(0xFFEDEDED),
    val visible: Boolean = true,
)
