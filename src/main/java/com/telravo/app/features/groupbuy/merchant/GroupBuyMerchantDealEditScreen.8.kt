package com.telravo.app.features.groupbuy.merchant

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telravo.app.api.model.GroupBuyMerchantCategoryNode
import com.telravo.app.api.model.GroupBuyMerchantDeal
import com.telravo.app.features.groupbuy.components.GroupBuyColors
import com.telravo.app.features.groupbuy.components.groupBuyCardShape
import com.telravo.app.features.groupbuy.components.groupBuyClickable
import com.telravo.app.features.merchant.components.MerchantField

/**
 * Weekday bitmask, Monday at bit 0 through Sunday at bit 6, so all seven days together are 127.
 */
internal val GB_WEEKDAYS: List<Pair<String, Int>> = listOf(
    "一" to (1 shl 0), "二" to (1 shl 1), "三" to (1 shl 2), "四" to (1 shl 3),
    "五" to (1 shl 4), "六" to (1 shl 5), "日" to (1 shl 6),
)

/**
 * Builds the editable form from a saved deal. Every list is padded to one blank row when empty, so
 * the editor always has a row to show. Out-of-range or unset values fall back to defaults:
 * dealType outside 1..3 becomes 1, validDays of 0 or less becomes "180", and useWeekdays of 0
 * becomes 127 (every day).
 */
internal fun GroupBuyMerchantDeal.toForm(categories: List<GroupBuyMerchantCategoryNode>): GroupBuyMerchantDealForm {
    // 媒体类型：1 = 图片，2 = 视频
    val imageUrls = media
        .filter { it.type == 1 && it.url.isNotBlank() }
        .map { it.url }
    // Store ids come from stores when that list is non-empty, otherwise from storeIds. Blank ids
    // are dropped and duplicates collapse in the set.
    return GroupBuyMerchantDealForm(
        title = title,
        subtitle = subtitle,
        categoryId = categoryId,
        categoryName = findGbCategoryName(categories, categoryId),
        dealType = dealType.takeIf { it in 1..3 } ?: 1,
        coverUrl = coverUrl,
        mediaUrls = imageUrls,
        videoUrl = media.firstOrNull { it.type == 2 }?.url.orEmpty(),
        selectedStoreIds = (if (stores.isNotEmpty()) stores.map { it.id } else storeIds)
            .filter { it.isNotBlank() }
            .toSet(),
        contents = contents.map { group ->
            GbDealContentForm(
                groupName = group.groupName,
                items = group.items.map { item ->
                    GbDealItemForm(
                        name = item.name,
                        quantity = gbMerchantPlainNumber(item.quantity),
                        unit = item.unit.ifBlank { "份" },
                        priceInput = gbMerchantYuanInput(item.valueCents),
                    )
                }.ifEmpty { listOf(GbDealItemForm()) },
            )
        }.ifEmpty { listOf(GbDealContentForm()) },
        skus = skus.map { sku ->
            GbDealSkuForm(
                skuId = sku.id,
                skuCode = sku.skuCode,
                specName = sku.specName,
                priceInput = gbMerchantYuanInput(sku.salePriceCents),
                originalPriceInput = gbMerchantYuanInput(sku.originalPriceCents),
                stockInput = sku.stock.toString(),
                limitPerUserInput = sku.limitPerUser.toString(),
                codeQuantityInput = sku.totalUses.toString(),
                faceValueInput = gbMerchantYuanInput(sku.faceValueCents),
                thresholdInput = gbMerchantYuanInput(sku.thresholdCents),
            )
        }.ifEmpty { listOf(GbDealSkuForm()) },
        validityType = validityType,
        validDaysInput = if (validDays > 0) validDays.toString() else "180",
        validStartTime = gbMerchantTimeText(validStartTime).takeUnless { it == "-" }.orEmpty(),
        validEndTime = gbMerchantTimeText(validEndTime).takeUnless { it == "-" }.orEmpty(),
        timeRules = useTimeRules.map { GbDealTimeRuleForm(it.start, it.end) }.ifEmpty { listOf(GbDealTimeRuleForm()) },
        useWeekdays = useWeekdays.takeIf { it != 0 } ?: 127,
        holidayRule = holidayRule,
        maxPerOrderInput = maxPerOrder.toString(),
        limitPerUserInput = limitPerUser.toString(),
        limitPerDeviceInput = limitPerDevice.toString(),
        unusedRefundable = refundPolicy?.unusedRefundable ?: true,
        expireAutoRefund = refundPolicy?.expireAutoRefund ?: true,
        partialRefundEnabled = refundPolicy?.partialRefundEnabled ?: false,
        refundAuditMode = refundPolicy?.refundAuditMode ?: 1,
        reservationRequired = reservationRequired == 1,
        reservationAdvanceDaysInput = reservationAdvanceDays.toString(),
        purchaseNoticeInput = purchaseNotice.joinToString("\n"),
    )
}

/**
 * Depth-first, parent before children, and the first match wins. Returns "" when nothing matches.
 */
private fun findGbCategoryName(
    categories: List<GroupBuyMerchantCategoryNode>,
    id: String,
): String {
    // A blank id never matches, so the tree is not walked at all.
    if (id.isBlank()) return ""
    fun walk(nodes: List<GroupBuyMerchantCategoryNode>): String {
        for (node in nodes) {
            // node.id is compared through toString() because the form keeps category ids as
            // strings.
            if (node.id.toString() == id) return node.name
            val nested = walk(node.children)
            // A matching node whose name is blank is treated like a miss, so the search keeps
            // going.
            if (nested.isNotBlank()) return nested
        }
        return ""
    }
    return walk(categories)
}

/**
 * Renders a quantity without a trailing ".0": 2.0 gives "2" and 2.5 gives "2.5". NaN and infinity
 * become "1". Values beyond the Int range clamp in toInt(), fail the equality test, and keep
 * Double.toString, so 3e10 gives "3.0E10".
 */
private fun gbMerchantPlainNumber(value: Double): String = when {
    value.isNaN() || value.isInfinite() -> "1"
    value == value.toInt().toDouble() -> value.toInt().toString()
    else -> value.toString()
}

// ===========================================================================
// 通用表单积木
// ===========================================================================

@Composable
internal fun GbEditSection(
    title: String,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth()
            .background(GroupBuyColors.cardBg, groupBuyCardShape)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            title,
            color = GroupBuyColors.titleText,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
        )
        content()
    }
}

@Composable
internal fun GbEditNotice(text: String) {
    Text(
        text,
        modifier = Modifier.fillMaxWidth()
            .background(GroupBuyColors.accentSoft, RoundedCornerShape(10.dp))
            .padding(horizontal = 12.dp, vertical = 9.dp),
        color = GroupBuyColors.accent,
        fontSize = 12.sp,
        lineHeight = 18.sp,
    )
}

@Composable
internal fun GbFieldLabel(text: String, required: Boolean = false) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(text, color = GroupBuyColors.subText, fontSize = 13.sp)
        if (required) Text(" *", color = GroupBuyColors.accent, fontSize = 13.sp)
    }
}

/**
 * The label defaults to the hint text. It is clipped to one line so a long label cannot push the
 * field down.
 */
@Composable
private fun GbMiniField(
    value: String,
    hint: String,
    label: String = hint,
    modifier: Modifier = Modifier,
    keyboardType: KeyboardType = KeyboardType.Text,
    onValueChange: (String) -> Unit,
) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(label, color = GroupBuyColors.hintText, fontSize = 10.sp, maxLines = 1)
        MerchantField(value, onValueChange, hint, keyboardType = keyboardType)
    }
}

/** 选择器行：值 + 右箭头。 */
@Composable
internal fun GbSelectorRow(value: String, placeholder: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth()
            .background(GroupBuyColors.tagBg, RoundedCornerShape(10.dp))
            .groupBuyClickable(onClick)
            .padding(horizontal = 14.dp, vertical = 13.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            value,
            modifier = Modifier.weight(1f),
            color = if (placeholder) GroupBuyColors.hintText else GroupBuyColors.titleText,
            fontSize = 15.sp,
        )
        Text("›", color = GroupBuyColors.hintText, fontSize = 18.sp)
    }
}

/** 胶囊选中徽标;selected 用 accent soft + 边框。 */
@Composable
internal fun GbChip(text: String, selected: Boolean, compact: Boolean = false, onClick: () -> Unit) {
    // The selected and unselected looks share one shape. Padding is applied after the click
    // modifier, so the whole padded pill takes taps.
    Text(
        text,
        modifier = Modifier
            .then(
                if (selected) {
                    Modifier
                        .background(GroupBuyColors.accentSoft, RoundedCornerShape(14.dp))
                        .border(
                            0.5.dp,
                            GroupBuyColors.accentBorder,
                            RoundedCornerShape(14.dp),
                        )
                } else {
                    Modifier.background(GroupBuyColors.tagBg, RoundedCornerShape(14.dp))
                },
            )
            .groupBuyClickable(onClick)
            .padding(horizontal = if (compact) 9.dp else 12.dp, vertical = 6.dp),
        color = if (selected) GroupBuyColors.accent else GroupBuyColors.subText,
        fontSize = if (compact) 12.sp else 13.sp,
        maxLines = 1,
    )
}

/** 标签 + 是 / 否 一行（开关项）。 */
@Composable
internal fun GbChipRow(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.weight(1f), color = GroupBuyColors.subText, fontSize = 13.sp)
        // Tapping the chip that is already selected still calls onCheckedChange with the same
        // value.
        GbChip("是", selected = checked, compact = true) { onCheckedChange(true) }
        Spacer(Modifier.width(6.dp))
        GbChip("否", selected = !checked, compact = true) { onCheckedChange(false) }
    }
}

@Composable
internal fun GbSmallButton(text: String, danger: Boolean = false, onClick: () -> Unit) {
    Text(
        text,
        modifier = Modifier
            .background(if (danger) GroupBuyColors.accentSoft else GroupBuyColors.tagBg, RoundedCornerShape(14.dp))
            .groupBuyClickable(onClick)
            .padding(horizontal = 12.dp, vertical = 7.dp),
        color = if (danger) GroupBuyColors.accent else GroupBuyColors.titleText,
        fontSize = 12.sp,
    )
}

/** 类目选择弹窗：递归列出类目树。 */
@Composable
internal fun GbCategoryPickerDialog(
    categories: List<GroupBuyMerchantCategoryNode>,
    selectedId: String,
    onDismiss: () -> Unit,
    onSelect: (id: String, name: String) -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("取消") } },
        title = { Text("选择团购类目") },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth().heightIn(max = 400.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // Only the placeholder is shown here, because forEach below does nothing on an
                // empty list.
                if (categories.isEmpty()) {
                    Text("暂无可选类目", color = GroupBuyColors.hintText, fontSize = 13.sp)
                }
                categories.forEach { node -> GbCategoryOption(node, 0, selectedId, onSelect) }
            }
        },
    )
}

@Composable
private fun GbCategoryOption(
    node: GroupBuyMerchantCategoryNode,
    depth: Int,
    selectedId: String,
    onSelect: (id: String, name: String) -> Unit,
) {
    // Ids are compared as strings, the same way findGbCategoryName matches them.
    val selected = node.id.toString() == selectedId
    // Indent grows 16dp per level from an 8dp base, so depth 2 starts at 40dp.
    Row(
        modifier = Modifier.fillMaxWidth()
            .background(if (selected) GroupBuyColors.accentSoft else Color.Transparent, RoundedCornerShape(8.dp))
            .groupBuyClickable { onSelect(node.id.toString(), node.name) }
            .padding(start = (8 + depth * 16).dp, top = 9.dp, end = 8.dp, bottom = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            node.name,
            modifier = Modifier.weight(1f),
            color = if (selected) GroupBuyColors.accent else GroupBuyColors.titleText,
            fontSize = 14.sp,
        )
        if (selected) Text("已选", color = GroupBuyColors.accent, fontSize = 11.sp)
    }
    // Children are emitted right after their parent row, so the whole tree is always expanded.
    // Recursion has no depth limit.
    node.children.forEach { child -> GbCategoryOption(child, depth + 1, selectedId, onSelect) }
}

// ===========================================================================
// 文本校验
// ===========================================================================

private val GB_DATETIME_REGEX = Regex("""^\d{4}-\d{2}-\d{2}[ T]\d{2}:\d{2}(:\d{2})?$""")
/**
 * Accepts "yyyy-MM-dd HH:mm" with optional ":ss", separated by a space or 'T', after trimming.
 * Only the shape of each digit group is checked, so a month of 13 still passes.
 */
internal fun String.isGbDateTime(): Boolean = trim().matches(GB_DATETIME_REGEX)
/**
 * Does not validate. Input is trimmed and 'T' becomes a space, then a 16-character value (no
 * seconds) gets ":00" added, e.g. "yyyy-MM-ddTHH:mm" becomes "yyyy-MM-dd HH:mm:00". Any other
 * length is returned unchanged.
 */
internal fun String.normalizeGbDateTime(): String {
    val value = trim().replace('T', ' ')
    return when (value.length) {
        16 -> "$value:00" // yyyy-MM-dd HH:mm → 补秒
        else -> value
    }
}
