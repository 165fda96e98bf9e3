/*
 * Maps a nickname's character count to a font size that shrinks in fixed steps as the name grows.
 */
package com.telravo.app.core.ui

import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

/**
 * 按字符数阶梯式选字号：≤4 用 [max]，5 / 6 / 7 分别用 [tier5] / [tier6] / [tier7]，更长用 [min]。
 */
fun nicknameFontSize(
  length: Int,
  max: TextUnit = 20.sp,
  tier5: TextUnit = 17.sp,
  tier6: TextUnit = 15.sp,
  tier7: TextUnit = 14.sp,
  min: TextUnit = 13.sp
): TextUnit = when {
  // Zero or negative lengths also take this branch and get max.
  length <= 4 -> max
  length == 5 -> tier5
  length == 6 -> tier6
  length == 7 -> tier7
  else -> min
}
