/*
 * Shared Compose form pieces for merchant pages, styled from ShopColors. State is passed in and
 * changes go out through callbacks. Taps use clickableNoRipple, and buttons attach it only while
 * they are enabled, so a disabled button ignores taps entirely and does not just look dimmed.
 */
package com.telravo.app.features.merchant.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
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
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telravo.app.features.shop.components.ShopColors
import com.telravo.app.features.shop.components.ShopTopBar
import com.telravo.app.features.shop.components.clickableNoRipple

// ─────────────────────────────────────────────────────────────
// 商家端表单套件：字段、表单行、主/次按钮、错误行、提示块、协议行、
// 筛选标签、顶部栏。商城商家与团购商家 / 服务商页面共用。
// ─────────────────────────────────────────────────────────────

/** 商家端配色（其余颜色沿用 [ShopColors]） */
object MerchantColors {
    /**
     * Re-exposes ShopColors.accentSoft under the merchant name; the value is the same.
     */
    val accentSoft = ShopColors.accentSoft
}

/** 顶部栏：与商城一致 */
@Composable
fun MerchantTopBar(title: String, onBack: () -> Unit) {
    // Delegates to ShopTopBar unchanged, so merchant pages keep the same bar as the shop.
    ShopTopBar(title = title, onBack = onBack)
}

/** 表单行：上方标签，下方内容 */
@Composable
fun MerchantFormRow(label: String, content: @Composable ColumnScope.() -> Unit) {
    Column(modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
        Text(label, color = ShopColors.subText, fontSize = 13.sp)
        Spacer(Modifier.height(6.dp))
        content()
    }
}

/** 输入框：浅底圆角，空值时显示 placeholder；maxLines > 1 或 minLines > 1 时为多行 */
@Composable
fun MerchantField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String = "",
    modifier: Modifier = Modifier,
    keyboardType: KeyboardType = KeyboardType.Text,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    maxLines: Int = 1,
    minLines: Int = 1,
) {
    // The field is single-line only when both limits are at most 1. For example, maxLines=1 and
    // minLines=3 gives a multi-line field with maxLines = max(1, 3) = 3, keeping maxLines at least
    // minLines as BasicTextField requires.
    val singleLine = maxLines <= 1 && minLines <= 1
    Box(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 42.dp)
            .background(ShopColors.tagBg, RoundedCornerShape(8.dp))
            .padding(horizontal = 12.dp, vertical = 11.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        // The placeholder is drawn under the text field in the same Box and only while value is
        // empty.
        if (value.isEmpty()) {
            Text(placeholder, color = ShopColors.hintText, fontSize = 14.sp)
        }
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            singleLine = singleLine,
            maxLines = if (singleLine) 1 else maxOf(maxLines, minLines),
            minLines = minLines,
            keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
            visualTransformation = visualTransformation,
            textStyle = TextStyle(color = ShopColors.titleText, fontSize = 14.sp),
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

/** 主按钮：强调色；loading 时显示转圈，enabled=false 或 loading 时不可点 */
@Composable
fun MerchantPrimaryButton(
    text: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
    height: Int = 46,
    onClick: () -> Unit,
) {
    // Loading counts as inactive: the background dims to 45% alpha and no click handler is
    // attached.
    val active = enabled && !loading
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(height.dp)
            .background(
                if (active) ShopColors.accent else ShopColors.accent.copy(alpha = 0.45f),
                RoundedCornerShape(8.dp),
            )
            .then(if (active) Modifier.clickableNoRipple(onClick) else Modifier),
        contentAlignment = Alignment.Center,
    ) {
        // The spinner replaces the label while loading, inside the same fixed height.
        if (loading) {
            CircularProgressIndicator(Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
        } else {
            Text(text, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Medium)
        }
    }
}

/** 次按钮：白底描边；width 为空时铺满 */
@Composable
fun MerchantSecondaryButton(
    text: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    width: Int? = null,
    height: Int = 46,
    onClick: () -> Unit,
) {
    // A non-null width gives a fixed width in dp; null fills the row. When disabled, the text
    // turns to the hint color and no click handler is attached, but the background and border stay
    // the same.
    Box(
        modifier = modifier
            .then(if (width != null) Modifier.width(width.dp) else Modifier.fillMaxWidth())
            .height(height.dp)
            .background(ShopColors.cardBg, RoundedCornerShape(8.dp))
            .border(1.dp, ShopColors.starEmpty, RoundedCornerShape(8.dp))
            .then(if (enabled) Modifier.clickableNoRipple(onClick) else Modifier),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text,
            color = if (enabled) ShopColors.titleText else ShopColors.hintText,
            fontSize = 15.sp,
        )
    }
}

/** 错误行：空文案不显示 */
@Composable
fun MerchantErrorLine(text: String, modifier: Modifier = Modifier) {
    // isBlank also hides whitespace-only text, so the caller can pass "" or spaces to clear the
    // line.
    if (text.isBlank()) return
    Text(text, color = ShopColors.accent, fontSize = 12.sp, modifier = modifier.padding(vertical = 4.dp))
}

/** 提示块：浅色底，标题 + 说明 */
@Composable
fun MerchantNoticeBlock(title: String, body: String) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(ShopColors.accentSoft, RoundedCornerShape(10.dp))
            .padding(12.dp),
    ) {
        Text(title, color = ShopColors.accent, fontSize = 13.sp, fontWeight = FontWeight.Medium)
        // The body and its 4dp gap are left out when the body is blank, so a title-only block is
        // shorter.
        if (body.isNotBlank()) {
            Spacer(Modifier.height(4.dp))
            Text(body, color = ShopColors.subText, fontSize = 12.sp, lineHeight = 18.sp)
        }
    }
}

/** 协议行：勾选框 + 「我已阅读并同意《协议》」，点协议名打开 */
@Composable
fun MerchantAgreementRow(
    text: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    onOpen: () -> Unit,
) {
    // Both the box and the "我已阅读并同意" text send the inverted state through onCheckedChange. Only
    // the bracketed title calls onOpen.
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(vertical = 6.dp)) {
        Box(
            modifier = Modifier
                .size(16.dp)
                .background(if (checked) ShopColors.accent else ShopColors.cardBg, RoundedCornerShape(4.dp))
                .border(1.dp, if (checked) ShopColors.accent else ShopColors.hintText, RoundedCornerShape(4.dp))
                .clickableNoRipple { onCheckedChange(!checked) },
            contentAlignment = Alignment.Center,
        ) {
            if (checked) Text("✓", color = Color.White, fontSize = 11.sp)
        }
        Spacer(Modifier.width(6.dp))
        Text(
            "我已阅读并同意",
            color = ShopColors.subText,
            fontSize = 12.sp,
            modifier = Modifier.clickableNoRipple { onCheckedChange(!checked) },
        )
        // The caller passes the bare agreement name; the 《》 brackets are added here.
        Text("《$text》", color = ShopColors.accent, fontSize = 12.sp, modifier = Modifier.clickableNoRipple(onOpen))
    }
}

/** 筛选标签：选中为强调色浅底 */
@Composable
fun MerchantFilterChip(text: String, selected: Boolean, onClick: () -> Unit) {
    // background comes before clickable and padding, so the colored pill includes the padding and
    // the whole pill responds to taps.
    Text(
        text,
        color = if (selected) ShopColors.accent else ShopColors.subText,
        fontSize = 12.sp,
        fontWeight = if (selected) FontWeight.Medium else FontWeight.Normal,
        modifier = Modifier
            .background(if (selected) ShopColors.accentSoft else ShopColors.tagBg, RoundedCornerShape(14.dp))
            .clickableNoRipple(onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp),
    )
}
