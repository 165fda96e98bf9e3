/*
 * Shows a modal dialog that collects a prompt of at most 120 characters and passes the trimmed
 * text to the caller on confirm. The text is held in local remembered state, and each edit is
 * truncated before it is stored. The counter and the confirm button are recomputed from that state
 * on every recomposition. The caller owns busy: while it is true, outside taps, back presses and
 * both buttons are ignored. Confirming does not close the dialog.
 */
package com.telravo.app.features.airole.edit

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.telravo.app.core.ui.registerImeTapRegion

/** 封面 Prompt 的字数上限。 */
private const val COVER_PROMPT_MAX = 120

/**
 * Prompt 输入弹窗：输入内容（最多 [COVER_PROMPT_MAX] 字）后点确认按钮回调 [onConfirm]。
 * [busy] 为 true 时按钮禁用、无法关闭，确认按钮显示「生成中…」。
 *
 * @param title 标题
 * @param hint 说明文案
 * @param placeholder 输入框为空时的占位文案
 * @param confirmText 确认按钮文案
 * @param busy 是否生成中
 * @param onConfirm 确认回调，入参为去除首尾空白后的输入内容
 * @param onDismiss 取消 / 关闭
 */
@Composable
fun AiPromptDialog(
  title: String,
  hint: String,
  placeholder: String,
  confirmText: String,
  busy: Boolean,
  onConfirm: (String) -> Unit,
  onDismiss: () -> Unit,
) {
  // Starts empty each time the dialog enters composition. It is kept across busy changes, so the
  // prompt stays visible while generation runs.
  var text by remember { mutableStateOf("") }
  // Outside taps and back presses reach this callback, and it drops them while busy.
  Dialog(
    onDismissRequest = { if (!busy) onDismiss() },
    properties = DialogProperties(usePlatformDefaultWidth = false),
  ) {
    // Turning off the platform width lets this chain size the card. On a 400dp screen it is capped
    // at 330dp, and the 28dp side padding leaves 274dp for content.
    Surface(
      modifier = Modifier.widthIn(max = 330.dp).fillMaxWidth().padding(horizontal = 28.dp),
      shape = RoundedCornerShape(16.dp),
      color = Color.White,
    ) {
      Column(modifier = Modifier.fillMaxWidth()) {
        Spacer(Modifier.height(20.dp))
        Text(title, color = Color(0xFF111827), fontSize = 17.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 20.dp))
        Spacer(Modifier.height(6.dp))
        Text(hint, color = Color(0xFF6B7280), fontSize = 12.sp, lineHeight = 17.sp, modifier = Modifier.padding(horizontal = 20.dp))
        Spacer(Modifier.height(14.dp))
        Box(
          modifier = Modifier.fillMaxWidth().height(88.dp).padding(horizontal = 20.dp)
            .clip(RoundedCornerShape(12.dp)).background(Color(0xFFF3F4F6))
            .padding(horizontal = 12.dp, vertical = 10.dp),
          contentAlignment = Alignment.TopStart,
        ) {
          // Drawn under the text field in the same Box, and shown only until the first character
          // is typed.
          if (text.isEmpty()) Text(placeholder, color = Color(0xFF9CA3AF), fontSize = 14.sp, lineHeight = 20.sp)
          // take(COVER_PROMPT_MAX) cuts oversize input, so pasting 150 characters keeps the first
          // 120. It counts UTF-16 chars, the same unit as the counter below.
          BasicTextField(
            value = text,
            onValueChange = { text = it.take(COVER_PROMPT_MAX) },
            modifier = Modifier.fillMaxWidth().registerImeTapRegion(),  // 注册 IME 点选区
            textStyle = TextStyle(color = Color(0xFF111827), fontSize = 14.sp, lineHeight = 20.sp),
            cursorBrush = SolidColor(Color(0xFF7C5CFF)),
          )
        }
        Spacer(Modifier.height(6.dp))
        // Shows, for example, "37/120". It is measured on the untrimmed text, so surrounding
        // spaces count.
        Text(
          text = "${text.length}/$COVER_PROMPT_MAX",
          color = Color(0xFF9CA3AF),
          fontSize = 11.sp,
          modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp),
        )
        Spacer(Modifier.height(14.dp))
        // A hairline divider that separates the input area from the button row.
        Box(Modifier.fillMaxWidth().height(0.5.dp).background(Color(0xFFE5E7EB)))
        Row(Modifier.fillMaxWidth().height(50.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
          // Disabled and greyed while busy, so the dialog can't be closed mid-generation.
          Box(Modifier.weight(1f).fillMaxHeight().clickable(enabled = !busy) { onDismiss() }, contentAlignment = Alignment.Center) {
            Text("取消", color = if (busy) Color(0xFFD1D5DB) else Color(0xFF6B7280), fontSize = 16.sp)
          }
          Box(Modifier.width(0.5.dp).fillMaxHeight().background(Color(0xFFE5E7EB)))
          // Enabled only when not busy and the text has non-whitespace. "   " keeps it disabled,
          // and "  cat " is sent as "cat". The label colour follows the same three states: busy,
          // ready or empty.
          Box(Modifier.weight(1f).fillMaxHeight().clickable(enabled = !busy && text.isNotBlank()) { onConfirm(text.trim()) }, contentAlignment = Alignment.Center) {
            Text(
              if (busy) "生成中…" else confirmText,
              color = if (busy) Color(0xFF9CA3AF) else if (text.isNotBlank()) Color(0xFF7C5CFF) else Color(0xFFD1D5DB),
              fontSize = 16.sp,
              fontWeight = FontWeight.Bold,
            )
          }
        }
      }
    }
  }
}
