/*
 * Renders two centered system-message banners for the chat, one for safety tips and one for coin
 * tips, each built from a single content string. Both use the same layout: a full-width Box
 * centers a rounded, width-capped Row that holds a filled Iconsax icon, an 8dp gap and the text.
 * Colors come from the matching ChatTheme group. The cards differ in corner radius, padding, icon
 * size, vertical alignment and whether the text gets a prefix.
 */
package com.telravo.app.features.chat.widgets

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telravo.app.core.theme.ChatTheme

import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.filled.SecuritySafe
import io.github.rabehx.iconsax.filled.Star

/**
 * Shows content after a fixed bracketed prefix, so an empty content still shows the prefix and the
 * icon.
 */
@Composable
fun SafetyTipCard(content: String) {
    // The full-width Box with centered content keeps the narrower card in the middle of the row,
    // and the 4dp vertical padding separates it from neighbouring messages.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        contentAlignment = Alignment.Center
    ) {
        // Modifier order matters here. Clip comes before background so the tint stays inside the
        // 14dp rounded shape, and the border uses the same shape. Padding comes last so it insets
        // the content inside the painted area. The 320dp cap makes long text wrap.
        Row(
            modifier = Modifier
                .widthIn(max = 320.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(ChatTheme.SafetyTip.background.copy(alpha = 0.9f))
                .border(0.5.dp, ChatTheme.SafetyTip.border, RoundedCornerShape(14.dp))
                .padding(horizontal = 14.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // With a null contentDescription, accessibility services read only the text. Top
            // alignment keeps the icon level with the first line when the text wraps.
            Icon(
                imageVector = Iconsax.Filled.SecuritySafe,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = ChatTheme.SafetyTip.iconTint
            )
            Spacer(modifier = Modifier.width(8.dp))
            Text(
                text = "【安全提示】$content",
                color = ChatTheme.SafetyTip.textColor,
                fontSize = 11.sp,
                lineHeight = 17.sp
            )
        }
    }
}

/**
 * Works like SafetyTipCard, but shows content unchanged, with a 12dp radius and tighter padding.
 */
@Composable
fun CoinTipCard(content: String) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        contentAlignment = Alignment.Center
    ) {
        Row(
            modifier = Modifier
                .widthIn(max = 320.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(ChatTheme.CoinTip.background.copy(alpha = 0.9f))
                .border(0.5.dp, ChatTheme.CoinTip.border, RoundedCornerShape(12.dp))
                .padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // This 20dp icon is centered vertically against the text instead of being pinned to
            // the first line.
            Icon(
                imageVector = Iconsax.Filled.Star,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = ChatTheme.CoinTip.iconTint
            )
            Spacer(modifier = Modifier.width(8.dp))
            Text(
                text = content,
                color = ChatTheme.CoinTip.textColor,
                fontSize = 11.sp,
                lineHeight = 16.sp
            )
        }
    }
}
