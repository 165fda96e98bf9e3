/*
 * Describes a text card template as plain data: background colors, card fill and border, and text
 * color, plus an optional pattern, tape strip, sticker, overall style, accent color and decoration
 * layer.
 */
package com.telravo.app.features.bubblecircle

import androidx.compose.ui.graphics.Color

/**
 * Only id, name, category and the five colors have no default, so a template is otherwise plain,
 * with no pattern, no tape, an empty sticker, PAPER style, no accent and NONE decor.
 */
data class PostTextCardTemplate(
    val id: String,
    val name: String,
    val category: String,
    val background: List<Color>,
    val cardColor: Color,
    val cardBorder: Color,
    val textColor: Color,
    val patternColor: Color = Color(0xFFEDEDED),
    val pattern: TextCardPattern = TextCardPattern.NONE,
    // 胶带效果
    val tape: Boolean = false,
    val tapeColor: Color = Color.White,
    // 装饰贴纸（空=无）
    val sticker: String = "",
    // 卡片整体视觉风格：纸张 / 拍立得 / 票根
    val style: TextCardStyle = TextCardStyle.PAPER,
    // 强调色，可为 null
    val accent: Color? = null,
    // 模板专属装饰层
    val decor: TextCardDecor = TextCardDecor.NONE
)
