/*
 * Renders a chat bubble for a message that quotes an earlier one: the message's own text sits on
 * top, and a compact card below it previews the original message. QuoteMessageItem works out the
 * colours and the bubble shape from whether the current user sent the message. It turns the
 * quote's content type and text into a preview string through formatOriginPreview, then picks one
 * of two private card layouts. The thumbnail card is used only when a snapshot URL exists and the
 * type is one of the two codes that formatOriginPreview labels as picture and video; otherwise the
 * text-only card with a side bar is drawn. Tapping either card calls onJumpToOrigin with the
 * original client message ID, but only when the callback and a non-blank ID are both present.
 */
package com.telravo.app.features.chat.widgets.message_type

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.telravo.app.core.theme.ChatTheme
import com.telravo.app.features.chat.MessageContentType
import com.telravo.app.features.chat.MessageItemUI
import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.play

/**
 * 引用消息气泡:
 *  - 图片/视频引用: 左侧 48dp 原消息缩略图 + 文字预览
 *  - 文本引用: 左侧 2dp 色带 + 文字预览
 *
 * text 字段用于本消息自身正文, quoteInfo.originText/originSnapshotUrl 用于原消息预览.
 */
@Composable
fun QuoteMessageItem(
    item: MessageItemUI,
    onJumpToOrigin: ((String) -> Unit)? = null,
) {
    val isSelf = item.isSelf
    // quoteInfo may be null, and every later read goes through a safe call, so a message without
    // quote data still renders with type 0 and empty strings.
    val quote = item.quoteInfo

    val bubbleBg = if (isSelf) {
        Modifier.background(ChatTheme.SentBubble.gradientBrush)
    } else {
        Modifier.background(ChatTheme.ReceivedBubble.background)
    }
    // The zero-radius corner is the top corner on the sender's side: top-end for the user's own
    // messages and top-start for received ones.
    val shape = if (isSelf) {
        RoundedCornerShape(topStart = 16.dp, topEnd = 0.dp, bottomEnd = 16.dp, bottomStart = 16.dp)
    } else {
        RoundedCornerShape(topStart = 0.dp, topEnd = 16.dp, bottomEnd = 16.dp, bottomStart = 16.dp)
    }
    val textColor = if (isSelf) ChatTheme.SentBubble.textColor else ChatTheme.ReceivedBubble.textColor

    // 引用块颜色 (气泡内对比)
    val quoteBg = if (isSelf) Color.White.copy(alpha = 0.16f) else Color(0xFFF5F5F7)
    // On the user's own bubbles, translucent white is layered over the gradient so the quote card
    // contrasts with whatever colours the gradient has. Received bubbles use fixed opaque tones
    // instead.
    val quoteBar = if (isSelf) Color.White.copy(alpha = 0.85f) else ChatTheme.SentBubble.gradientStart
    val quoteName = if (isSelf) Color.White.copy(alpha = 0.95f) else Color(0xFF6366F1)
    val quoteText = if (isSelf) Color.White.copy(alpha = 0.78f) else Color(0xFF666666)

    // 本消息正文: 优先 quoteInfo.text, 为空时回落到 item.text
    val plainText = (quote?.text?.takeIf { it.isNotBlank() } ?: item.text)
    // When quote data is missing the type is 0, which matches no thumbnail check and no label in
    // formatOriginPreview, so the text-only card shows the original text or the generic label.
    val originContentType = quote?.originContentType ?: 0
    val originThumb = quote?.originSnapshotUrl.orEmpty()
    // 仅图片 (102) / 视频 (104) 且有缩略图地址时显示缩略图
    val showThumbnail = originThumb.isNotBlank()
        && (originContentType == 102 || originContentType == 104)
    // 原消息预览文本 ([图片] / [语音] / 实际文字)
    val originPreview = formatOriginPreview(originContentType, quote?.originText.orEmpty())

    // The clip comes before the background so the gradient is cut to the asymmetric shape. The
    // padding comes last so it falls inside the coloured area.
    val bubbleModifier = Modifier
        .widthIn(max = 260.dp)
        .clip(shape)
        .then(bubbleBg)
        .padding(horizontal = 12.dp, vertical = 10.dp)
    val originClientMsgID = quote?.originClientMsgID.orEmpty()
    // Example: if a callback is given but originClientMsgID is blank, openOriginClick is null and
    // the card gets a plain Modifier, so the card is not clickable at all.
    val openOriginClick: (() -> Unit)? = if (onJumpToOrigin != null && originClientMsgID.isNotBlank()) {
        // Keyed on both the callback and the ID, remember keeps the same lambda across
        // recompositions; a new callback or a new ID creates a new lambda.
        remember(onJumpToOrigin, originClientMsgID) { { onJumpToOrigin(originClientMsgID) } }
    } else null
    val openOriginModifier = if (openOriginClick != null) {
        Modifier.clickable(onClick = openOriginClick)
    } else Modifier

    Column(
        modifier = bubbleModifier,
    ) {
        // 本消息正文
        Text(
            text = plainText,
            color = textColor,
            fontSize = 14.sp,
            lineHeight = 20.sp,
        )
        // The 8dp gap is always laid out, even when plainText is empty.
        Spacer(Modifier.height(8.dp))
        // 引用块
        if (showThumbnail) {
            // isVideo is true only for 104, so a 102 quote shows the image without the play badge.
            // A blank nickname falls back to a fixed sender label.
            QuoteCardWithThumb(
                thumbUrl = originThumb,
                isVideo = originContentType == 104,
                senderName = quote?.originSenderNickname.orEmpty().ifBlank { "对方" },
                previewText = originPreview,
                quoteBg = quoteBg,
                quoteName = quoteName,
                quoteText = quoteText,
                modifier = openOriginModifier,
            )
        } else {
            // Picture or video quotes that have no snapshot URL also land here, and their preview
            // then shows the bracketed label instead of an image.
            QuoteCardTextOnly(
                senderName = quote?.originSenderNickname.orEmpty().ifBlank { "对方" },
                previewText = originPreview,
                quoteBg = quoteBg,
                quoteBar = quoteBar,
                quoteName = quoteName,
                quoteText = quoteText,
                modifier = openOriginModifier,
            )
        }
    }
}

@Composable
private fun QuoteCardWithThumb(
    thumbUrl: String,
    isVideo: Boolean,
    senderName: String,
    previewText: String,
    quoteBg: Color,
    quoteName: Color,
    quoteText: Color,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier comes first, so the clickable area covers the whole rounded card,
    // including its 6dp padding.
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .background(quoteBg)
            .padding(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // 48dp 缩略图
        Box(
            modifier = Modifier
                .size(48.dp)
                .clip(RoundedCornerShape(6.dp))
                .background(Color(0xFFEFEFF2)),
            contentAlignment = Alignment.Center,
        ) {
            // Crop fills the 48dp square without distortion and cuts off the edges of non-square
            // snapshots. The grey box background shows through while the image loads or if it
            // fails.
            AsyncImage(
                model = thumbUrl,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
            // The play badge is declared after the image, so it is drawn on top of it, centred by
            // the parent Box.
            if (isVideo) {
                Box(
                    modifier = Modifier
                        .size(22.dp)
                        .clip(CircleShape)
                        .background(Color(0x99000000)),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = Iconsax.Outline.play,
                        contentDescription = null,
                        modifier = Modifier.size(12.dp),
                        tint = Color.White,
                    )
                }
            }
        }
        Spacer(Modifier.width(10.dp))
        Column(
            modifier = Modifier.padding(vertical = 2.dp),
        ) {
            // The name is limited to one line and the preview to two, both ellipsized, which keeps
            // the card height bounded whatever the text length.
            Text(
                text = senderName,
                color = quoteName,
                fontSize = 11.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(2.dp))
            Text(
                text = previewText,
                color = quoteText,
                fontSize = 12.sp,
                lineHeight = 16.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Spacer(Modifier.width(4.dp))
    }
}

@Composable
private fun QuoteCardTextOnly(
    senderName: String,
    previewText: String,
    quoteBg: Color,
    quoteBar: Color,
    quoteName: Color,
    quoteText: Color,
    modifier: Modifier = Modifier,
) {
    // The Row has no padding. Vertical inset comes from the column padding and horizontal inset
    // from the spacers, so the bar sits flush against the rounded left edge.
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .background(quoteBg),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The bar has a fixed 34dp height instead of following the text column. With a two-line
        // preview the column (12dp padding, 2dp gap, two 16sp lines plus the name) is taller, and
        // the bar stays vertically centred.
        Box(
            modifier = Modifier
                .width(2.dp)
                .height(34.dp)
                .background(quoteBar),
        )
        Spacer(Modifier.width(8.dp))
        Column(modifier = Modifier.padding(vertical = 6.dp)) {
            Text(
                text = senderName,
                color = quoteName,
                fontSize = 11.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(2.dp))
            Text(
                text = previewText,
                color = quoteText,
                fontSize = 12.sp,
                lineHeight = 16.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Spacer(Modifier.width(10.dp))
    }
}

/**
 * The listed codes always yield a fixed bracketed label and ignore originText. Any other code,
 * including 0, shows originText, or a generic label when it is blank. Example: type 101 with "hi"
 * gives "hi", while type 103 with "hi" gives the voice label.
 */
private fun formatOriginPreview(contentType: Int, originText: String): String = when (contentType) {
    102 -> "[图片]"
    104 -> "[视频]"
    103 -> "[语音]"
    105 -> "[文件]"
    108 -> "[名片]"
    MessageContentType.LOCATION -> "[位置]"
    115 -> "[表情]"
    201 -> "[礼物]"
    else -> originText.ifBlank { "[消息]" }
}
