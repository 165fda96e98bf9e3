/*
 * Renders a two-segment selector that chooses between PayPassChannel.SMS and PayPassChannel.EMAIL.
 * The segments sit side by side, with equal widths, inside a rounded gray track. The toggle keeps
 * no selection state of its own. The caller passes in `selected` and gets taps through `onSelect`,
 * and must pass the new value back in for the highlight to move. Each segment works out its
 * colors, font weight and clickability from `isSelected` and `enabled`. Only the selected segment
 * is painted with the file-level SelectedGradient.
 */
package com.telravo.app.features.profile.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 渠道切换：手机号 | 邮箱。1dp `#E5E7EB` 边框、`#F3F4F6` 背景、圆角 14；选中项
 * `#4A8FEF → #8DBEFA` 渐变、白字、SemiBold。 */
@Composable
fun PayPassChannelToggle(
    selected: PayPassChannel,
    onSelect: (PayPassChannel) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    // Modifier order matters here: padding(4.dp) comes after the border, so it insets both
    // segments 4dp inside the track.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(46.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(Color(0xFFF3F4F6), RoundedCornerShape(14.dp))
            .border(1.dp, Color(0xFFE5E7EB), RoundedCornerShape(14.dp))
            .padding(4.dp),
    ) {
        // Both segments get weight(1f), so they split the width left after the padding and the gap
        // equally. For example, a 300dp row gives (300 − 8 − 4) / 2 = 144dp each.
        ChannelItem(
            text = "手机号",
            isSelected = selected == PayPassChannel.SMS,
            enabled = enabled,
            modifier = Modifier.weight(1f),
            onClick = { onSelect(PayPassChannel.SMS) },
        )
        Spacer(Modifier.width(4.dp))
        ChannelItem(
            text = "邮箱",
            isSelected = selected == PayPassChannel.EMAIL,
            enabled = enabled,
            modifier = Modifier.weight(1f),
            onClick = { onSelect(PayPassChannel.EMAIL) },
        )
    }
}

/** 选中项：渐变背景（圆角 10）、白字、SemiBold；
 * 未选中：透明、灰字（禁用时更浅）、Medium。无点击指示效果，已选中或禁用时不可点击。 */
@Composable
private fun ChannelItem(
    text: String,
    isSelected: Boolean,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // Remembered so the same interaction source survives recompositions of this segment.
    val source = remember { MutableInteractionSource() }
    // fillMaxSize takes the 38dp height left by the row's 46dp minus 4dp padding on top and
    // bottom.
    Box(
        modifier = modifier
            .fillMaxSize()
            .clip(RoundedCornerShape(10.dp))
            .then(
                if (isSelected) Modifier.background(SelectedGradient, RoundedCornerShape(10.dp))
                else Modifier,
            )
            .clickable(
                interactionSource = source,
                indication = null,
                enabled = enabled && !isSelected,
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            color = when {
                // The selected check comes before the enabled check, so a disabled toggle still
                // shows its current choice in white on the gradient.
                isSelected -> Color.White
                !enabled -> Color(0xFF9CA3AF)
                else -> Color(0xFF374151)
            },
            fontSize = 14.sp,
            fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Medium,
        )
    }
}

/**
 * Built once and shared by every segment. With no offsets given, linearGradient runs diagonally
 * from the top-left to the bottom-right of the area it fills.
 */
private val SelectedGradient = Brush.linearGradient(
    listOf(Color(0xFF4A8FEF), Color(0xFF8DBEFA)),
)
