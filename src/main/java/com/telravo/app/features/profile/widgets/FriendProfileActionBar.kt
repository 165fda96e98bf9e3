/*
 * Draws the action buttons on a friend's profile, choosing one of three layouts from the flags it
 * is given. A blocked user gets one unblock button. A pending incoming request gets an
 * accept/reject pair. Otherwise friends get a message button, optionally beside a follow button,
 * and non-friends get a smaller row of add and follow buttons. Every button is drawn by BarButton,
 * and the callbacks are passed straight through. The only state kept here is each button's
 * remembered interaction source.
 */
package com.telravo.app.features.profile.widgets

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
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
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.CloseCircle
import io.github.rabehx.iconsax.outline.Messages1
import io.github.rabehx.iconsax.outline.TickCircle

/**
 * The primary height is used for every top-level button and is BarButton's default; the secondary
 * height is used only in the add/follow row.
 */
val PROFILE_PRIMARY_BTN_HEIGHT = 52.dp
val PROFILE_SECONDARY_BTN_HEIGHT = 44.dp

private val BTN_SHAPE = RoundedCornerShape(16.dp)
private val BTN_GAP = 12.dp

/**
 * Both message buttons share this gradient.
 */
private val BrandGradient = Brush.horizontalGradient(
    listOf(Color(0xFF7C3AED), Color(0xFFEC4899)),
)
/**
 * These single colours are later wrapped in a two-stop gradient with equal stops, because
 * BarButton takes a Brush rather than a Color.
 */
private val AddBg = Color(0xFF6366F1)
private val FollowBg = Color(0xFFEEF0FF)
private val FollowText = Color(0xFF6366F1)
private val FollowedBg = Color(0xFFF1F5F9)
private val FollowedText = Color(0xFF94A3B8)
private val GhostBg = Color(0xFFF1F5F9)
private val GhostText = Color(0xFF64748B)
private val RejectBg = Color(0xFFF1F5F9)
private val RejectIcon = Color(0xFF94A3B8)

@Composable
fun FriendProfileActionBar(
    isFriend: Boolean,
    isFollowing: Boolean = false,
    isBlocked: Boolean = false,
    isAddingFriend: Boolean = false,
    hasPendingRequest: Boolean = false,
    hasSentRequest: Boolean = false,
    allowAddFriend: Boolean = true,
    allowFollow: Boolean = true,
    loaded: Boolean = true,
    onSendMessage: () -> Unit,
    onToggleFollow: () -> Unit = {},
    onAddFriend: () -> Unit = {},
    onRejectFriend: () -> Unit = {},
    onUnblockFriend: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(BTN_GAP),
    ) {
        // Branch order sets precedence: a blocked user who also has a pending request sees only
        // the unblock button.
        when {
            isBlocked -> {
                BarButton(
                    text = "取消拉黑",
                    background = Brush.horizontalGradient(
                        listOf(Color(0xFFF97316), Color(0xFFEF4444)),
                    ),
                    contentColor = Color.White,
                    onClick = onUnblockFriend,
                    height = PROFILE_PRIMARY_BTN_HEIGHT,
                )
            }

            hasPendingRequest -> {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(BTN_GAP),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The accept button calls onAddFriend, the same callback as the add button. It
                    // is disabled and shows a progress label while isAddingFriend is true, while
                    // the reject button stays enabled.
                    BarButton(
                        text = if (isAddingFriend) "处理中..." else "同意",
                        background = Brush.horizontalGradient(
                            listOf(Color(0xFF10B981), Color(0xFF34D399)),
                        ),
                        contentColor = Color.White,
                        onClick = onAddFriend,
                        modifier = Modifier.weight(1f),
                        icon = Iconsax.Outline.TickCircle,
                        height = PROFILE_PRIMARY_BTN_HEIGHT,
                        enabled = !isAddingFriend,
                    )
                    BarButton(
                        text = "拒绝",
                        background = Brush.horizontalGradient(listOf(RejectBg, RejectBg)),
                        contentColor = RejectIcon,
                        onClick = onRejectFriend,
                        modifier = Modifier.weight(1f),
                        icon = Iconsax.Outline.CloseCircle,
                        height = PROFILE_PRIMARY_BTN_HEIGHT,
                    )
                }
            }

            else -> {
                // While loaded is false or following is not allowed, the follow button is left out
                // and the message button alone takes the full width.
                if (isFriend) {
                    if (allowFollow && loaded) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(BTN_GAP),
                            verticalAlignment = Alignment.Top,
                        ) {
                            BarButton(
                                text = "发信息",
                                background = BrandGradient,
                                contentColor = Color.White,
                                onClick = onSendMessage,
                                modifier = Modifier.weight(1f),
                                icon = Iconsax.Outline.Messages1,
                                height = PROFILE_PRIMARY_BTN_HEIGHT,
                            )
                            BarButton(
                                text = if (isFollowing) "已关注" else "关注",
                                background = Brush.horizontalGradient(
                                    listOf(
                                        if (isFollowing) FollowedBg else FollowBg,
                                        if (isFollowing) FollowedBg else FollowBg,
                                    ),
                                ),
                                contentColor = if (isFollowing) FollowedText else FollowText,
                                onClick = onToggleFollow,
                                modifier = Modifier.weight(1f),
                                height = PROFILE_PRIMARY_BTN_HEIGHT,
                            )
                        }
                    } else {
                        BarButton(
                            text = "发信息",
                            background = BrandGradient,
                            contentColor = Color.White,
                            onClick = onSendMessage,
                            icon = Iconsax.Outline.Messages1,
                            height = PROFILE_PRIMARY_BTN_HEIGHT,
                        )
                    }
                }

                // This list only gets entries for non-friends, since both conditions below require
                // !isFriend; for friends it stays empty and no second row is drawn.
                val secondary = buildList {
                    // hasSentRequest shows the add button even when allowAddFriend or loaded is
                    // false. For example, with isFriend=false, allowAddFriend=false and
                    // hasSentRequest=true, the button appears with the waiting label and is
                    // disabled. The label checks hasSentRequest before isAddingFriend.
                    if (!isFriend && ((allowAddFriend && loaded) || hasSentRequest)) {
                        add(
                            SecondaryAction(
                                text = if (hasSentRequest) "等待验证" else if (isAddingFriend) "发送中..." else "添加",
                                enabled = !isAddingFriend && !hasSentRequest,
                                bg = AddBg,
                                fg = Color.White,
                                onClick = onAddFriend,
                            ),
                        )
                    }
                    // Unlike the add button, the follow button has no override and needs loaded to
                    // be true. The follow button stays enabled in both states, so one callback
                    // toggles it.
                    if (!isFriend && allowFollow && loaded) {
                        add(
                            SecondaryAction(
                                text = if (isFollowing) "已关注" else "关注",
                                enabled = true,
                                bg = if (isFollowing) FollowedBg else FollowBg,
                                fg = if (isFollowing) FollowedText else FollowText,
                                onClick = onToggleFollow,
                            ),
                        )
                    }
                }

                // For a non-friend with loaded=false and no sent request, the list is empty and
                // nothing is drawn under the when block.
                if (secondary.isNotEmpty()) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(BTN_GAP),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Every button gets weight 1f, so a single action fills the row and two
                        // actions each take half of the width left after the 12dp gap.
                        secondary.forEach { action ->
                            BarButton(
                                text = action.text,
                                background = Brush.horizontalGradient(listOf(action.bg, action.bg)),
                                contentColor = action.fg,
                                onClick = action.onClick,
                                modifier = Modifier.weight(1f),
                                height = PROFILE_SECONDARY_BTN_HEIGHT,
                                enabled = action.enabled,
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun BarButton(
    text: String,
    background: Brush,
    contentColor: Color,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    height: Dp = PROFILE_PRIMARY_BTN_HEIGHT,
    enabled: Boolean = true,
) {
    // Remembering keeps the same interaction source across recompositions. Together with
    // indication = null below, clicks show no ripple.
    val interaction = remember { MutableInteractionSource() }

    // Modifier order matters here. fillMaxWidth comes after any caller weight, so a weighted
    // button fills only its share. The shadow comes before clip so it is not clipped away. Clip
    // comes before background so the gradient follows the rounded corners. Padding comes after
    // clickable so the whole button, including its padding, responds to taps.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(height)
            .shadow(
                elevation = if (enabled) 4.dp else 0.dp,
                shape = BTN_SHAPE,
                ambientColor = Color(0x1A6366F1),
                spotColor = Color(0x1A6366F1),
            )
            .clip(BTN_SHAPE)
            .background(background)
            .clickable(
                interactionSource = interaction,
                indication = null,
                enabled = enabled,
                onClick = onClick,
            )
            .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon and its 8dp spacer are added together, so a button without an icon has only its
        // centered text.
        if (icon != null) {
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = contentColor,
            )
            Spacer(Modifier.width(8.dp))
        }
        Text(
            text = text,
            color = contentColor,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
