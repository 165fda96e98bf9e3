/*
 * Renders shop product comments and their replies as Compose UI. ShopCommentItem lays out a header
 * row (portrait, nickname, star rating, time), then the text, image thumbnails and spec name. When
 * the caller passes a reply callback, it also adds an inline reply preview and an entry row that
 * hands the comment back to that callback. ShopCommentReplyRow draws one reply at full size and
 * shares the fallback nickname, merchant badge and line cap with the comment view. Compact mode
 * trims text and images and makes thumbnails non-tappable.
 */
package com.telravo.app.features.shop.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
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
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil3.compose.AsyncImage

import com.telravo.app.api.model.ShopComment
import com.telravo.app.api.model.ShopCommentReply
import com.telravo.app.features.chat.preview.MediaPreviewController
import com.telravo.app.features.shop.shopFormatDateTime

import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.ArrowRight2

/**
 * Shown for replies whose nickname is blank, both in the inline preview and in the full reply row;
 * top-level comments use their own inline fallback instead.
 */
private const val SHOP_REPLY_FALLBACK_NICKNAME = "荟音用户"

/**
 * Line cap for non-compact comment text and for every full reply row; anything longer is cut with
 * an ellipsis.
 */
private const val SHOP_COMMENT_CONTENT_MAX_LINES = 30

/**
 * With compact set, the text is limited to 3 lines and at most 3 thumbnails appear, none of them
 * tappable. A null onOpenReplies hides the whole reply section, even when the comment carries
 * replies.
 */
@Composable
internal fun ShopCommentItem(
    comment: ShopComment,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
    contentPadding: PaddingValues = PaddingValues(horizontal = 14.dp, vertical = 8.dp),
    onOpenReplies: ((ShopComment) -> Unit)? = null
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(contentPadding)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A blank portrait skips both the image and its trailing spacer, so the nickname
            // starts flush at the left edge.
            if (comment.portrait.isNotBlank()) {
                AsyncImage(
                    model = comment.portrait,
                    contentDescription = null,
                    modifier = Modifier
                        .size(22.dp)
                        .background(ShopColors.tagBg, CircleShape),
                    contentScale = ContentScale.Crop
                )
                Spacer(modifier = Modifier.width(6.dp))
            }

            // The weight makes the nickname take all remaining width, which pushes the rating and
            // time to the right; a long nickname is ellipsized rather than squeezing them.
            Text(
                text = comment.nickname.ifBlank { "匿名用户" },
                color = ShopColors.subText,
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f)
            )

            Spacer(modifier = Modifier.width(6.dp))

            // The value passed is ten times comment.rating, so a rating of 4 arrives as 40, along
            // with a 10.dp size and false as positional arguments.
            ShopStarRating(
                comment.rating * 10,
                10.dp,
                false
            )

            // The spacer sits inside the check, so no trailing gap is left when the time is
            // absent.
            if (comment.createTime.isNotBlank()) {
                Spacer(modifier = Modifier.width(6.dp))
                Text(
                    text = shopFormatDateTime(comment.createTime),
                    color = ShopColors.hintText,
                    fontSize = 10.sp,
                    maxLines = 1
                )
            }
        }

        if (comment.content.isNotBlank()) {
            Spacer(modifier = Modifier.height(5.dp))

            Text(
                text = comment.content,
                color = ShopColors.titleText,
                fontSize = 13.sp,
                lineHeight = 19.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = if (compact) 3 else SHOP_COMMENT_CONTENT_MAX_LINES
            )
        }

        if (comment.images.isNotEmpty()) {
            Spacer(modifier = Modifier.height(6.dp))

            // take(3) on a list shorter than 3 returns all of its items; non-compact mode shows
            // every image.
            val images = if (compact) comment.images.take(3) else comment.images

            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                images.forEachIndexed { index, url ->
                    ShopCommentThumb(
                        url = url,
                        shape = RoundedCornerShape(6.dp),
                        onClick = if (compact) {
                            null
                        } else {
                            { MediaPreviewController.showImages(comment.images, index) }
                        }
                    )
                }
            }
        }

        if (comment.specName.isNotBlank()) {
            Spacer(modifier = Modifier.height(5.dp))
            Text(
                text = comment.specName,
                color = ShopColors.hintText,
                fontSize = 11.sp
            )
        }

        if (onOpenReplies != null) {
            // The preview block appears only when replies exist, but the entry row below is always
            // added once a callback is given.
            if (comment.replies.isNotEmpty()) {
                Spacer(modifier = Modifier.height(6.dp))
                ShopCommentReplyPreview(replies = comment.replies)
            }
            Spacer(modifier = Modifier.height(6.dp))
            // The label switches to the total count when the server reports more replies than the
            // preview holds. For example, with replyCount 5 and 2 replies, it reads as view all 5.
            // Otherwise it is a plain reply label.
            ShopReplyEntry(
                text = if (comment.replyCount > comment.replies.size) {
                    "查看全部 ${comment.replyCount} 条回复"
                } else {
                    "回复"
                },
                onClick = { onOpenReplies(comment) }
            )
        }
    }
}

/**
 * Draws every reply it receives inside one tinted rounded block, with no limit on how many. Each
 * reply's text is capped at 2 lines.
 */
@Composable
private fun ShopCommentReplyPreview(
    replies: List<ShopCommentReply>
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(ShopColors.tagBg, RoundedCornerShape(6.dp))
            .padding(horizontal = 8.dp, vertical = 6.dp)
    ) {
        replies.forEachIndexed { index, reply ->
            if (index > 0) Spacer(modifier = Modifier.height(6.dp))

            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = reply.nickname.ifBlank { SHOP_REPLY_FALLBACK_NICKNAME },
                    color = ShopColors.subText,
                    fontSize = 11.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f, fill = false)
                )
                // Only an isMerchant value of exactly 1 shows the badge; any other number is
                // treated as a normal user.
                if (reply.isMerchant == 1) {
                    Spacer(modifier = Modifier.width(4.dp))
                    ShopMerchantBadge()
                }
            }

            Spacer(modifier = Modifier.height(2.dp))
            Text(
                text = reply.content,
                color = ShopColors.titleText,
                fontSize = 12.sp,
                lineHeight = 17.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2
            )
        }
    }
}

/**
 * An accent-colored label with a small arrow. The whole row is the tap target, via
 * clickableNoRipple, and the padding slightly enlarges that area.
 */
@Composable
private fun ShopReplyEntry(
    text: String,
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .clickableNoRipple(onClick)
            .padding(horizontal = 2.dp, vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = text,
            color = ShopColors.accent,
            fontSize = 11.sp,
            maxLines = 1
        )
        Spacer(modifier = Modifier.width(2.dp))
        Icon(
            imageVector = Iconsax.Outline.ArrowRight2,
            contentDescription = null,
            modifier = Modifier.size(10.dp),
            tint = ShopColors.accent
        )
    }
}

/**
 * A small accent label on a soft accent background, placed after a merchant reply's nickname.
 */
@Composable
private fun ShopMerchantBadge() {
    Text(
        text = "商家",
        color = ShopColors.accent,
        fontSize = 9.sp,
        modifier = Modifier
            .background(ShopColors.accentSoft, RoundedCornerShape(3.dp))
            .padding(horizontal = 4.dp, vertical = 1.dp)
    )
}

/**
 * Draws one reply at full size, for lists outside the comment card. Its portrait is slightly
 * smaller (20.dp versus 22.dp), and the time is pushed to the trailing edge.
 */
@Composable
internal fun ShopCommentReplyRow(
    reply: ShopCommentReply,
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(horizontal = 14.dp, vertical = 8.dp)
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(contentPadding)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (reply.portrait.isNotBlank()) {
                AsyncImage(
                    model = reply.portrait,
                    contentDescription = null,
                    modifier = Modifier
                        .size(20.dp)
                        .background(ShopColors.tagBg, CircleShape),
                    contentScale = ContentScale.Crop
                )
                Spacer(modifier = Modifier.width(6.dp))
            }

            Text(
                text = reply.nickname.ifBlank { SHOP_REPLY_FALLBACK_NICKNAME },
                color = ShopColors.subText,
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f, fill = false)
            )

            if (reply.isMerchant == 1) {
                Spacer(modifier = Modifier.width(4.dp))
                ShopMerchantBadge()
            }

            // This weighted spacer absorbs the leftover width. Together with fill = false on the
            // nickname, it keeps the badge next to the name and the time at the right edge.
            Spacer(modifier = Modifier.weight(1f))

            if (reply.createTime.isNotBlank()) {
                Text(
                    text = shopFormatDateTime(reply.createTime),
                    color = ShopColors.hintText,
                    fontSize = 10.sp,
                    maxLines = 1
                )
            }
        }

        if (reply.content.isNotBlank()) {
            Spacer(modifier = Modifier.height(5.dp))
            Text(
                text = reply.content,
                color = ShopColors.titleText,
                fontSize = 13.sp,
                lineHeight = 19.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = SHOP_COMMENT_CONTENT_MAX_LINES
            )
        }
    }
}

/**
 * A tappable thumbnail is 64.dp and a static one 62.dp. The shape only tints the background box
 * behind the cropped image.
 */
@Composable
private fun ShopCommentThumb(
    url: String,
    shape: Shape,
    onClick: (() -> Unit)?
) {
    Box(
        modifier = Modifier
            .size(if (onClick == null) 62.dp else 64.dp)
            .background(ShopColors.tagBg, shape)
            .then(
                if (onClick != null) {
                    Modifier.clickableNoRipple(onClick)
                } else {
                    Modifier
                }
            )
    ) {
        AsyncImage(
            model = url,
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )
    }
}
