package com.telravo.app.features.merchant.comment

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telravo.app.api.model.MerchantComment
import com.telravo.app.api.model.ShopComment
import com.telravo.app.core.ui.registerImeTapRegion
import com.telravo.app.features.shop.components.ShopColors
import com.telravo.app.features.shop.components.clickableNoRipple

/**
 * userName is a fixed label, never the buyer's real name. The anonymous label is used only when
 * isAnonymous is exactly 1; every other value gets the plain buyer label.
 */
internal fun MerchantComment.toHeaderComment(): ShopComment {
    return ShopComment(
        id = id,
        rating = rating,
        content = content,
        images = images,
        isAnonymous = isAnonymous,
        userName = if (isAnonymous == 1) "匿名买家" else "买家",
        createTime = createTime,
    )
}

@Composable
private fun MerchantReplyInputBar(
    value: String,
    sending: Boolean,
    bottomPadding: Dp,
    onValueChange: (String) -> Unit,
    onSend: () -> Unit,
) {
    // Blocks blank or whitespace-only replies and a second send while one is in flight. The same
    // flag drives the button colour and the tap guard.
    val canSend = value.isNotBlank() && !sending
    // bottomPadding goes after the background so the card colour fills that space too.
    Column(
        modifier = Modifier.fillMaxWidth().background(ShopColors.cardBg).padding(bottom = bottomPadding),
    ) {
        Box(modifier = Modifier.fillMaxWidth().height(0.5.dp).background(ShopColors.divider))
        // Bottom alignment keeps the send button level with the last line as the field grows to
        // its 110dp cap.
        Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 8.dp), verticalAlignment = Alignment.Bottom) {
            Box(
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 36.dp, max = 110.dp)
                    .background(ShopColors.tagBg, RoundedCornerShape(18.dp))
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                BasicTextField(
                    value = value,
                    onValueChange = onValueChange,
                    modifier = Modifier.fillMaxWidth().registerImeTapRegion(),
                    textStyle = TextStyle(color = ShopColors.titleText, fontSize = 13.sp),
                    maxLines = 5,
                    cursorBrush = SolidColor(ShopColors.accent),
                    decorationBox = { inner ->
                        if (value.isEmpty()) Text(text = "说点什么…", color = ShopColors.hintText, fontSize = 13.sp)
                        inner()
                    },
                )
            }
            Spacer(modifier = Modifier.width(8.dp))
            // The button stays clickable while disabled, so the tap handler checks canSend again
            // and ignores taps that arrive then.
            Box(
                modifier = Modifier
                    .height(36.dp)
                    .width(64.dp)
                    .background(if (canSend) ShopColors.accent else ShopColors.starEmpty, RoundedCornerShape(18.dp))
                    .clickableNoRipple(onClick = { if (canSend) onSend() }),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = if (sending) "发送中" else "发送",
                    color = ShopColors.cardBg,
                    fontSize = 13.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // Character counter, shown once the reply nears 500 characters
        if (value.length >= 450) {
            Text(
                text = "${value.length}/500",
                modifier = Modifier.fillMaxWidth().padding(start = 14.dp, top = 0.dp, end = 14.dp, bottom = 4.dp),
                color = ShopColors.hintText,
                fontSize = 10.sp,
            )
        }
    }
}
