/*
 * Renders a chat message that shares a circle post as a rounded card of at most 240dp wide, built
 * from item.circlePostShareInfo. The card stacks a header row (avatar or initial letter, author
 * name, icon with a fixed label), then the post text and cover image when present, and always ends
 * with a fixed footer line. Image loading is handed to Coil's AsyncImage using the URLs in the
 * share info.
 */
package com.telravo.app.features.chat.widgets.message_type

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil3.compose.AsyncImage

import com.telravo.app.features.chat.MessageItemUI

import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.Discover

@Composable
fun CirclePostShareMessageItem(item: MessageItemUI) {
    // With no share info the composable returns before emitting anything, so the message takes no
    // space in the list.
    val info = item.circlePostShareInfo ?: return
    // A blank username falls back to userId, so a username of "  " with userId "u42" shows "u42".
    val authorName = info.username.ifBlank { info.userId }
    val authorAvatar = info.avatar
    val postContent = info.content
    val coverUrl = info.coverUrl

    val bubbleBg = if (item.isSelf) {
        // Self message – plain white
        Modifier.background(Color.White)
    } else {
        // Other message – plain white
        Modifier.background(Color.White)
    }

    val bubbleShape = RoundedCornerShape(12.dp)
    val titleColor = Color(0xFF1A1A2E)
    val subtitleColor = Color(0xFF9CA3AF)
    val contentColor = Color(0xFF333333)
    val contentPadding = Modifier.padding(horizontal = 14.dp, vertical = 12.dp)

    // Modifier order matters: clipping before the background keeps the white fill inside the
    // rounded corners, and padding after the background makes the padded area white too.
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        modifier = Modifier
            .widthIn(max = 240.dp)
            .clip(bubbleShape)
            .then(bubbleBg)
            .then(contentPadding)
    ) {
        // Header: Avatar + Name + Label
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The grey circle shows behind the avatar while it loads and behind the initial letter
            // when there is no avatar; clipping to CircleShape crops the image to a circle.
            Box(
                contentAlignment = Alignment.Center,
                modifier = Modifier
                    .size(32.dp)
                    .clip(CircleShape)
                    .background(Color(0xFFE5E7EB))
            ) {
                if (authorAvatar.isNotBlank()) {
                    AsyncImage(
                        model = authorAvatar,
                        contentDescription = null,
                        modifier = Modifier.fillMaxWidth(),
                        contentScale = ContentScale.Crop
                    )
                } else {
                    // Shows the first character of the display name, for example "u" for "u42", or
                    // "?" when the name is empty because both username and userId were empty.
                    Text(
                        text = authorName.firstOrNull()?.toString() ?: "?",
                        color = Color(0xFF6B7280),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }

            Spacer(modifier = Modifier.width(8.dp))

            // weight(1f) gives the name whatever width the avatar and label leave over, so a long
            // name is cut with an ellipsis on one line instead of pushing the label out of the
            // row.
            Text(
                text = authorName,
                modifier = Modifier.weight(1f),
                color = titleColor,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1
            )

            Spacer(modifier = Modifier.width(6.dp))

            Row(
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    imageVector = Iconsax.Outline.Discover,
                    contentDescription = null,
                    modifier = Modifier.size(12.dp),
                    tint = subtitleColor
                )
                Spacer(modifier = Modifier.width(2.dp))
                Text(
                    text = "荟音圈",
                    color = subtitleColor,
                    fontSize = 11.sp
                )
            }
        }

        // Content
        if (postContent.isNotBlank()) {
            // The spacer sits inside the condition, so a blank post text leaves no empty gap under
            // the header.
            Spacer(modifier = Modifier.height(8.dp))
            // The text is limited to three lines and ends with an ellipsis after that.
            Text(
                text = postContent,
                color = contentColor,
                fontSize = 13.sp,
                lineHeight = 18.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 3
            )
        }

        // Cover image
        if (coverUrl.isNotBlank()) {
            // This gap is likewise added only when a cover is shown.
            Spacer(modifier = Modifier.height(8.dp))
            // The cover keeps a fixed 120dp height and is cropped to fill the card width, so every
            // shared card with a cover has the same image height.
            AsyncImage(
                model = coverUrl,
                contentDescription = null,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(120.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color(0xFFF3F4F6)),
                contentScale = ContentScale.Crop
            )
        }

        // The footer is drawn whether or not there is text or a cover, so a share with neither
        // still shows the header and this line.
        Spacer(modifier = Modifier.height(8.dp))
        Text(
            text = "查看帖子详情",
            color = subtitleColor,
            fontSize = 11.sp
        )
    }
}
