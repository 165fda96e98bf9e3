/*
 * Renders a group profile header card: a rounded avatar beside the group name, a tappable metadata
 * line and an optional introduction, all read from one GroupProfileUI value. GroupAvatar chooses
 * between a remote image and a fallback icon. buildGroupMeta and formatMemberCount turn the group
 * ID and member count into the metadata text. Tapping that line copies the group ID and shows a
 * toast, but only when the ID is not blank.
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil3.compose.AsyncImage

import com.telravo.app.core.theme.AppTheme
import com.telravo.app.core.ui.AppToast
import com.telravo.app.core.util.PlatformClipboard
import com.telravo.app.features.group.GroupProfileUI

import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.copy
import io.github.rabehx.iconsax.outline.music

@Composable
fun GroupProfileInfoSection(
    profile: GroupProfileUI,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier comes first in the chain, so the card's full width, theme background
    // and 24dp padding are added after whatever the caller supplies.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(AppTheme.GroupProfile.cardBg)
            .padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            GroupAvatar(profile.faceURL)
            Spacer(Modifier.width(20.dp))
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = profile.groupName,
                    color = AppTheme.GroupProfile.Text.primary,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.height(4.dp))
                // The click lambda is remembered with profile as its key, so recompositions with
                // an equal profile reuse the same lambda instead of allocating a new one.
                Row(
                    modifier = Modifier.clickable(onClick = remember(profile) {
                        {
                            // When the ID is blank, nothing is copied and no toast appears,
                            // although the row still responds to taps.
                            profile.groupID.takeIf { it.isNotBlank() }?.let { gid ->
                                PlatformClipboard.copy(gid)
                                AppToast.show("已复制群号: $gid")
                            }
                        }
                    }),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // With a blank ID the text shows the "--" placeholder from buildGroupMeta,
                    // while the click handler above copies nothing.
                    Text(
                        text = buildGroupMeta(profile),
                        color = AppTheme.GroupProfile.Text.tertiary,
                        fontSize = 11.sp,
                    )
                    Spacer(Modifier.width(4.dp))
                    Icon(
                        imageVector = Iconsax.Outline.copy,
                        contentDescription = "复制",
                        modifier = Modifier.size(12.dp),
                        tint = AppTheme.GroupProfile.Text.tertiary,
                    )
                }
                // The introduction and its 16dp spacer are left out together, so a blank
                // introduction leaves no empty gap.
                if (profile.introduction.isNotBlank()) {
                    Spacer(Modifier.height(16.dp))
                    Text(
                        text = profile.introduction,
                        color = AppTheme.GroupProfile.Text.secondary,
                        fontSize = 12.sp,
                        lineHeight = 20.sp,
                    )
                }
            }
        }
    }
}

@Composable
private fun GroupAvatar(faceURL: String) {
    // The clip comes before the background, so the fill and the image or icon drawn inside share
    // the 24dp rounded corners.
    Box(
        modifier = Modifier
            .size(80.dp)
            .clip(RoundedCornerShape(24.dp))
            .background(AppTheme.GroupProfile.avatarBg),
        contentAlignment = Alignment.Center,
    ) {
        // An empty or whitespace-only URL falls back to the icon. Otherwise Coil loads the image
        // and crops it to fill the 80dp box.
        if (faceURL.isNotBlank()) {
            AsyncImage(
                model = faceURL,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else {
            Icon(
                imageVector = Iconsax.Outline.music,
                contentDescription = null,
                modifier = Modifier.size(40.dp),
                tint = AppTheme.GroupProfile.avatarIcon,
            )
        }
    }
}

/**
 * The member segment appears only for a positive count. For example, ID "123" with 1500 members
 * produces "群号: 123 · 1,500位成员", and a count of 0 leaves only the ID part.
 */
private fun buildGroupMeta(profile: GroupProfileUI): String {
    val gid = profile.groupID.ifBlank { "--" }
    return if (profile.memberCount > 0) {
        "群号: $gid · ${formatMemberCount(profile.memberCount)}位成员"
    } else {
        "群号: $gid"
    }
}

/**
 * Counts below 1000, including any negative value, are returned as plain digits. The builder's
 * capacity is only a sizing hint.
 */
private fun formatMemberCount(count: Int): String =
    if (count < 1000) count.toString()
    else buildString(count.toString().length + 2) {
        val s = count.toString()
        // Digits are prepended from right to left, and group is each digit's 0-based position
        // counted from the right. For 1234567, a comma is added at group 2 (",567") and again at
        // group 5 (",234,567"). At group 6 no comma is added, because 6 % 3 is 0, giving
        // "1,234,567".
        for (i in s.indices.reversed()) {
            insert(0, s[i])
            val group = s.length - 1 - i
            if (group % 3 == 2 && i != 0) insert(0, ',')
        }
    }
