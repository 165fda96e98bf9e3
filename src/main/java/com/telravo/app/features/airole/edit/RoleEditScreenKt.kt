package com.telravo.app.features.airole.edit

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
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
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil3.compose.AsyncImage
import com.telravo.app.core.ui.registerImeTapRegion

import kotlin.text.isBlank

/*
 * This file shows part of RoleEditScreen.kt: the cover section of the role editor,
 * with the portrait preview, the prompt field and the row of cover actions.
 * Members used here, declared in other parts:
 *
 * @Composable
 * private fun CoverActionDivider()
 *
 * @Composable
 * private fun CoverAction(label: String, highlighted: Boolean, enabled: Boolean, onClick: () -> Unit, modifier: Modifier, loading: Boolean = false)
 */

@Composable
private fun CoverSection(
    coverUrl: String,
    isUploading: Boolean,
    isGenerating: Boolean,
    prompt: String,
    onPromptChange: (String) -> Unit,
    onGenerate: () -> Unit,
    onOpenLibrary: () -> Unit,
    onUpload: () -> Unit,
    onClear: () -> Unit,
) {
    // 上传或生成期间禁用封面操作
    val busy = isUploading || isGenerating
    // Generation needs a prompt with at least one non-whitespace character and no upload or
    // generation already running; a whitespace-only prompt leaves it disabled.
    val canGenerate = prompt.isNotBlank() && !busy
    Column(
        modifier = Modifier.fillMaxWidth(),
    ) {
        // ---- 标题行 ----
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) takes the remaining width, pushing the hint text to the right edge.
            Text(
                "形象",
                color = InkBody,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f),
            )
            Text("全屏流的背景图，不设则用头像兜底", color = InkFaint, fontSize = 11.sp)
        }
        Spacer(Modifier.height(8.dp))
        // ---- 预览：3:4 比例 ----
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(0.75f)
                .clip(RoundedCornerShape(14.dp))
                .background(FieldBg),
            contentAlignment = Alignment.Center,
        ) {
            // A blank or whitespace-only URL is never handed to the image loader; the empty-state
            // text shows instead.
            if (coverUrl.isNotBlank()) {
                AsyncImage(
                    model = coverUrl,
                    contentDescription = "角色形象",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit,  // 完整显示，不被裁切
                )
            } else {
                Text("还没有形象", color = InkHint, fontSize = 13.sp)
            }
            // 生成/上传中：蒙层 + 提示
            if (busy) {
                // Declared after the image in the same Box, so it draws on top and dims the
                // preview at 55% black.
                Box(
                    Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.55f)),
                    contentAlignment = Alignment.Center,
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(22.dp),
                            color = AccentSoft,
                            strokeWidth = 2.dp,
                        )
                        Spacer(Modifier.height(10.dp))
                        // busy means one of the two flags is set, so when not generating this is
                        // the upload case; if both are true, the generating text wins.
                        Text(
                            text = if (isGenerating) "AI 正在画，约 20 秒…" else "上传中…",
                            color = Color.White.copy(alpha = 0.8f),
                            fontSize = 12.sp,
                        )
                    }
                }
            }
            // 有图时才显示清除角标
            if (coverUrl.isNotBlank() && !busy) {
                // Hidden while busy, so the cover cannot be cleared while an upload or generation
                // is still running. The 999dp radius on a 26dp box renders a circle, and
                // indication = null removes the press ripple.
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd).padding(8.dp)
                        .size(26.dp).clip(RoundedCornerShape(999.dp))
                        .background(Color.Black.copy(alpha = 0.45f))
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                            onClick = onClear,
                        ),
                    contentAlignment = Alignment.Center,
                ) { Text("✕", color = Color.White.copy(alpha = 0.88f), fontSize = 12.sp) }
            }
        }
        Spacer(Modifier.height(10.dp))
        // ---- Prompt 输入框：多行可换行，不是单行小方块 ----
        // heightIn 给最小高度但允许自动长高，输入/粘贴长描述不会把文字挤出框外
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 44.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(FieldBg)
                .padding(horizontal = 12.dp, vertical = 10.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // 占位符在前、输入框在后（同层）：输入文字压在占位之上，不会被吞。
            if (prompt.isEmpty()) {
                // Uses isEmpty rather than isBlank, so typing only spaces hides the placeholder
                // even though generation stays disabled. Its 13sp/19sp text style matches the
                // field so the hint lines up with typed text.
                Text(
                    "描述你想要的画面，例如：夜晚的天台，霓虹灯牌下的少年背影",
                    color = InkHint,
                    fontSize = 13.sp,
                    lineHeight = 19.sp,
                )
            }
            BasicTextField(
                value = prompt,
                onValueChange = onPromptChange,
                modifier = Modifier.fillMaxWidth().registerImeTapRegion(),
                textStyle = TextStyle(color = InkStrong, fontSize = 13.sp, lineHeight = 19.sp),
                cursorBrush = SolidColor(Accent),
            )
        }
        Spacer(Modifier.height(8.dp))
        // ---- 操作按钮行：平分宽度 ----
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(42.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(FieldBg),
        ) {
            // Generating takes priority in the label; otherwise the label depends on whether a
            // cover exists. It is enabled only through canGenerate, so an empty prompt disables it
            // even when idle.
            CoverAction(
                label = if (isGenerating) "生成中…" else if (coverUrl.isBlank()) "AI 生成" else "重新生成",
                highlighted = true,
                enabled = canGenerate,
                onClick = onGenerate,
                modifier = Modifier.weight(1f),
                loading = isGenerating,
            )
            CoverActionDivider()
            // Disabled while busy, like the upload action, so only one cover change runs at a
            // time.
            CoverAction(
                label = "我的库",
                highlighted = false,
                enabled = !busy,
                onClick = onOpenLibrary,
                modifier = Modifier.weight(1f),
            )
            CoverActionDivider()
            CoverAction(
                label = if (isUploading) "上传中…" else "上传",
                highlighted = false,
                enabled = !busy,
                onClick = onUpload,
                modifier = Modifier.weight(1f),
            )
        }
    }
}

// ==================== 色板 ====================

private val InkStrong = Color(0xFF111827)
private val InkBody = Color(0xFF4B5563)
private val InkHint = Color(0xFF9CA3AF)
private val InkFaint = Color(0xFFC0C4CC)
private val FieldBg = Color(0xFFF3F4F6)
private val Accent = Color(0xFF7C5CFF)
private val AccentSoft = Color(0xFFB388FF)
