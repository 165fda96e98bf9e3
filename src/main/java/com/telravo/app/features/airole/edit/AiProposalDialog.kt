/*
 * Shows an AI proposal in a modal card and leaves acting on it to the caller through two
 * callbacks. AiProposalDialog checks proposal.isCompose to pick a layout. In compose mode it
 * passes four strings to ProposalSection, which skips any that are blank. In edit mode it turns
 * targetField into a heading with fieldLabel and shows proposal.text below it. The buttons only
 * invoke onApply or onDismiss, so the dialog stays on screen until the caller stops composing it.
 */
package com.telravo.app.features.airole.edit

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/**
 * AI 提议审阅：生成模式展示整套设定四段；编辑模式只展示改写后的单字段文字。
 * 两种模式的内容都可选中复制（SelectionContainer），内容区最高 340dp，超出可滚动。
 */
@Composable
fun AiProposalDialog(
    proposal: AiProposal,
    onApply: () -> Unit,
    onDismiss: () -> Unit,
) {
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // The modifiers apply in order: the width is capped at 330dp, fills up to that cap, and
        // then loses 28dp on each side before the background is drawn. On a wide window the card
        // is 330 − 56 = 274dp; on a 300dp window it is 244dp.
        Surface(
            modifier = Modifier.widthIn(max = 330.dp).fillMaxWidth().padding(horizontal = 28.dp),
            shape = RoundedCornerShape(16.dp),
            color = Color.White,
        ) {
            Column(Modifier.fillMaxWidth()) {
                Spacer(Modifier.height(20.dp))
                Text(
                    if (proposal.isCompose) "AI 生成的设定" else "AI 润色结果",
                    color = Color(0xFF111827),
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(horizontal = 20.dp),
                )
                // The warning shows only when the proposal would replace existing input, and its
                // wording follows the mode.
                if (proposal.overwrites) {
                    Spacer(Modifier.height(8.dp))
                    val warn = if (proposal.isCompose) "点「使用」会覆盖你当前已填写的对应内容"
                               else "点「使用」会覆盖这个字段现在的内容"
                    Text(
                        warn,
                        color = Color(0xFFD97706),
                        fontSize = 12.sp,
                        lineHeight = 17.sp,
                        modifier = Modifier.padding(horizontal = 20.dp),
                    )
                }
                Spacer(Modifier.height(12.dp))

                SelectionContainer {
                    // heightIn comes before verticalScroll, so the 340dp cap limits the viewport
                    // while taller content scrolls. The padding comes after the scroll, so it
                    // belongs to the scrolled content.
                    Column(
                        modifier = Modifier
                            .heightIn(max = 340.dp)
                            .verticalScroll(rememberScrollState())
                            .padding(horizontal = 20.dp),
                    ) {
                        if (proposal.isCompose) {
                            ProposalSection("角色名", proposal.name)
                            ProposalSection("人设", proposal.persona)
                            ProposalSection("背景设定", proposal.worldview)
                            ProposalSection("开场白", proposal.openingLine)
                        } else {
                            // In edit mode the label comes from targetField, not from a fixed
                            // string, so an unrecognised key still gets a heading.
                            Text(
                                fieldLabel(proposal.targetField),
                                color = Color(0xFF6B7280),
                                fontSize = 12.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                            Spacer(Modifier.height(6.dp))
                            Text(
                                proposal.text,
                                color = Color(0xFF111827),
                                fontSize = 14.sp,
                                lineHeight = 21.sp,
                            )
                        }
                    }
                }
                Spacer(Modifier.height(18.dp))
                Box(Modifier.fillMaxWidth().height(0.5.dp).background(Color(0xFFE5E7EB)))
                Row(Modifier.fillMaxWidth().height(50.dp)) {
                    // Each button is a full-height cell with weight 1f, so the two halves split
                    // the 50dp row evenly. Cancel reuses onDismiss, which also handles back
                    // presses and taps outside the dialog.
                    Box(
                        modifier = Modifier.weight(1f).fillMaxHeight().clickable { onDismiss() },
                        contentAlignment = Alignment.Center,
                    ) { Text("取消", color = Color(0xFF6B7280), fontSize = 16.sp) }
                    Box(Modifier.width(0.5.dp).fillMaxHeight().background(Color(0xFFE5E7EB)))
                    Box(
                        modifier = Modifier.weight(1f).fillMaxHeight().clickable { onApply() },
                        contentAlignment = Alignment.Center,
                    ) { Text("使用", color = Color(0xFF7C5CFF), fontSize = 16.sp, fontWeight = FontWeight.Bold) }
                }
            }
        }
    }
}

@Composable
private fun ProposalSection(label: String, value: String) {
    // A blank value returns before any layout, so neither its label nor its 14dp bottom gap
    // appears. For example, an empty worldview leaves three sections in compose mode.
    if (value.isBlank()) return
    Column(Modifier.padding(bottom = 14.dp)) {
        Text(label, color = Color(0xFF6B7280), fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(4.dp))
        Text(value, color = Color(0xFF111827), fontSize = 14.sp, lineHeight = 21.sp)
    }
}

/**
 * Maps a field key to the label used in compose mode, and falls back to the generic "结果" for any
 * key not listed.
 */
private fun fieldLabel(field: String): String = when (field) {
    "name" -> "角色名"
    "persona" -> "人设"
    "worldview" -> "背景设定"
    "opening_line" -> "开场白"
    else -> "结果"
}
