package com.telravo.app.features.airole.edit

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telravo.app.core.ui.registerImeTapRegion

private val InkStrong = Color(0xFF111827)
private val InkHint = Color(0xFF9CA3AF)
private val Hairline = Color(0xFFE5E7EB)
private val Accent = Color(0xFF7C5CFF)

/** 一句话生成整套设定：输入灵感描述，点击生成。 */
@Composable
private fun ComposeIdeaCard(
    idea: String,
    onIdeaChange: (String) -> Unit,
    busy: Boolean,
    onGenerate: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(Color(0xFFF5F3FF))
            .padding(14.dp),
    ) {
        androidx.compose.foundation.layout.Row(verticalAlignment = Alignment.CenterVertically) {
            Text("✨", fontSize = 13.sp)
            Spacer(Modifier.width(6.dp))
            Text(
                "一句话生成整套设定",
                color = InkStrong,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
        Spacer(Modifier.height(10.dp))
        Box(
            modifier = Modifier.fillMaxWidth()
                .heightIn(min = 46.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(Color.White)
                .padding(horizontal = 12.dp, vertical = 10.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // The hint shows only for a truly empty string, not for whitespace. It sits under the
            // field in the same TopStart box, and its size and line height match the field's text
            // style so the two line up.
            if (idea.isEmpty()) {
                Text(
                    "例如：一个嘴硬心软的江湖郎中",
                    color = InkHint, fontSize = 14.sp, lineHeight = 20.sp,
                )
            }
            BasicTextField(
                value = idea,
                onValueChange = onIdeaChange,
                modifier = registerImeTapRegion(Modifier.fillMaxWidth()),
                textStyle = TextStyle(color = InkStrong, fontSize = 14.sp, lineHeight = 20.sp),
                cursorBrush = SolidColor(Accent),
            )
        }
        Spacer(Modifier.height(10.dp))
        // A whitespace-only idea counts as empty here. Busy always makes this false, so taps are
        // ignored until the current run finishes.
        val canGen = idea.isNotBlank() && !busy
        // The source is remembered so it survives recomposition. With indication set to null, taps
        // show no ripple.
        val genSrc = remember { MutableInteractionSource() }
        Box(
            modifier = Modifier.fillMaxWidth().height(42.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(
                    when {
                        busy -> Color(0xFF4B5563)
                        canGen -> Color.Black
                        else -> Hairline
                    },
                )
                .clickable(interactionSource = genSrc, indication = null) {
                    // The click area stays enabled even when generation isn't allowed, so this
                    // check is what ignores taps while busy or while the idea is blank.
                    if (canGen) onGenerate()
                },
            contentAlignment = Alignment.Center,
        ) {
            if (busy) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(
                        Modifier.size(12.dp), Color.White, strokeWidth = 1.5.dp,
                    )
                    Spacer(Modifier.width(8.dp))
                    Text("生成中…", color = Color.White, fontSize = 14.sp)
                }
            } else {
                Text(
                    "AI 生成",
                    color = if (canGen) Color.White else InkHint,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
        Spacer(Modifier.height(8.dp))
        Text(
            "生成结果会先给你确认，不会直接覆盖已经填好的内容",
            color = InkHint, fontSize = 10.sp, lineHeight = 14.sp,
        )
    }
}
