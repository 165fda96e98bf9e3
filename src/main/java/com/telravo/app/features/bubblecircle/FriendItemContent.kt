/*
 * Renders one removable chip for the friend at a given index of a list, showing a name and a close
 * icon that passes that friend to the removal callback. The class holds the list and callback so
 * it can be invoked with just an index.
 */
package com.telravo.app.features.bubblecircle

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telravo.app.api.model.FriendListItem
import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.CloseCircle

private class FriendItemContent(
    private val items: List<FriendListItem>,
    private val onRemoveVisibilityFriend: (FriendListItem) -> Unit
) {
    @Composable
    operator fun invoke(index: Int) {
        // Indexes the list directly, so the index must lie within items or this throws.
        val friend = items[index]
        Box(
            modifier = Modifier.clip(RoundedCornerShape(999.dp)).background(Color(0xFFFFEDE8))
                .padding(start = 12.dp, top = 5.dp, end = 6.dp, bottom = 5.dp),
            contentAlignment = Alignment.TopStart
        ) {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = friend.nickname.ifBlank { friend.userId },
                    color = Color(0xFFB91C1C),
                    fontSize = 12.sp,
                    maxLines = 1
                )
                Spacer(Modifier.width(4.dp))
                Icon(
                    imageVector = Iconsax.Outline.CloseCircle,
                    contentDescription = "\u79FB\u9664",
                    modifier = Modifier.size(16.dp).clickable(
                        onClick = remember(onRemoveVisibilityFriend, friend) {
                            RemoveVisibilityFriendAction(onRemoveVisibilityFriend, friend)
                        }
                    ),
                    tint = Color(0xFFB91C1C)
                )
            }
        }
    }
}
