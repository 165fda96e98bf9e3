package com.telravo.app.features.chat.emoji

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telravo.app.core.theme.ChatTheme
import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.heart
import io.github.rabehx.iconsax.outline.searchNormal1
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun readTab(s: MutableState<TabItem>): TabItem = s.value
private fun readKey(s: MutableState<String>): String = s.value
private fun readEmoji(s: MutableState<EmojiItemUI?>): EmojiItemUI? = s.value

// 清除当前选中的表情，再在协程中处理该表情
private fun onEmojiConfirmed(scope: CoroutineScope, state: MutableState<EmojiItemUI?>, ui: EmojiItemUI) {
    // The emoji is passed as its own parameter, so clearing the selection first does not lose it.
    // The sheet drops its selection at once, even while sending is still suspended.
    setEmojiState(state, null)
    scope.launch { sendEmoji(ui) }
}

@Composable
private fun EmojiTabBar(
    tabs: List<TabItem>,
    activeTabKey: String,
    onTabClick: (TabItem) -> Unit,
) {
    // The tab strip scrolls sideways, so any number of tabs fits. Each label is also capped at
    // TAB_LABEL_MAX_WIDTH.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 20.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        // A tab is active when its key matches, so tabs with duplicate keys all show as active.
        tabs.forEach { tab ->
            val isActive = tab.key == activeTabKey
            // This is remembered by position in the loop, so if the tabs are reordered,
            // interaction sources stay with slots rather than with tabs.
            val tabInteraction = remember { MutableInteractionSource() }
            // This is keyed on both values, so a click never reports an old tab or calls an old
            // callback.
            val tabClickHandler = remember(onTabClick, tab) { { onTabClick(tab) } }
            // There is no ripple; only text weight, colour and the underline show the active tab.
            Box(
                modifier = Modifier
                    .clickable(
                        interactionSource = tabInteraction, indication = null,
                        onClick = tabClickHandler,
                    )
                    .padding(vertical = 12.dp),
                contentAlignment = Alignment.Center,
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    when (tab.kind) {
                        TabKind.SEARCH -> {
                            Icon(
                                imageVector = Iconsax.Outline.searchNormal1,
                                contentDescription = null,
                                modifier = Modifier.size(14.dp),
                                tint = if (isActive) ChatTheme.GiftSheet.primaryText else ChatTheme.GiftSheet.secondaryText,
                            )
                            // The gap sits only after an icon, so BIG and SMALL labels start
                            // flush.
                            Spacer(Modifier.width(4.dp))
                        }
                        TabKind.LIKE -> {
                            Icon(
                                imageVector = Iconsax.Outline.heart,
                                contentDescription = null,
                                modifier = Modifier.size(14.dp),
                                tint = if (isActive) Color(0xFFE53935) else ChatTheme.GiftSheet.secondaryText,
                            )
                            Spacer(Modifier.width(4.dp))
                        }
                        TabKind.BIG, TabKind.SMALL -> Unit // 仅文字，不画 icon
                    }
                    // A blank label skips the Text, leaving icon tabs icon-only.
                    if (tab.label.isNotBlank()) {
                        Text(
                            text = tab.label,
                            // 限制最大宽度，单行不换行，超长按省略号截断
                            modifier = Modifier.widthIn(max = TAB_LABEL_MAX_WIDTH),
                            color = if (isActive) ChatTheme.GiftSheet.primaryText else ChatTheme.GiftSheet.secondaryText,
                            fontSize = 14.sp,
                            fontWeight = if (isActive) FontWeight.SemiBold else FontWeight.Medium,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            softWrap = false,
                        )
                    }
                }
                if (isActive) {
                    // The radius is half the 2.5dp height, which gives fully rounded ends. The bar
                    // sits at the content's bottom edge, inside the 12dp padding.
                    Box(
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .width(20.dp)
                            .height(2.5.dp)
                            .clip(RoundedCornerShape(1.25.dp))
                            .background(
                                when (tab.kind) {
                                    // This is the same red as the LIKE heart icon.
                                    TabKind.LIKE -> Color(0xFFE53935)
                                    else -> ChatTheme.SentBubble.gradientStart
                                }
                            ),
                    )
                }
            }
        }
    }
}

// tab 文字标签的最大渲染宽度
private val TAB_LABEL_MAX_WIDTH = 96.dp
