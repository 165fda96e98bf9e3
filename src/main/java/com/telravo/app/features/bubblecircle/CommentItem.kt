/*
 * Renders one circle comment as a Compose row and, under its text, a grid of attached images.
 * CommentItem uses parentId to decide whether the comment is top-level (avatar shown) or a reply
 * (indented, no avatar). It then stacks the nickname with a review badge, the body text, the image
 * grid and a footer of actions. Each action link and click target appears only when its callback
 * is non-null, so callers choose the available actions by passing or omitting lambdas.
 * CommentImageGrid lays the image list out as one square thumbnail or rows of two or three cells,
 * and reports taps by position in the list.
 */
package com.telravo.app.features.bubblecircle

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.telravo.app.api.model.CircleCommentItem
import com.telravo.app.core.ui.VipNicknameText

private val ContentColor = Color(0xFF111111)
private val NicknameGray = Color(0xFF8B8B8B)
private val MetaGray = Color(0xFF999999)
private val ReplyBlueGlow = Color(0x803B82F6)

/**
 * Every callback is optional; a null callback removes its click target or footer link entirely
 * rather than leaving a dead control.
 */
@Composable
fun CommentItem(
    item: CircleCommentItem,
    onDelete: (() -> Unit)? = null,
    onReport: (() -> Unit)? = null,
    onReplyClick: (() -> Unit)? = null,
    onUserClick: (() -> Unit)? = null,
    onOpenCommentImage: ((index: Int) -> Unit)? = null,
    /** 回复一级评论下子评论时展示「@被回复者」 */
    isReplyingToSubReply: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // A parentId of "0" marks a top-level comment; any other value is treated as a reply, which
    // drops the avatar and is indented instead.
    val isTopLevel = item.parentId == "0"
    val avatarColor = avatarColorFromUserId(item.userId)
    // The blank-nickname fallback guarantees displayName is never empty, so the avatar's take(1)
    // always has a letter to show.
    val displayName = item.user.nickname.ifBlank { "用户" }
    val avatarSize = 30.dp
    val contentStartPadding = 44.dp
    val subVerticalPadding = 4.dp

    Row(
        modifier = modifier.padding(vertical = subVerticalPadding),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.Start,
    ) {
        // Replies get a fixed 44dp leading gap in place of the 30dp avatar and its 10dp spacer.
        if (!isTopLevel) Spacer(modifier = Modifier.width(contentStartPadding))
        if (isTopLevel) {
            val avatarClick = if (onUserClick != null) Modifier.clickable(onClick = onUserClick) else Modifier
            Box(
                modifier = Modifier
                    .size(avatarSize)
                    .clip(CircleShape)
                    .then(avatarClick),
                contentAlignment = Alignment.TopStart,
            ) {
                // With no portrait URL, a circle filled with the color derived from userId is
                // shown, holding the first character of the display name.
                if (item.user.portrait.isNotBlank()) {
                    AsyncImage(
                        model = item.user.portrait,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                } else {
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(Color(avatarColor)),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            text = displayName.take(1),
                            color = Color.White,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
            }
            Spacer(modifier = Modifier.width(10.dp))
        }
        // The whole text column opens a reply when onReplyClick is set; the nickname's own
        // clickable sits inside it, so taps on the name go to onUserClick instead.
        val itemClick = if (onReplyClick != null) Modifier.clickable(onClick = onReplyClick) else Modifier
        Column(
            modifier = Modifier
                .weight(1f)
                .then(itemClick),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            val nicknameClick = if (onUserClick != null) Modifier.clickable(onClick = onUserClick) else Modifier
            Row(verticalAlignment = Alignment.CenterVertically) {
                VipNicknameText(
                    nickname = displayName,
                    isVip = item.user.isVip,
                    vipLevel = item.user.vipLevel,
                    isPrettyNumber = item.user.isPrettyNumber,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                    color = NicknameGray,
                    modifier = Modifier
                        .weight(1f)
                        .then(nicknameClick),
                )
                // Only the exact status "pending" shows the amber review badge; the 4dp
                // vertical-padding value is reused here as the gap width and corner radius.
                if (item.status == "pending") {
                    Spacer(modifier = Modifier.width(subVerticalPadding))
                    Text(
                        text = "审核中",
                        fontSize = 10.sp,
                        lineHeight = 12.sp,
                        color = Color(0xFFB45309),
                        modifier = Modifier
                            .clip(RoundedCornerShape(subVerticalPadding))
                            .background(Color(0xFFFFF3D6))
                            .padding(horizontal = 3.dp, vertical = 0.dp),
                    )
                }
            }
            // The @mention prefix needs all five conditions: a reply, the caller's flag, a
            // non-null replied-to user with a non-blank nickname, and a replied-to user who
            // differs from the author, so replying to oneself shows plain text.
            if (!isTopLevel && isReplyingToSubReply && item.replyUser != null && item.replyUser.nickname.isNotBlank() && item.replyUserId != item.userId) {
                val replyText = item.replyUser.nickname
                // The mention and the content are separate spans so only the "@name" part gets the
                // blue glow; the leading space in the second span separates them.
                val contentText = buildAnnotatedString {
                    withStyle(
                        SpanStyle(
                            color = ReplyBlue,
                            fontWeight = FontWeight.Medium,
                            shadow = Shadow(
                                color = ReplyBlueGlow,
                                offset = Offset.Zero,
                                blurRadius = 6f,
                            ),
                        ),
                    ) {
                        append("@$replyText")
                    }
                    withStyle(SpanStyle(color = ContentColor)) {
                        append(" ${item.content}")
                    }
                }
                Text(
                    text = contentText,
                    fontSize = 14.sp,
                    lineHeight = 20.sp,
                    modifier = Modifier.padding(top = 1.dp),
                )
            } else {
                Text(
                    text = item.content,
                    fontSize = 14.sp,
                    lineHeight = 20.sp,
                    color = ContentColor,
                    modifier = Modifier.padding(top = 1.dp),
                )
            }
            // The grid is skipped for an empty image list, so no 8dp top padding is added for
            // text-only comments.
            if (item.images.isNotEmpty()) {
                CommentImageGrid(
                    images = item.images,
                    onOpenImage = onOpenCommentImage,
                    modifier = Modifier.padding(top = 8.dp),
                )
            }
            Row(
                modifier = Modifier.padding(top = subVerticalPadding),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // The footer always shows createTime; the reply and report links each prefix " · "
                // so they read as one run after the time.
                Text(
                    text = item.createTime,
                    fontSize = 11.sp,
                    color = MetaGray,
                )
                if (onReplyClick != null) {
                    Text(
                        text = " · 回复",
                        fontSize = 11.sp,
                        color = MetaGray,
                        modifier = Modifier
                            .clickable(onClick = onReplyClick)
                            .padding(2.dp),
                    )
                }
                if (onReport != null) {
                    Text(
                        text = " · 举报",
                        fontSize = 11.sp,
                        color = MetaGray,
                        modifier = Modifier
                            .clickable(onClick = onReport)
                            .padding(2.dp),
                    )
                }
                // Delete is set apart by an 8dp spacer instead of a dot separator.
                if (onDelete != null) {
                    Spacer(modifier = Modifier.width(8.dp))
                    Text(
                        text = "删除",
                        fontSize = 11.sp,
                        color = MetaGray,
                        modifier = Modifier
                            .clickable(onClick = onDelete)
                            .padding(2.dp),
                    )
                }
            }
        }
    }
}

/**
 * Shows at most nine images; onOpenImage receives the image's index in the original list, which
 * matches because take(9) keeps the first nine in order.
 */
@Composable
private fun CommentImageGrid(
    images: List<String>,
    onOpenImage: ((index: Int) -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    val list = images.take(9)
    // Guards direct calls with an empty list so no empty Column is emitted.
    if (list.isEmpty()) return

    val gap = 6.dp
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(gap),
        horizontalAlignment = Alignment.Start,
    ) {
        // A single image is a square capped at 168dp wide instead of a stretched grid cell.
        if (list.size == 1) {
            val src = list[0]
            val clickSingle = if (onOpenImage != null) {
                // indication = null suppresses the ripple on the thumbnail, and the remembered
                // interaction source keeps tap state stable across recompositions.
                val singleInteractionSource = remember { MutableInteractionSource() }
                Modifier.clickable(
                    interactionSource = singleInteractionSource,
                    indication = null,
                    onClick = { onOpenImage(0) },
                )
            } else {
                Modifier
            }
            AsyncImage(
                model = src,
                contentDescription = "评论图片",
                modifier = Modifier
                    .widthIn(max = 168.dp)
                    .aspectRatio(1f)
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color(0xFFF3F4F6))
                    .then(clickSingle),
                contentScale = ContentScale.Crop,
            )
        } else {
            // Two or four images use two columns (a 2x1 or 2x2 block); every other count from 3 to
            // 9 uses three. For example, 4 images give two rows of two, and 5 give rows of 3 and
            // 2.
            val columns = when (list.size) {
                2, 4 -> 2
                else -> 3
            }
            // rowIndex counts emitted rows so each cell's global index can be rebuilt; for
            // example, the second cell of row 1 in a three-column grid is 1 * 3 + 1 = 4.
            var rowIndex = 0
            list.chunked(columns).forEach { rowItems ->
                val startIndex = rowIndex * columns
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(gap),
                    verticalAlignment = Alignment.Top,
                ) {
                    rowItems.forEachIndexed { colIndex, src ->
                        val globalIndex = startIndex + colIndex
                        val clickableModifier = if (onOpenImage != null) {
                            val gridInteractionSource = remember { MutableInteractionSource() }
                            Modifier.clickable(
                                interactionSource = gridInteractionSource,
                                indication = null,
                                onClick = { onOpenImage(globalIndex) },
                            )
                        } else {
                            Modifier
                        }
                        AsyncImage(
                            model = src,
                            contentDescription = "评论图片",
                            modifier = Modifier
                                .weight(1f)
                                .aspectRatio(1f)
                                .clip(RoundedCornerShape(8.dp))
                                .background(Color(0xFFF3F4F6))
                                .then(clickableModifier),
                            contentScale = ContentScale.Crop,
                        )
                    }
                    // A short last row is padded with weighted spacers, so its cells keep the same
                    // width as the full rows above. With 5 images in three columns, the second row
                    // gets one spacer.
                    repeat(columns - rowItems.size) {
                        Spacer(modifier = Modifier.weight(1f))
                    }
                }
                rowIndex += 1
            }
        }
    }
}
