/*
 * Holds two fixed key faces for the amount keypad, a delete icon and a confirm label, each kept as
 * a BoxScope composable lambda on a single object.
 */
@file:Suppress(
  "unused", "UNUSED_PARAMETER", "UNUSED_ANONYMOUS_PARAMETER",
  "ktlint:standard:max-line-length", "ktlint:standard:function-signature",
  "ktlint:standard:parameter-list-wrapping",
)

package com.telravo.app.core.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * [AmountKeypad] 按键内容的单例 lambda：不捕获任何状态，每次重组都复用同一实例。
 */
object ComposableSingletonsAmountKeypadKt {
  /**
   * Draws the DeleteKeyIcon vector at 22dp; the null content description marks the image as
   * decorative for accessibility services.
   */
  val deleteKeyIconLambda: @Composable BoxScope.() -> Unit = {
    Image(painter = rememberVectorPainter(DeleteKeyIcon), contentDescription = null, modifier = Modifier.size(22.dp))
  }
  /**
   * Renders the fixed confirm label in white at 16sp, semibold.
   */
  val confirmTextLambda: @Composable BoxScope.() -> Unit = {
    Text("确定", fontSize = 16.sp, fontWeight = FontWeight.SemiBold, color = Color.White)
  }
}
