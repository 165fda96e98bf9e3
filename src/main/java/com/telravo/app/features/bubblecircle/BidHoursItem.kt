/*
 * Draws one selectable duration chip in a lazy list. The value at items[index] is compared with
 * the shared selected-duration state to choose gold or gray styling, and tapping the chip writes
 * that value back into the state. Every chip reads the same state, so a tap restyles both the old
 * and the new selection.
 */
package com.telravo.app.features.bubblecircle

import androidx.compose.ui.graphics.Color
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// 竞价置顶弹层配色：选中金色描边 + 浅金底。
internal val BidGold = Color(0xFFD9A441)
internal val BidSelectedBorder = BidGold
internal val BidSelectedBg = Color(0xFFFFF7E6)
internal val BidUnselectedBorder = Color(0xFFE5E7EB)
internal val BidUnselectedBg = Color.White
internal val BidTextPrimary = Color(0xFF111827)

@Composable
internal fun LazyItemScope.BidHoursItem(
  items: List<Int>,
  index: Int,
  selectedDuration: MutableState<Int>,
) {
  val hours = items[index]
  // Only chips whose value equals the state count as selected, so duplicate values in items would
  // all highlight together.
  val isSelected = hours == selectedDuration.value
  Box(
    modifier =
      Modifier.clip(RoundedCornerShape(20.dp))
        .border(
          width = if (isSelected) 1.5.dp else 1.dp,
          color = if (isSelected) BidSelectedBorder else BidUnselectedBorder,
          shape = RoundedCornerShape(20.dp),
        )
        .background(if (isSelected) BidSelectedBg else BidUnselectedBg)
        .clickable { selectedDuration.value = hours }
        .padding(horizontal = 14.dp, vertical = 8.dp),
    contentAlignment = Alignment.Center,
  ) {
    // Values under 24 show hours, whole multiples of 24 show days, and others show both: 6 gives
    // 6小时, 48 gives 2天, and 30 gives 1天6小时 (30/24=1, 30%24=6).
    Text(
      text = if (hours < 24) "${hours}小时" else if (hours % 24 == 0) "${hours / 24}天" else "${hours / 24}天${hours % 24}小时",
      color = if (isSelected) BidGold else BidTextPrimary,
      fontSize = 13.sp,
      fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal,
    )
  }
}
