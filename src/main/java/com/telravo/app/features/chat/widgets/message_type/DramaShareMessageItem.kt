/*
 * Draws a drama share message through ChatShareCard. The subtitle joins the non-blank parts with "
 * · ": category "悬疑" with 80 episodes gives "悬疑 · 共80集", and zero episodes leaves only the
 * category. A message without dramaShareInfo draws nothing.
 */
package com.telravo.app.features.chat.widgets.message_type

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.telravo.app.features.chat.MessageItemUI

/** 短剧分享卡片（219）。 */
@Composable
fun DramaShareMessageItem(item: MessageItemUI) {
    val info = item.dramaShareInfo ?: return
    ChatShareCard(
        title = info.title.ifBlank { "短剧" },
        subtitle = listOf(info.category, if (info.totalEpisodes > 0) "共${info.totalEpisodes}集" else "").filter { it.isNotBlank() }.joinToString(" · "),
        imageUrl = info.coverUrl,
        tag = "短剧",
        accent = Color(0xFF8B5CF6),
    )
}
