package com.telravo.app.features.chat.emoji

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.telravo.app.core.theme.ChatTheme

private const val TAB_KEY_BIG = "cat_big"
private const val TAB_KEY_SMALL = "cat_small"
private const val TAB_LABEL_BIG = "动态表情"
private const val TAB_LABEL_SMALL = "表情"
private val EMOJI_PANEL_HEIGHT = 300.dp
private val TAB_LABEL_MAX_WIDTH = 96.dp

/**
 * 表情面板：顶部一条分隔线，下方为固定高度的表情内容。
 */
@Composable
fun EmojiPanel(
    onEmojiClick: (EmojiItemUI) -> Unit,
    onAddFavoriteClick: () -> Unit = {}
) {
    // The background comes before navigationBarsPadding, so the white also fills the inset area
    // under the system navigation bar.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White)
            .navigationBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // A 1dp divider in the input field's border colour.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(ChatTheme.InputBar.fieldBorder)
        )
        // The content height is pinned to EMOJI_PANEL_HEIGHT, so the panel's size stays the same
        // whatever the content holds.
        EmojiSheetContent(
            modifier = Modifier.height(EMOJI_PANEL_HEIGHT),
            spacing = 0.dp,
            false,
            onEmojiClick = onEmojiClick,
            onAddFavoriteClick = onAddFavoriteClick
        )
    }
}
