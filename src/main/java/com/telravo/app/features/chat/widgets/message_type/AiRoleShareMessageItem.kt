/*
 * Draws the chat bubble for a shared AI role, using the `aiRoleShareInfo` carried by the message
 * item and drawing nothing when that info is null. The display name and image are chosen first,
 * each with a fallback. These then feed a cover area, a name row with a fixed badge, an optional
 * tagline and a static hint row. No state is kept, so every value is derived again from `item` on
 * each recomposition, and the card never grows past 240dp wide.
 */
package com.telravo.app.features.chat.widgets.message_type

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.telravo.app.features.chat.MessageItemUI
import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.messageText

@Composable
fun AiRoleShareMessageItem(
    item: MessageItemUI
) {
    // Returning here emits no layout at all, so a message without share info leaves no empty white
    // card in the list.
    val shareInfo = item.aiRoleShareInfo ?: return
    // A name that is empty or only whitespace falls back to the same label the badge shows, so the
    // title and the image description always have text.
    val roleName = shareInfo.name.ifBlank { "AI 角色" }
    // The cover image is preferred over the avatar. When both are blank, the result is blank and
    // the letter placeholder below is used instead.
    val coverAvatar = shareInfo.coverUrl.ifBlank { shareInfo.avatarUrl }

    Column(
        modifier = Modifier.Companion
            .widthIn(max = 240.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(Color.White)
            .padding(12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The fixed 150dp height keeps the card from jumping as the image loads, and the gradient
        // shows behind it until the image arrives or if loading fails.
        Box(
            modifier = Modifier.Companion
                .fillMaxWidth()
                .height(150.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(
                    brush = Brush.verticalGradient(
                        colors = listOf(Color(0xFF4B3A7A), Color(0xFF2C1B4D))
                    )
                ),
            contentAlignment = Alignment.Companion.Center
        ) {
            if (coverAvatar.isNotBlank()) {
                AsyncImage(
                    model = coverAvatar,
                    contentDescription = roleName,
                    modifier = Modifier.Companion.fillMaxSize(),
                    contentScale = ContentScale.Companion.Crop
                )
            } else {
                // Shows only the first character of the name, so a role named "Nova" displays "N".
                Text(
                    text = roleName.take(1),
                    color = Color.Companion.White.copy(alpha = 0.85f),
                    fontSize = 34.sp,
                    fontWeight = FontWeight.Companion.Bold
                )
            }
        }

        Spacer(modifier = Modifier.Companion.height(10.dp))

        Row(verticalAlignment = Alignment.Companion.CenterVertically) {
            // `weight(1f, fill = false)` lets a long name shrink and ellipsize so the badge stays
            // visible. A short name still takes only its own width rather than stretching.
            Text(
                text = roleName,
                modifier = Modifier.Companion.weight(1f, fill = false),
                color = Color(0xFF1A1A2E),
                fontSize = 14.sp,
                fontWeight = FontWeight.Companion.Bold,
                overflow = TextOverflow.Companion.Ellipsis,
                maxLines = 1
            )
            Spacer(modifier = Modifier.Companion.width(6.dp))
            // A 999dp radius is larger than the chip, so the corners are clamped to half its
            // height and the ends become fully round.
            Box(
                modifier = Modifier.Companion
                    .clip(RoundedCornerShape(999.dp))
                    .background(Color(0xFFF1EDFF))
                    .padding(horizontal = 6.dp, vertical = 2.dp),
                contentAlignment = Alignment.Companion.TopStart
            ) {
                Text(
                    text = "AI 角色",
                    color = Color(0xFF7C5CFF),
                    fontSize = 10.sp
                )
            }
        }

        // The spacer sits inside this check so a blank tagline leaves no extra gap.
        if (shareInfo.tagline.isNotBlank()) {
            Spacer(modifier = Modifier.Companion.height(6.dp))
            Text(
                text = shareInfo.tagline,
                color = Color(0xFF6B7280),
                fontSize = 12.sp,
                lineHeight = 17.sp,
                overflow = TextOverflow.Companion.Ellipsis,
                maxLines = 2
            )
        }

        Spacer(modifier = Modifier.Companion.height(8.dp))

        // No click handler is attached in this composable, so this row only shows a hint.
        Row(verticalAlignment = Alignment.Companion.CenterVertically) {
            // The description is null because the text next to the icon already conveys its
            // meaning.
            Icon(
                imageVector = Iconsax.Outline.messageText,
                contentDescription = null,
                modifier = Modifier.Companion.size(12.dp),
                tint = Color(0xFF9CA3AF)
            )
            Spacer(modifier = Modifier.Companion.width(3.dp))
            Text(
                text = "点击开始聊天",
                color = Color(0xFF9CA3AF),
                fontSize = 11.sp
            )
        }
    }
}
