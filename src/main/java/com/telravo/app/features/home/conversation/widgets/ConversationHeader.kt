/*
 * Draws the header of the conversation list, with a tappable profile block on the left and search
 * and add icon buttons on the right. The profile block holds the avatar, the name and the
 * connection status. It keeps no state: everything shown comes from the parameters, and the four
 * callbacks only receive taps. The status line is chosen by a when over onlineStatus and
 * isSyncing. The offline and online cases are drawn by the private OnlineStatusRow helper, while
 * the two loading cases are drawn inline with a small spinner.
 */
package com.telravo.app.features.home.conversation.widgets

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.telravo.app.core.theme.AppTheme
import com.telravo.app.features.home.conversation.OnlineStatus
import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.add
import io.github.rabehx.iconsax.outline.searchNormal1
import io.github.rabehx.iconsax.outline.user

/**
 * 首页会话列表 Header。
 *
 * @param onlineStatus 在线状态展示：加载中 / 离线 / 在线
 * @param isSyncing 是否正在同步：在线时将状态文案替换为"加载消息中…"
 */
@Composable
fun ConversationHeader(
    onSearchClick: () -> Unit,
    onAvatarClick: () -> Unit = {},
    onAddClick: () -> Unit = {},
    onProfileClick: () -> Unit = {},
    avatarUrl: String = "",
    userName: String = "",
    onlineStatus: OnlineStatus? = OnlineStatus.Loading,
    isSyncing: Boolean = false
) {
    // The left and right Rows are aligned to opposite ends of this Box rather than placed in one
    // Row, so the buttons stay at the end edge independently of the profile block.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.Transparent)
            .padding(horizontal = 16.dp, vertical = 12.dp)
    ) {
        // 左侧：(头像+昵称+在线状态) 整体点击触发 onProfileClick
        Row(
            modifier = Modifier
                .align(Alignment.CenterStart)
                .clickable { onProfileClick() }
                .padding(end = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // 我的头像 — 有头像地址则显示图片，无则显示人物图标
            Box(
                modifier = Modifier
                    .size(45.dp)
                    .clip(CircleShape)
                    .clickable { onAvatarClick() },
                contentAlignment = Alignment.Center
            ) {
                // Taps on this 45dp circle are handled by its own clickable and call
                // onAvatarClick, while taps elsewhere in the surrounding Row call onProfileClick.
                // A blank or whitespace-only URL counts as no avatar, so both "" and "  " fall
                // through to the icon placeholder. The 38dp image inside the 45dp clipped box
                // leaves a 3.5dp ring on each side where the shadow can draw before the outer clip
                // cuts it off. Shadow comes before clip, so the shadow sits outside the circle
                // while the image itself is cropped to it.
                if (avatarUrl.isNotBlank()) {
                    AsyncImage(
                        model = avatarUrl,
                        contentDescription = "我的头像",
                        modifier = Modifier
                            .size(38.dp)
                            .shadow(
                                elevation = 5.dp,
                                shape = CircleShape,
                                ambientColor = Color(0x5EE5405E),
                                spotColor = Color(0x00E5405E),
                                clip = false
                            )
                            .clip(CircleShape),
                        contentScale = ContentScale.Crop
                    )
                } else {
                    // The placeholder keeps the same 38dp size and circular shadow as the image,
                    // so the layout does not shift when an avatar URL arrives.
                    Box(
                        modifier = Modifier
                            .size(38.dp)
                            .shadow(
                                elevation = 4.dp,
                                shape = CircleShape,
                                ambientColor = Color(0xFFE5405E),
                                spotColor = Color(0xFFE5405E),
                                clip = false
                            )
                            .clip(CircleShape)
                            .background(Color(0x99F1F5F9)),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            imageVector = Iconsax.Outline.user,
                            contentDescription = "我的头像",
                            modifier = Modifier.size(20.dp),
                            tint = Color(0xFF64748B)
                        )
                    }
                }
            }

            Spacer(modifier = Modifier.width(8.dp))

            // 头像右侧 Column：用户名 + 在线状态
            Column(
                verticalArrangement = Arrangement.Center
            ) {
                // 用户昵称
                val displayName = userName.ifBlank { "未登录" }
                // ifBlank turns an empty or whitespace-only name into the not-logged-in
                // placeholder. maxLines = 1 with an ellipsis keeps a long name on a single line.
                Text(
                    text = displayName,
                    color = AppTheme.ConversationList.Text.title,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )

                // 在线状态：加载 → 加载中… | 离线 → 离线 | 在线 + syncing → 加载消息中… | 否则 → 在线
                @Suppress("DEPRECATION")
                when {
                    // Branch order sets the priority: Loading and Offline are checked before
                    // isSyncing, so the sync text only appears for any other status. For example,
                    // Offline with isSyncing true still shows the offline row. A null status
                    // matches neither Loading nor Offline, so with isSyncing false it reaches else
                    // and shows the online row.
                    onlineStatus == OnlineStatus.Loading -> {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(10.dp),
                                color = Color(0xFF94A3B8),
                                strokeWidth = 1.2.dp
                            )
                            // The 10dp spinner stands where OnlineStatusRow puts its dot, and this
                            // 2dp gap is narrower than that row's 4dp one.
                            Spacer(modifier = Modifier.width(2.dp))
                            Text(
                                text = "加载中…",
                                color = Color(0xFF64748B),
                                fontSize = 11.sp
                            )
                        }
                    }
                    // Offline is drawn by the shared helper with a grey dot.
                    onlineStatus == OnlineStatus.Offline -> {
                        OnlineStatusRow("离线", Color(0xFF94A3B8))
                    }
                    // This branch is reached only when the status is neither Loading nor Offline.
                    // It reuses the loading layout with the message-sync text instead.
                    isSyncing -> {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(10.dp),
                                color = Color(0xFF94A3B8),
                                strokeWidth = 1.2.dp
                            )
                            Spacer(modifier = Modifier.width(2.dp))
                            Text(
                                text = "加载消息中…",
                                color = Color(0xFF64748B),
                                fontSize = 11.sp
                            )
                        }
                    }
                    else -> {
                        // Whatever is left, such as Online or null with no sync in progress, shows
                        // the green dot.
                        OnlineStatusRow("在线", Color(0xFF22C55E))
                    }
                }
            }
        }

        // 右侧：搜索 + 添加 (靠右对齐)
        Row(
            modifier = Modifier.align(Alignment.CenterEnd),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // 搜索 — 纯图标
            Box(
                modifier = Modifier
                    .size(45.dp)
                    .clip(CircleShape)
                    .clickable { onSearchClick() },
                contentAlignment = Alignment.Center
            ) {
                // Search and add share the same 45dp clipped touch box, so their tap areas match
                // even though the glyphs are 19dp and 30dp.
                Icon(
                    imageVector = Iconsax.Outline.searchNormal1,
                    contentDescription = "搜索",
                    modifier = Modifier.size(19.dp),
                    tint = AppTheme.ConversationList.Text.primary
                )
            }

            Spacer(modifier = Modifier.width(4.dp))

            // 添加 — 纯图标
            Box(
                modifier = Modifier
                    .size(45.dp)
                    .clip(CircleShape)
                    .clickable { onAddClick() },
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = Iconsax.Outline.add,
                    contentDescription = "添加",
                    modifier = Modifier.size(30.dp),
                    tint = AppTheme.ConversationList.Text.primary
                )
            }
        }
    }
}

/**
 * Draws one status line: a 6dp coloured dot, the label and a trailing chevron, separated by 4dp
 * spacers. Only the dot colour and the label text vary between callers; the label and chevron
 * colours are fixed here.
 */
@Composable
private fun OnlineStatusRow(text: String, dotColor: Color) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(
            modifier = Modifier
                .size(6.dp)
                .clip(CircleShape)
                .background(dotColor)
        )
        Spacer(modifier = Modifier.width(4.dp))
        Text(
            text = text,
            color = Color(0xFF64748B),
            fontSize = 11.sp
        )
        Spacer(modifier = Modifier.width(4.dp))
        // The chevron is plain text with no click handler of its own, so taps on it reach the
        // profile Row's clickable.
        Text(
            text = "›",
            color = Color(0xFF94A3B8),
            fontSize = 12.sp
        )
    }
}
