/*
 * Holds the two square cells of the group call grid and the tap action used by member cells.
 * AddMemberCell draws a plus icon and calls its callback when tapped. GroupMemberCell draws a
 * centred avatar with the nickname on a dark strip along the bottom edge. MemberTapAction wraps
 * the member callback and one member into a no-argument lambda, so a cell can take a plain onTap.
 */
package com.telravo.app.features.rtc

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@Composable
fun AddMemberCell(onAddMember: () -> Unit) {
    // aspectRatio(1f) keeps the cell square at whatever width the grid gives it.
    Box(
        modifier = Modifier
            .aspectRatio(1f)
            .clip(RoundedCornerShape(14.dp))
            .background(VideoSurface)
            .clickable { onAddMember() },
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = Icons.Default.Add,
            contentDescription = null,
            tint = Color.White.copy(alpha = 0.82f),
            modifier = Modifier.size(30.dp),
        )
    }
}

@Composable
fun GroupMemberCell(
    member: GroupCallMemberUI,
    isVideo: Boolean,
    onTap: () -> Unit,
) {
    // The avatar is 52dp in video mode and 76dp in voice mode. Each branch below ends up using
    // this same size.
    val avatarSize = if (isVideo) 52.dp else 76.dp
    Box(
        modifier = Modifier
            .aspectRatio(1f)
            .clip(RoundedCornerShape(14.dp))
            .background(VideoSurface)
            .clickable { onTap() },
    ) {
        if (isVideo) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                AvatarView(member.faceURL, member.nickname, size = 52.dp)
            }
        } else {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                AvatarView(member.faceURL, member.nickname, size = avatarSize)
            }
        }
        // Aligned to BottomCenter inside the Box, so the name strip lies over the lower edge of
        // the avatar area.
        Row(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .background(Color.Black.copy(alpha = 0.22f))
                .padding(vertical = 6.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = member.nickname,
                style = MaterialTheme.typography.labelSmall,
                color = Color.White,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * Holds one member and calls onMemberTap with it, so callers can pass it anywhere a () -> Unit is
 * expected.
 */
internal class MemberTapAction(
    private val onMemberTap: (GroupCallMemberUI) -> Unit,
    private val member: GroupCallMemberUI,
) : () -> Unit {
    override fun invoke() {
        onMemberTap(member)
    }
}
