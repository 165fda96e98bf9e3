/*
 * Renders a group profile card that shows member avatars in one horizontal row. A header's
 * trailing link fires a view-all callback, and an optional add-member circle can follow the
 * avatars. GroupProfileMembersSection lays out the card and hands each member to MemberAvatar.
 * MemberAvatar shows the remote face image when there is one, and otherwise a gradient circle with
 * a single character. All interaction goes out through the caller's lambdas, and none of these
 * composables holds state of its own.
 */
package com.telravo.app.features.group.widgets

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.shape.CircleShape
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.telravo.app.core.theme.AppTheme
import com.telravo.app.features.contacts.widgets.ContactColors
import com.telravo.app.features.group.GroupProfileMember
import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.add

/**
 * Every entry in members is drawn with no cap, so any trimming to a preview count must happen
 * before the list is passed in. onMemberClick defaults to a no-op, and setting showAddButton to
 * false hides the add circle.
 */
@Composable
fun GroupProfileMembersSection(
    members: List<GroupProfileMember>,
    onViewAll: () -> Unit,
    onAddMember: () -> Unit,
    onMemberClick: (GroupProfileMember) -> Unit = {},
    showAddButton: Boolean = true,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier is applied first, so its sizing and padding sit outside the card
    // background and the 24 dp inner padding.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(AppTheme.GroupProfile.cardBg)
            .padding(24.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "活跃成员",
                color = AppTheme.GroupProfile.Text.primary,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
            )
            // Only this trailing text is clickable, so onViewAll fires from the link and not from
            // the whole header row.
            Text(
                "查看更多",
                modifier = Modifier.clickable(onClick = onViewAll),
                color = AppTheme.GroupProfile.Text.tertiary,
                fontSize = 10.sp,
            )
        }
        Spacer(Modifier.height(16.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
            // Each avatar gets its own lambda that captures its member, so a tap reports exactly
            // that entry to onMemberClick.
            members.forEach { member -> MemberAvatar(member, onClick = { onMemberClick(member) }) }
            if (showAddButton) {
                AddMemberPlaceholder(onAddMember)
            }
        }
    }
}

@Composable
private fun MemberAvatar(member: GroupProfileMember, onClick: () -> Unit = {}) {
    Column(
        modifier = Modifier.clickable(onClick = onClick),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A blank user ID falls back to "?", so both the gradient choice and the shown character
        // stay defined. For example, "u42" shows "u", while an empty or all-space ID shows "?".
        val avatarKey = member.userID.ifBlank { "?" }
        Box(modifier = Modifier.size(40.dp).clip(CircleShape), contentAlignment = Alignment.Center) {
            // A blank faceURL skips the image load and goes straight to the gradient branch.
            if (member.faceURL.isNotBlank()) {
                // Crop fills the 40 dp circle without distortion by trimming the image's longer
                // side.
                AsyncImage(
                    model = member.faceURL,
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize(),
                )
            } else {
                // Without a face image, show the first character of the user ID on a gradient
                val (gradientStart, gradientEnd) = ContactColors.avatarGradientFor(avatarKey)
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(
                            Brush.linearGradient(listOf(gradientStart, gradientEnd))
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = avatarKey.take(1),
                        color = ContactColors.avatarText,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        }
        Text(member.label, color = AppTheme.GroupProfile.Text.memberLabel, fontSize = 9.sp)
    }
}

@Composable
private fun AddMemberPlaceholder(onClick: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        // Clickable comes after clip, so the touch ripple follows the circle. Unlike MemberAvatar,
        // where the whole column is clickable, only the circle responds here and the text below
        // does not.
        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(CircleShape)
                .background(AppTheme.GroupProfile.addMemberBg)
                .clickable(onClick = onClick),
            contentAlignment = Alignment.Center,
        ) {
            Icon(Iconsax.Outline.add, contentDescription = "添加成员", modifier = Modifier.size(16.dp), tint = AppTheme.GroupProfile.addMemberIcon)
        }
        Text("", fontSize = 9.sp)
    }
}
