package com.telravo.app.features.shop

import androidx.compose.foundation.background
import androidx.compose.foundation.rememberScrollState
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
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telravo.app.core.ui.AppBottomSheet
import com.telravo.app.core.ui.registerImeTapRegion
import com.telravo.app.features.shop.components.ShopColors
import com.telravo.app.features.shop.components.clickableNoRipple
import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.ArrowRight2

// 顶层 composable：表单编辑区 + 行政区划选择 sheet

private val PhoneRegex = Regex("^\\d{11}$")

@Composable
private fun ShopFormField(
    label: String,
    value: String,
    placeholder: String,
    onValueChange: (String) -> Unit,
    maxLength: Int,
    keyboardType: KeyboardType = KeyboardType.Text,
    maxLines: Int = 1,
    filter: ((String) -> String)? = null,
    invalidHint: String? = null,
    showDivider: Boolean = true
) {
    Column(Modifier.fillMaxWidth()) {
        // Multi-line fields align to the top, and the label is pushed down 2dp to sit level with
        // the first text line.
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = if (maxLines > 1) Alignment.Top else Alignment.CenterVertically
        ) {
            Text(
                text = label,
                color = ShopColors.titleText,
                fontSize = 14.sp,
                modifier = Modifier.width(72.dp).padding(top = if (maxLines > 1) 2.dp else 0.dp)
            )
            Spacer(Modifier.width(8.dp))
            // The filter runs before the length check. An edit whose filtered result is longer
            // than maxLength is dropped whole, not cut short, so a paste that would overflow
            // leaves the field unchanged.
            BasicTextField(
                value = value,
                onValueChange = { newValue ->
                    val filtered = filter?.invoke(newValue) ?: newValue
                    if (filtered.length <= maxLength) onValueChange(filtered)
                },
                modifier = Modifier.weight(1f).registerImeTapRegion(),
                textStyle = TextStyle(color = ShopColors.titleText, fontSize = 14.sp),
                keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
                singleLine = maxLines <= 1,
                maxLines = maxLines,
                cursorBrush = SolidColor(ShopColors.accent),
                decorationBox = { inner ->
                    if (value.isEmpty()) {
                        // The placeholder is drawn only while the value is empty. inner() still
                        // runs afterwards, so the cursor stays visible over it.
                        Text(placeholder, color = ShopColors.hintText, fontSize = 14.sp)
                    }
                    inner()
                }
            )
        }
        // The 94dp start inset is the row's 14dp padding plus the 72dp label plus the 8dp spacer,
        // which lines the hint up with the input column.
        if (invalidHint != null) {
            Text(
                invalidHint,
                color = ShopColors.accent,
                fontSize = 11.sp,
                modifier = Modifier.padding(start = 94.dp, end = 14.dp, bottom = 8.dp)
            )
        }
        if (showDivider) {
            Box(
                Modifier
                    .fillMaxWidth()
                    .padding(start = 14.dp)
                    .height(0.5.dp)
                    .background(ShopColors.divider)
            )
        }
    }
}

@Composable
internal fun ShopFormSelector(
    label: String,
    value: String,
    placeholder: String,
    onClick: () -> Unit,
    showDivider: Boolean = true
) {
    Column(Modifier.fillMaxWidth()) {
        // The click is applied before the padding, so the whole padded row responds to taps.
        Row(
            modifier = Modifier.fillMaxWidth()
                .clickableNoRipple(onClick = onClick)
                .padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = label,
                color = ShopColors.titleText,
                fontSize = 14.sp,
                modifier = Modifier.width(72.dp)
            )
            Spacer(Modifier.width(8.dp))
            // ifBlank treats a whitespace-only value as empty, so it shows the placeholder in hint
            // colour.
            Text(
                text = value.ifBlank { placeholder },
                color = if (value.isBlank()) ShopColors.hintText else ShopColors.titleText,
                fontSize = 14.sp,
                modifier = Modifier.weight(1f)
            )
            Icon(
                Iconsax.Outline.ArrowRight2,
                contentDescription = null,
                tint = ShopColors.hintText,
                modifier = Modifier.size(16.dp)
            )
        }
        if (showDivider) {
            Box(
                Modifier
                    .fillMaxWidth()
                    .padding(start = 14.dp)
                    .height(0.5.dp)
                    .background(ShopColors.divider)
            )
        }
    }
}

/**
 * Single-choice sheet for one region level. The list is capped at 420dp and scrolls beyond that.
 * Tapping any row, including the one already selected, picks it and closes the sheet.
 */
@Composable
internal fun RegionPickerSheet(
    title: String,
    options: List<String>,
    selected: String,
    /** 历史自由填写值（不在官方行政区划里）；与某个选项相同时在该行给出提示。 */
    legacyValue: String,
    emptyHint: String,
    onPick: (String) -> Unit,
    onDismiss: () -> Unit
) {
    // dismiss is called after onPick, so the choice is delivered before the sheet closes.
    AppBottomSheet(title = title, onDismiss = onDismiss) { dismiss ->
        Column(
            modifier = Modifier.fillMaxWidth()
                .heightIn(max = 420.dp)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
                .padding(top = 4.dp)
        ) {
            // With regionOptions, a non-blank legacy value always makes the list non-empty, so
            // this hint shows only when there are no official options and no legacy value.
            if (options.isEmpty()) {
                Text(
                    emptyHint,
                    color = ShopColors.hintText,
                    fontSize = 13.sp,
                    lineHeight = 19.sp,
                    modifier = Modifier.padding(vertical = 20.dp)
                )
            }
            options.forEach { option ->
                val isSelected = option == selected
                // The vertical padding sits outside the background, which leaves a 4dp gap around
                // each row card. The click is applied before the inner padding, so the whole card
                // is the tap target.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 4.dp)
                        .background(
                            if (isSelected) ShopColors.accentSoft else ShopColors.cardBg,
                            RoundedCornerShape(10.dp)
                        )
                        .clickableNoRipple(
                            onClick = {
                                onPick(option)
                                dismiss()
                            }
                        )
                        .padding(horizontal = 14.dp, vertical = 13.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(
                            option,
                            color = ShopColors.titleText,
                            fontSize = 15.sp,
                            fontWeight = if (isSelected) FontWeight.Medium else FontWeight.Normal
                        )
                        // legacyValue comes from legacyValueOf. regionOptions appends that same
                        // value to the list, so the history note shows on exactly that appended
                        // row.
                        if (option == legacyValue) {
                            Spacer(Modifier.height(2.dp))
                            Text(
                                "历史填写值，不在标准行政区划里；保留它不影响下单",
                                color = ShopColors.hintText,
                                fontSize = 11.sp
                            )
                        }
                    }
                    if (isSelected) Text("✓", color = ShopColors.accent, fontSize = 15.sp)
                }
            }
            Spacer(Modifier.height(12.dp))
        }
    }
}

/**
 * 选项列表的合并：官方选项 + 当前选中的历史自由填写值（不在标准列表里时挂到列表末尾，
 * 让用户选中它而不是被强制换成别的值）。
 */
internal fun regionOptions(official: List<String>, current: String): List<String> =
    if (current.isNotBlank() && current !in official) official + current else official

/** 当前值是历史自由填写值时返回它（用于给选择行打「历史」提示），否则返回空字符串。 */
internal fun legacyValueOf(current: String, official: List<String>): String =
    if (current.isNotBlank() && current !in official) current else ""
