package com.telravo.app.features.airole.edit

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val InkBody = Color(0xFF4B5563)
private val InkFaint = Color(0xFFC0C4CC)
private val FieldBg = Color(0xFFF3F4F6)       // 淡色输入框 / 次按钮底

@Composable
internal fun BottomButton(
    label: String,
    primary: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The same source is kept across recompositions. With indication set to null, a press shows no
    // ripple.
    val interaction = remember { MutableInteractionSource() }
    // 点击回调按 enabled/onClick 缓存；禁用时点击不触发 onClick。
    val click = remember(enabled, onClick) { { if (enabled) onClick() } }
    // Clip comes before background so the fill is rounded too. A 24dp radius on a 48dp height
    // gives fully rounded ends.
    Box(
        modifier = modifier
            .height(48.dp)
            .clip(RoundedCornerShape(24.dp))
            .background(
                when {
                    // The disabled check comes first, so a disabled primary button shows grey
                    // instead of black.
                    !enabled -> Color(0xFFE5E7EB)
                    primary -> Color.Black
                    else -> FieldBg
                },
            )
            .clickable(interactionSource = interaction, indication = null, onClick = click),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = label,
            color = when {
                // Text colour follows the same order as the background: disabled wins over
                // primary.
                !enabled -> InkFaint
                primary -> Color.White
                else -> InkBody
            },
            fontSize = 15.sp,
            fontWeight = if (primary) FontWeight.SemiBold else FontWeight.Normal,
        )
    }
}
