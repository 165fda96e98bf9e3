package com.telravo.app.features.airole.author

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage

// ==========================================
// 头部 · Hero 卡片
// ==========================================

@Composable
internal fun AuthorHero(
    name: String,
    avatarUrl: String,
    userNo: String,
    showUserNo: Boolean,
    intro: String,
    followerCount: Int?,
    roleCount: Long,
    cardHidden: Boolean,
    showFollow: Boolean,
    isFollowing: Boolean,
    followBusy: Boolean,
    onToggleFollow: () -> Unit,
) {
    // 透明底：不额外叠白卡
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 0.dp, top = 4.dp, end = 0.dp, bottom = 16.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // 头像（渐变底）
            Box(
                modifier = Modifier
                    .size(68.dp)
                    .clip(CircleShape)
                    .background(
                        Brush.linearGradient(listOf(Color(0xFF7C5CFF), Color(0xFFB388FF))),
                    ),
                contentAlignment = Alignment.Center,
            ) {
                // A blank URL falls back to the first character of the name. An empty name gives
                // empty text, so only the gradient circle shows.
                if (avatarUrl.isNotBlank()) {
                    AsyncImage(
                        model = avatarUrl,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                } else {
                    Text(
                        text = name.take(1),
                        color = Color.White,
                        fontSize = 26.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }

            Spacer(Modifier.width(14.dp))

            // Weight 1f lets this column take the width the avatar and pill leave over, so a long
            // name ellipsizes instead of pushing the follow pill off the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = name,
                    color = Color(0xFF111827),
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The user number row and its spacer appear only when the flag is on and the
                // number is non-blank.
                if (showUserNo && userNo.isNotBlank()) {
                    Spacer(Modifier.height(4.dp))
                    Text(
                        text = "荟音号：${userNo}",
                        color = Color(0xFF9CA3AF),
                        fontSize = 11.sp,
                    )
                }
            }

            // 关注 pill
            if (showFollow) {
                Spacer(Modifier.width(12.dp))
                FollowPill(
                    isFollowing = isFollowing,
                    busy = followBusy,
                    onClick = onToggleFollow,
                )
            }
        }

        Spacer(Modifier.height(16.dp))

        // 统计数据
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A null follower count shows a dash rather than 0, so a count that is not known is
            // never shown as zero followers.
            StatCell(
                value = followerCount?.toString() ?: "—",
                label = "粉丝",
                modifier = Modifier.weight(1f),
            )
            // Both cells have weight 1f, so they split the row width evenly.
            StatCell(
                value = roleCount.toString(),
                label = "作品",
                modifier = Modifier.weight(1f),
            )
        }

        // 名片不可见时：粉丝数不可显示
        if (cardHidden) {
            // This note depends only on cardHidden, not on whether followerCount is null.
            Spacer(Modifier.height(8.dp))
            Text(
                text = "对方设置了名片不可见，粉丝数看不到",
                color = Color(0xFF9CA3AF),
                fontSize = 11.sp,
            )
        }

        // 简介
        if (intro.isNotBlank()) {
            // The spacer sits inside the check, so a blank intro leaves no trailing gap.
            Spacer(Modifier.height(14.dp))
            Text(
                text = intro,
                color = Color(0xFF6B7280),
                fontSize = 12.sp,
                lineHeight = 18.sp,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

@Composable
private fun FollowPill(
    isFollowing: Boolean,
    busy: Boolean,
    onClick: () -> Unit,
) {
    // A followed state uses a flat grey fill and an unfollowed state uses the avatar gradient.
    val bg = if (isFollowing) {
        Modifier.background(color = Color(0xFFF3F4F6))
    } else {
        Modifier.background(
            Brush.linearGradient(listOf(Color(0xFF7C5CFF), Color(0xFFB388FF))),
        )
    }
    // Modifier order matters. Clip comes before background so the fill is rounded, and 999.dp
    // keeps both ends fully round at any height. Alpha is applied last, so while busy only the
    // label dims and the background keeps full opacity. Clicks are disabled while busy, so
    // repeated taps cannot send overlapping toggles.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(999.dp))
            .then(bg)
            .clickable(enabled = !busy, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 7.dp)
            .alpha(if (busy) 0.55f else 1f),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = if (isFollowing) "已关注" else "关注",
            color = if (isFollowing) Color(0xFF6B7280) else Color.White,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

@Composable
private fun StatCell(value: String, label: String, modifier: Modifier = Modifier) {
    Column(modifier = modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(
            text = value,
            color = Color(0xFF111827),
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
        )
        Spacer(Modifier.height(3.dp))
        Text(label, color = Color(0xFF6B7280), fontSize = 11.sp)
    }
}
