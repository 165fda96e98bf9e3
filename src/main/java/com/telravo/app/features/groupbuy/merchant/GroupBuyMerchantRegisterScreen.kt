package com.telravo.app.features.groupbuy.merchant

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telravo.app.features.groupbuy.components.GroupBuyColors
import com.telravo.app.features.groupbuy.components.groupBuyClickable
import kotlinx.coroutines.flow.StateFlow

/** 获取验证码按钮：倒计时显示、发送中提示。 */
@Composable
fun GbMerchantSendCodeButton(
  enabled: Boolean,
  sending: Boolean,
  countdown: StateFlow<Int>,
  onClick: () -> Unit,
) {
  val sec by countdown.collectAsState()
  // "Sending" wins over the countdown, and e.g. 42 seconds left shows "42s".
  val text = when {
    sending -> "发送中"
    sec > 0 -> "${sec}s"
    else -> "获取验证码"
  }
  // Clickable only when enabled, the countdown has reached zero and nothing is sending; otherwise
  // no click handler is attached.
  val active = enabled && sec == 0 && !sending
  Box(
    modifier = Modifier
      .size(98.dp, 44.dp)
      .background(
        if (active) GroupBuyColors.accentSoft else GroupBuyColors.tagBg,
        RoundedCornerShape(10.dp),
      )
      .let { if (active) it.groupBuyClickable(onClick = onClick) else it },
    contentAlignment = Alignment.Center,
  ) {
    Text(text = text, fontSize = 13.sp, color = if (active) GroupBuyColors.accent else GroupBuyColors.hintText, maxLines = 1)
  }
}
