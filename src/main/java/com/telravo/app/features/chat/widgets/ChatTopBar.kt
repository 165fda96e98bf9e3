/*
 * Renders the chat screen's top bar: a back button, a tappable avatar, a title with a subtitle,
 * identity-dependent action icons and an optional banner below. ChatTopBar works out the title
 * text, the title color and the nickname style from the chat type and the VIP, pretty-number,
 * notification and customer-service flags, then lays the pieces out in one row. The caller's
 * scrollFraction drives a shadow, a white top gradient and a bottom separator, so all three
 * strengthen as more scroll is reported. ChatTopBarAvatar, TopBarActionIcon and MarqueeText are
 * private helpers called only from ChatTopBar.
 */
package com.telravo.app.features.chat.widgets

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.theme.ChatTheme
import com.telravo.app.core.ui.nicknameFontSize
import com.telravo.app.core.ui.VipNicknameText
import com.telravo.app.features.chat.ChatType
import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.ArrowLeft2
import io.github.rabehx.iconsax.outline.More
import io.github.rabehx.iconsax.outline.Video

/**
 * Read from the theme once, when the file's top-level values are initialised, and used as the
 * title color for every non-group chat whatever its VIP flags.
 */
private val SingleChatTitleColor = ChatTheme.TopBar.singleChatTitleColor

@Composable
fun ChatTopBar(
    chatType: ChatType,
    userName: String,
    groupName: String,
    faceURL: String,
    subtitle: String,
    onBack: () -> Unit,
    scrollFraction: Float = 0f,
    onAvatarClick: () -> Unit = {},
    onVideoCall: () -> Unit = {},
    onVoiceCall: () -> Unit = {},
    onMore: () -> Unit = {},
    isNotificationAccount: Boolean = false,
    isCustomerService: Boolean = false,
    hideCallAction: Boolean = false,
    onNoticeClick: () -> Unit = {},
    isPeerVip: Boolean = false,
    peerVipLevel: Long = 0L,
    isGroupOwnerVip: Boolean = false,
    isPeerPrettyNumber: Boolean = false,
    isGroupPrettyNumber: Boolean = false,
    banner: (@Composable () -> Unit)? = null,
) {
    // Every chat type other than GROUP counts as a single chat, so these two flags are always
    // opposite.
    val isSingleChat = chatType != ChatType.GROUP
    val isGroupChat = chatType == ChatType.GROUP

    // A group with a blank name falls back to userName, and single chats always use userName.
    val title = if (isGroupChat) {
        if (groupName.isNotBlank()) groupName else userName
    } else {
        userName
    }

    // In groups the owner's VIP status swaps in a fixed color; this color reaches the plain Text
    // and pretty-number branches, but the VIP branch below does not pass it on.
    val titleColor = if (isGroupChat) {
        if (isGroupOwnerVip) Color(0xFFA855F7)
        else ChatTheme.TopBar.userName
    } else {
        SingleChatTitleColor
    }

    // 通知账号不需要显示"系统消息"等副标题
    val displaySubtitle = if (isNotificationAccount) "" else subtitle
    // The nickname branches are tried in this order. In single chats peer VIP wins over pretty
    // number, so a VIP peer with a pretty number still takes the VIP branch, which forwards the
    // pretty flag as prettyVip. The group pretty flag applies only to groups, and group owner VIP
    // only changes the color.
    val showVipTitle = isSingleChat && isPeerVip
    val singlePrettyTitle = isSingleChat && !isPeerVip && isPeerPrettyNumber
    val groupPrettyTitle = isGroupChat && isGroupPrettyNumber

    // 调试日志
    if (AppConfig.App.debug) {
        // Printed to standard output only when the app's debug flag is on.
        println("🟢 [ChatTopBar] showVipName=$showVipTitle isGroup=$isGroupChat isPeerVip=$isPeerVip isGroupOwnerVip=$isGroupOwnerVip isNotificationAccount=$isNotificationAccount title=$title")
    }

    // Clamped so out-of-range scroll values cannot push the shadow, gradient or separator past
    // their limits.
    val safeScrollFraction = scrollFraction.coerceIn(0f, 1f)

    // Uses the raw fraction but clamps the result, giving the same 0 to 0.04 range; for example,
    // 0.5 gives 0.02 and any negative value gives 0.
    val scrollAlpha = (0.04f * scrollFraction).coerceIn(0f, 0.04f)
    // Starts at 0.04 with no scroll and grows linearly to 0.14 at full scroll; 0.5 gives 0.09.
    val gradientAlpha = (0.04f + 0.10f * safeScrollFraction).coerceIn(0f, 0.14f)
    // Ranges from 0 to 0.1, and the line is drawn only above 0.01, so the separator appears once
    // the clamped fraction passes 0.1.
    val separatorAlpha = (0.10f * safeScrollFraction).coerceIn(0f, 0.1f)

    // The shadow jumps from 0 to 2 dp once the clamped fraction passes 0.3, and it is tinted with
    // the small scrollAlpha.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .shadow(
                elevation = if (safeScrollFraction > 0.3f) 2.dp else 0.dp,
                ambientColor = Color.Black.copy(alpha = scrollAlpha),
                spotColor = Color.Black.copy(alpha = scrollAlpha)
            )
            .background(ChatTheme.TopBar.background.copy(alpha = 1f)),
        contentAlignment = Alignment.TopStart
    ) {
        // This overlay covers the whole bar. It starts as white at full gradientAlpha at the top,
        // drops to 15 percent of that at 45 percent of the height, and fades to transparent at the
        // bottom.
        Box(
            modifier = Modifier
                .matchParentSize()
                .background(
                    Brush.verticalGradient(
                        0f to Color.White.copy(alpha = gradientAlpha),
                        0.45f to Color.White.copy(alpha = gradientAlpha * 0.15f),
                        1f to Color.Transparent
                    )
                )
        )

        // Status-bar padding keeps the row and the banner below the system bar, while the outer
        // background and gradient still extend behind it.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(horizontal = 12.dp, vertical = 6.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // 单行布局：左侧内容 + 右侧图标
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // 返回按钮 — 36dp 圆形点击区域
                Box(
                    modifier = Modifier
                        .size(36.dp)
                        .clip(CircleShape)
                        .clickable { onBack() },
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = Iconsax.Outline.ArrowLeft2,
                        contentDescription = "返回",
                        modifier = Modifier.size(24.dp),
                        tint = ChatTheme.TopBar.iconTint
                    )
                }

                Spacer(modifier = Modifier.width(4.dp))

                // 头像区域（可点击）
                Box(
                    modifier = Modifier
                        .clip(CircleShape)
                        .clickable { onAvatarClick() }
                ) {
                    ChatTopBarAvatar(
                        faceURL = faceURL,
                        title = title,
                        isGroup = isGroupChat
                    )
                }

                Spacer(modifier = Modifier.width(12.dp))

                // 用户名 + 副标题区域（弹性宽度）
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.Start
                ) {
                    // nicknameFontSize receives the title's character count and five candidate
                    // sizes from 17 sp down to 12 sp; how a length maps to a size is decided
                    // there.
                    val titleLen = title.length
                    val nicknameFontSize = nicknameFontSize(
                        titleLen,
                        17.sp, 15.sp, 14.sp, 13.sp, 12.sp
                    )

                    // VIP 用户名
                    if (showVipTitle) {
                        // No baseColor is passed here, so titleColor has no effect on VIP titles.
                        com.telravo.app.core.ui.VipNicknameText(
                            text = title,
                            vip = isPeerVip,
                            vipLevel = peerVipLevel,
                            prettyVip = isPeerPrettyNumber,
                            modifier = Modifier.widthIn(max = 180.dp),
                            fontSize = nicknameFontSize,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    } else if (singlePrettyTitle || groupPrettyTitle) {
                        // 普通用户但为靓号：传 prettyVip = true
                        VipNicknameText(
                            text = title,
                            vip = false,
                            prettyVip = true,
                            modifier = Modifier.widthIn(max = 180.dp),
                            fontSize = nicknameFontSize,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            baseColor = titleColor
                        )
                    } else {
                        // All other titles use titleColor, are capped at 180 dp like the other
                        // branches, and are ellipsized on one line.
                        Text(
                            text = title,
                            modifier = Modifier.widthIn(max = 180.dp),
                            color = titleColor,
                            fontSize = nicknameFontSize,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }

                    // 副标题：有内容或者始终占位（单聊布局一致）
                    if (displaySubtitle.isNotBlank() || (isSingleChat && !isNotificationAccount)) {
                        // This block also runs for a blank subtitle in single chats that are not
                        // notification accounts, and MarqueeText then draws empty text so the
                        // row's height stays the same. Groups with a blank subtitle and
                        // notification accounts show no subtitle line.
                        Spacer(modifier = Modifier.height(2.dp))
                        // 群聊副标题可点击 → 查看群公告
                        val noticeClickModifier = if (isGroupChat) {
                            // Only group subtitles react to taps, by calling onNoticeClick; in
                            // single chats the modifier is empty.
                            Modifier.clickable { onNoticeClick() }
                        } else Modifier
                        Box(
                            modifier = Modifier
                                .clipToBounds() // 裁剪溢出元素，防止跑马灯跑到右侧图标
                                .then(noticeClickModifier)
                        ) {
                            // Gets an empty modifier; MarqueeText's own Box clips the text and
                            // fixes its height when it scrolls.
                            MarqueeText(
                                text = displaySubtitle,
                                color = ChatTheme.TopBar.statusText,
                                modifier = Modifier
                            )
                        }
                    }
                }

                // 右侧：按身份差异显示不同图标
                // - 通知账号：完全不显示
                // - 客服账号：完全不显示
                // - 单聊他人：视频通话 + 更多（hideCallAction 为 true 时隐藏视频通话）
                // - 群聊：仅更多
                if (!isNotificationAccount && !isCustomerService) {
                    // Notification and customer-service accounts skip the whole action area,
                    // including this spacer, so the weighted title column takes the freed width.
                    Spacer(modifier = Modifier.width(8.dp))

                    if (isGroupChat) {
                        // 群聊：仅更多
                        TopBarActionIcon(
                            icon = Iconsax.Outline.More,
                            description = "更多",
                            onClick = onMore
                        )
                    } else {
                        // 单聊普通用户：视频通话 + 更多（若 hideCallAction=true 隐藏视频通话）
                        if (!hideCallAction) {
                            // hideCallAction removes the video icon and its trailing spacer
                            // together, which leaves only More.
                            TopBarActionIcon(
                                icon = Iconsax.Outline.Video,
                                description = "通话",
                                onClick = onVideoCall
                            )
                            Spacer(modifier = Modifier.width(4.dp))
                        }
                        TopBarActionIcon(
                            icon = Iconsax.Outline.More,
                            description = "更多",
                            onClick = onMore
                        )
                    }
                }
            }

            // Composed below the title row inside the same padded column, so the banner shares the
            // horizontal padding and the scroll-driven background.
            banner?.invoke()
        }

        if (separatorAlpha > 0.01f) {
            // A half-dp white line pinned to the bottom edge of the outer Box, so it also runs
            // under the banner.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .align(Alignment.BottomCenter)
                    .height(0.5.dp)
                    .background(Color.White.copy(alpha = separatorAlpha))
            )
        }
    }
}

/**
 * Draws a 42 dp circular avatar. It shows the image from faceURL when that is not blank, and
 * otherwise a colored circle with the title's first character, or "?" when the title is empty.
 * Group and single chats use different placeholder colors.
 */
@Composable
private fun ChatTopBarAvatar(
    faceURL: String,
    title: String,
    isGroup: Boolean
) {
    // 有头像地址时加载图片，否则显示纯色背景 + 首字
    Box(
        modifier = Modifier
            .size(42.dp)
            .clip(CircleShape),
        contentAlignment = Alignment.Center
    ) {
        if (faceURL.isNotBlank()) {
            // Crop fills the square, so the parent's circular clip shows a full circle with no
            // empty edges.
            AsyncImage(
                model = faceURL,
                contentDescription = "${title}头像",
                modifier = Modifier.size(42.dp),
                contentScale = ContentScale.Crop
            )
        } else {
            Box(
                modifier = Modifier
                    .size(42.dp)
                    .background(if (isGroup) ChatTheme.TopBar.avatarPlaceholderGroupBg else ChatTheme.TopBar.avatarPlaceholderSingleBg),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = title.firstOrNull()?.toString() ?: "?",
                    color = if (isGroup) ChatTheme.TopBar.avatarPlaceholderGroupText else ChatTheme.TopBar.avatarPlaceholderSingleText,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}

/**
 * A 36 dp circular tap target, the same size as the back button, around a 20 dp icon tinted like
 * the rest of the bar.
 */
@Composable
private fun TopBarActionIcon(
    icon: ImageVector,
    description: String,
    onClick: () -> Unit
) {
    Box(
        modifier = Modifier
            .size(36.dp)
            .clip(CircleShape)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            imageVector = icon,
            contentDescription = description,
            modifier = Modifier.size(20.dp),
            tint = ChatTheme.TopBar.iconTint
        )
    }
}

/**
 * 跑马灯/滚动文本
 * 文本过长时循环向左滚动显示
 */
@Composable
private fun MarqueeText(
    text: String,
    color: Color,
    modifier: Modifier = Modifier
) {
    // 文本过短时直接显示 + 省略号
    if (text.length <= 12) {
        // The check counts characters, not measured width. Text of 12 or fewer characters never
        // scrolls and is ellipsized if it still does not fit, while 13 or more always scrolls even
        // when it would fit.
        Text(
            text = text,
            modifier = modifier,
            color = color,
            fontSize = 12.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        // Returning here keeps the infinite transition out of composition for short text.
        return
    }

    // 无限循环动画：向左移动
    val infiniteTransition = rememberInfiniteTransition(label = "marquee")
    // One cycle runs from 0 to -1 in text.length times 300 ms and then jumps back to 0; a 20
    // character subtitle takes 6000 ms per cycle.
    val offsetFraction by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = -1f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = text.length * 300, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "marqueeOffset"
    )

    // 使用Box约束可见区域，固定高度防止滚动时高度变化，裁剪溢出内容
    Box(
        modifier = modifier
            .clipToBounds() // 硬边缘裁剪
            .height(20.dp), // 固定高度，防跑出
        contentAlignment = Alignment.CenterStart
    ) {
        // 复制文本实现无缝滚动，之间用 4 空格间隔
        val marqueeText = "$text    $text    "
        // Unbounded width lets the doubled text measure its full length instead of being squeezed
        // to the Box width, so size.width below is the width of the whole string.
        Text(
            text = marqueeText,
            modifier = Modifier.wrapContentWidth(align = Alignment.Start, unbounded = true).graphicsLayer {
                // Half the doubled width is one copy plus its four-space gap, so at -1 the second
                // copy sits exactly where the first one began and the restart cannot be seen. If
                // the string measures 400 px, it slides from 0 to -200 px.
                translationX = offsetFraction * size.width * 0.5f
            },
            color = color,
            fontSize = 12.sp,
            maxLines = 1,
            softWrap = false,
            lineHeight = 18.sp // 固定 lineHeight，防撑高容器
        )
    }
}
