/*
 * Renders a nickname as Text with a style chosen from flags. The pretty-number gradient brush
 * comes first, then VIP red, then the caller's color. Synonym parameters resolve
 * first-non-null-wins. The remaining typography parameters pass straight to Text, which applies
 * them over the chosen style.
 */
package com.telravo.app.core.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit

/**
 * 昵称文本：VIP 用会员红显示，靓号用 Pretty Number 渐变显示（靓号优先），其余用 [color]。
 * 会员等级（[vipLevel] / vipType）只随调用方传入，不影响配色。
 * 昵称、会员、等级、靓号、颜色各有同义参数（text、vip、vipType、prettyNumber/prettyVip、baseColor）。
 */
@Composable
fun VipNicknameText(
    nickname: String = "",
    modifier: Modifier = Modifier,
    isVip: Boolean = false,
    vipLevel: Number? = null,
    isPrettyNumber: Boolean = false,
    color: Color = Color.Unspecified,
    fontSize: TextUnit = TextUnit.Unspecified,
    fontWeight: FontWeight? = null,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip,
    textAlign: TextAlign? = null,
    text: String? = null,
    vip: Boolean? = null,
    vipType: Number? = null,
    prettyNumber: Boolean? = null,
    prettyVip: Boolean? = null,
    baseColor: Color? = null,
) {
    val name = text ?: nickname
    // An explicit vip=false overrides isVip=true.
    val member = vip ?: isVip
    // For example, prettyNumber=false with isPrettyNumber=true resolves to false.
    val pretty = prettyNumber ?: prettyVip ?: isPrettyNumber
    val style = if (pretty) {
        // The brush style carries no color, so the gradient paints the text even when VIP is set.
        TextStyle(brush = rememberPrettyNumberGradientBrush())
    } else {
        // baseColor wins over color only for non-VIP names. The Unspecified default lets Text take
        // its color from the surrounding content color.
        TextStyle(color = if (member) VipNameColor else (baseColor ?: color))
    }
    Text(
        text = name,
        modifier = modifier,
        style = style,
        fontSize = fontSize,
        fontWeight = fontWeight,
        maxLines = maxLines,
        overflow = overflow,
        textAlign = textAlign,
    )
}

private val VipNameColor = Color(0xFFF43F5E)
