/*
 * Renders chat text with inline bold, italic and code spans. parseMarkdown turns the raw string
 * into an AnnotatedString in one left-to-right pass. MarkdownText caches that result for each
 * content value and shows it inside a SelectionContainer, so the text can be selected and copied.
 */
package com.telravo.app.features.chat.widgets

import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.sp
import com.telravo.app.features.chat.MessageItemUI

/**
 * 气泡里的轻量 Markdown：**粗体**、*斜体*、`代码`，其余按原文显示，可选中复制。
 * [jumpToOrigin] 留给引用跳转使用，纯文本内容不会触发。
 */
@Composable
fun MarkdownText(content: String, jumpToOrigin: (MessageItemUI) -> Unit, color: Color = Color(0xFF1A1A1A)) {
    // Parsing runs again only when content changes.
    val text = remember(content) { parseMarkdown(content) }
    SelectionContainer {
        Text(text, color = color, fontSize = 14.sp, lineHeight = 20.sp)
    }
}

private fun parseMarkdown(src: String): AnnotatedString = buildAnnotatedString {
    var i = 0
    while (i < src.length) {
        // "**" is tested before the single '*', so a double star opens bold rather than an empty
        // italic span.
        val (marker, style) = when {
            src.startsWith("**", i) -> "**" to SpanStyle(fontWeight = FontWeight.Bold)
            src[i] == '`' -> "`" to SpanStyle(fontFamily = FontFamily.Monospace, background = Color(0x1A000000))
            src[i] == '*' -> "*" to SpanStyle(fontStyle = FontStyle.Italic)
            else -> null to null
        }
        val end = if (marker != null) src.indexOf(marker, i + marker.length) else -1
        // A marker styles text only when a closing marker follows with at least one character in
        // between; otherwise only the current character is copied and scanning moves on. For "a
        // **b** c", the opener at index 2 finds its closer at 5, so "b" is bold and i jumps to 7.
        // An unclosed "**x" stays literal.
        if (marker != null && style != null && end > i + marker.length) {
            withStyle(style) { append(src.substring(i + marker.length, end)) }
            i = end + marker.length
        } else {
            append(src[i])
            i++
        }
    }
}
