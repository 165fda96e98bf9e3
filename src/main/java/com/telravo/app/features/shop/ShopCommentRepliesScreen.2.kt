package com.telravo.app.features.shop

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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telravo.app.core.ui.registerImeTapRegion
import com.telravo.app.features.shop.components.ShopColors
import com.telravo.app.features.shop.components.clickableNoRipple

@Composable
private fun ShopReplyInputBar(
  value: String,
  sending: Boolean,
  bottomPadding: Dp,
  onValueChange: (String) -> Unit,
  onSend: () -> Unit,
) {
  // Whitespace-only text cannot be sent, and sending blocks a second send until the caller clears
  // the flag.
  val canSend = value.isNotBlank() && !sending
  // Padding comes after background, so the card colour also fills the bottomPadding area below the
  // input row.
  Column(
    modifier = Modifier
      .fillMaxWidth()
      .background(ShopColors.cardBg)
      .padding(bottom = bottomPadding),
  ) {
    Box(Modifier.fillMaxWidth().height(0.5.dp).background(ShopColors.divider))
    // Bottom alignment keeps the send button level with the last line as the field grows toward
    // five lines.
    Row(
      modifier = Modifier
        .fillMaxWidth()
        .padding(horizontal = 10.dp, vertical = 8.dp),
      verticalAlignment = Alignment.Bottom,
    ) {
      // Growth stops at 110dp even if five lines of 13sp text would need more.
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
          singleLine = false,
          maxLines = 5,
          textStyle = TextStyle(
            color = ShopColors.titleText,
            fontSize = 13.sp,
          ),
          cursorBrush = SolidColor(ShopColors.accent),
          decorationBox = { inner ->
            if (value.isEmpty()) {
              // Shown only for an empty value, so a lone space already hides the hint.
              Text(
                text = "说点什么…",
                color = ShopColors.hintText,
                fontSize = 13.sp,
              )
            }
            inner()
          },
        )
      }
      Spacer(Modifier.width(8.dp))
      // The disabled state is enforced inside the handler rather than by dropping the click
      // modifier, so taps while blank or sending do nothing. Keyed on both inputs so a new onSend
      // or canSend rebuilds the lambda.
      val onClick = remember(canSend, onSend) { { if (canSend) onSend() } }
      Box(
        modifier = Modifier
          .height(36.dp)
          .width(64.dp)
          .background(
            if (canSend) ShopColors.accent else ShopColors.starEmpty,
            RoundedCornerShape(18.dp),
          )
          .clickableNoRipple(onClick = onClick),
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
    // Character counter, shown only when the input nears the limit
    if (value.length >= 450) {
      // For example, 480 characters shows "480/500".
      Text(
        text = "${value.length}/500",
        modifier = Modifier
          .fillMaxWidth()
          .padding(start = 14.dp, end = 14.dp, top = 0.dp, bottom = 4.dp),
        color = ShopColors.hintText,
        fontSize = 10.sp,
      )
    }
  }
}
