/*
 * Draws a contact card message through ChatShareCard with a round image. A blank nickname falls
 * back to the card's userID. The empty subtitle hides the subtitle line, and a message without
 * contactCardInfo draws nothing.
 */
package com.telravo.app.features.chat.widgets.message_type

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.telravo.app.features.chat.MessageItemUI

/** 个人名片（207）：圆形头像 + 昵称。 */
@Composable
fun ContactCardMessageItem(item: MessageItemUI) {
    val info = item.contactCardInfo ?: return
    ChatShareCard(
        title = info.cardNickname.ifBlank { info.cardUserID },
        subtitle = "",
        imageUrl = info.cardFaceURL,
        tag = "个人名片",
        accent = Color(0xFF0EA5E9),
        circleImage = true,
    )
}
