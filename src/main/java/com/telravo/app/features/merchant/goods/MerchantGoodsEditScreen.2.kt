package com.telravo.app.features.merchant.goods

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telravo.app.api.model.MerchantCategory
import com.telravo.app.core.ui.AppBottomSheet
import com.telravo.app.features.merchant.components.MerchantField
import com.telravo.app.features.shop.components.ShopColors
import com.telravo.app.features.shop.components.clickableNoRipple
import com.telravo.app.features.shop.components.shopCardShape

@Composable
private fun CategoryPickerSheet(
    categories: List<MerchantCategory>,
    currentId: Long,
    onPick: (MerchantCategory) -> Unit,
    onDismiss: () -> Unit,
) {
    AppBottomSheet(title = "选择商品分类", onDismissRequest = onDismiss) { dismiss ->
        Column(
            Modifier
                .fillMaxWidth()
                .heightIn(max = 420.dp)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
                .padding(top = 4.dp),
        ) {
            // With no categories, this notice is the only row. The loop below then draws nothing.
            if (categories.isEmpty()) {
                Text(
                    text = "平台还没有可用的分类，请联系平台运营",
                    modifier = Modifier.padding(vertical = 20.dp),
                    color = ShopColors.hintText,
                    fontSize = 13.sp,
                )
            }
            categories.forEach { category ->
                val selected = category.idOrZero == currentId
                Row(
                    modifier = clickableNoRipple(
                        Modifier
                            .fillMaxWidth()
                            .padding(vertical = 4.dp)
                            .background(
                                if (selected) ShopColors.tagBg else ShopColors.cardBg,
                                RoundedCornerShape(10.dp),
                            ),
                    ) {
                        // The pick is reported before the sheet closes, so the caller sees the
                        // choice even if dismissing tears this content down.
                        onPick(category)
                        dismiss()
                    }.padding(horizontal = 14.dp, vertical = 13.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = category.name,
                        modifier = Modifier.weight(1f),
                        color = ShopColors.titleText,
                        fontSize = 15.sp,
                    )
                    // Hidden categories can still be tapped and picked. This label is the only
                    // thing that tells them apart.
                    if (!category.isSelectable) {
                        Text("平台已隐藏", color = ShopColors.hintText, fontSize = 11.sp)
                    }
                    if (selected) {
                        Text("✓", color = ShopColors.accent, fontSize = 15.sp)
                    }
                }
            }
            Spacer(Modifier.height(12.dp))
        }
    }
}

// ---------------------------------------------------------------------------
// 多规格编辑器
// ---------------------------------------------------------------------------

/**
 * 规格组编辑器。每个规格组形如「颜色: [红][蓝]」。组名和值的修改只通过
 * [onChange] 回写父级数据；每组待添加的输入文本按组下标暂存在本地。
 */
@Composable
private fun SpecGroupsEditor(
    groups: List<MerchantSpecGroup>,
    onChange: (List<MerchantSpecGroup>) -> Unit,
) {
    // Pending add-text is keyed by the group's position in groups, not by the group itself. A
    // missing key reads as empty text, so a newly appended group starts with a blank input.
    var inputs by remember { mutableStateOf<Map<Int, String>>(emptyMap()) }

    Column(Modifier.fillMaxWidth()) {
        groups.forEachIndexed { groupIndex, group ->
            val itemText = inputs[groupIndex].orEmpty()
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(vertical = 4.dp)
                    .background(ShopColors.tagBg.copy(alpha = 0.5f), RoundedCornerShape(10.dp))
                    .padding(10.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.weight(1f)) {
                        MerchantField(
                            value = group.name,
                            onValueChange = { newName ->
                                val list = groups.toMutableList()
                                list[groupIndex] = group.copy(name = newName)
                                onChange(list)
                            },
                            hint = "规格组名，如「颜色」",
                        )
                    }
                    Spacer(Modifier.width(8.dp))
                    SmallAction(text = "删除组", danger = true) {
                        val list = groups.toMutableList()
                        // Only groups is reindexed. The inputs map keeps its old positions, so
                        // each stored entry stays with the index, not with the group it was typed
                        // for.
                        list.removeAt(groupIndex)
                        onChange(list)
                    }
                }
                Spacer(Modifier.height(8.dp))
                // 已有值：用横向可滚动"药丸"展示，点 × 删除
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // This hint sits in the same scrolling row as the values and shows only while
                    // the list is empty.
                    if (group.values.isEmpty()) {
                        Text(
                            text = "还没有值，在下面添加",
                            color = ShopColors.hintText,
                            fontSize = 12.sp,
                        )
                    }
                    group.values.forEach { value ->
                        Row(
                            modifier = Modifier
                                .background(ShopColors.cardBg, RoundedCornerShape(14.dp))
                                .padding(start = 10.dp, top = 5.dp, end = 6.dp, bottom = 5.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(value, color = ShopColors.titleText, fontSize = 13.sp)
                            Spacer(Modifier.width(4.dp))
                            Text(
                                text = "×",
                                modifier = clickableNoRipple(Modifier.size(18.dp)) {
                                    val list = groups.toMutableList()
                                    // List minus an element drops only its first occurrence. Since
                                    // adding rejects duplicates, that is the only copy here.
                                    list[groupIndex] = group.copy(values = group.values - value)
                                    onChange(list)
                                },
                                color = ShopColors.hintText,
                                fontSize = 14.sp,
                            )
                        }
                    }
                }
                Spacer(Modifier.height(8.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.weight(1f)) {
                        // Typing writes only this group's entry. The other groups' pending text is
                        // kept.
                        MerchantField(
                            value = itemText,
                            onValueChange = { v ->
                                inputs = inputs + (groupIndex to v)
                            },
                            hint = "加一个值，如「红」",
                        )
                    }
                    Spacer(Modifier.width(8.dp))
                    SmallAction(text = "添加") {
                        // If the trimmed text is empty, nothing happens and the typed text stays
                        // in the field.
                        val v = itemText.trim()
                        if (v.isNotEmpty()) {
                            // Values are compared exactly after trimming, so "红" and " 红 " count
                            // as the same value. A duplicate leaves groups unchanged and only
                            // clears the input. This means values added here stay unique within a
                            // group.
                            if (group.values.contains(v)) {
                                inputs = inputs + (groupIndex to "")
                            } else {
                                val list = groups.toMutableList()
                                list[groupIndex] = group.copy(values = group.values + v)
                                onChange(list)
                                inputs = inputs + (groupIndex to "")
                            }
                        }
                    }
                }
            }
        }
        Spacer(Modifier.height(6.dp))
        SmallAction(text = "＋ 添加规格组") {
            // A new group starts with an empty name and no values. Saving it as-is is left to the
            // caller to accept or reject.
            onChange(groups + MerchantSpecGroup(name = "", values = emptyList()))
        }
    }
}

/**
 * 单行 SKU 编辑：规格名、启停、售价、划线价、库存。
 *
 * - 仅在 [flatMode] 下显示「删」按钮；已有卡密的 SKU 不可删除。
 */
@Composable
private fun SkuRow(
    index: Int,
    sku: MerchantSkuDraft,
    showName: Boolean,
    flatMode: Boolean,
    onPrice: (String) -> Unit,
    onOriginal: (String) -> Unit,
    onStock: (String) -> Unit,
    onToggleStatus: () -> Unit,
    onRemove: () -> Unit,
) {
    Column(
        Modifier
            .fillMaxWidth()
            .background(ShopColors.cardBg, RoundedCornerShape(10.dp))
            .border(1.dp, ShopColors.tagBg, RoundedCornerShape(10.dp))
            .padding(10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // When showName is false, a fixed default label replaces displayName.
            Text(
                text = if (showName) sku.displayName else "默认规格",
                modifier = Modifier.weight(1f),
                color = ShopColors.titleText,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
            )
            // Only status 1 reads as enabled; every other value shows as disabled. Flipping the
            // status is left entirely to onToggleStatus.
            Text(
                text = if (sku.status == 1) "启用中" else "已停用",
                modifier = clickableNoRipple(
                    Modifier.background(ShopColors.tagBg, RoundedCornerShape(10.dp)),
                    onToggleStatus,
                ).padding(horizontal = 10.dp, vertical = 4.dp),
                color = if (sku.status == 1) ShopColors.accent else ShopColors.hintText,
                fontSize = 12.sp,
            )
            // Outside flatMode, rows have no remove control at all.
            if (flatMode) {
                Spacer(Modifier.width(8.dp))
                Text(
                    text = "删",
                    modifier = Modifier
                        .background(ShopColors.tagBg, RoundedCornerShape(10.dp))
                        .then(
                            if (sku.hasCards) Modifier else clickableNoRipple(Modifier, onRemove),
                        )
                        .padding(horizontal = 10.dp, vertical = 4.dp),
                    color = if (sku.hasCards) ShopColors.hintText.copy(alpha = 0.4f) else ShopColors.accent,
                    fontSize = 13.sp,
                )
            }
        }
        // Card counts show only for named SKUs. A row shown as "默认规格" hides them even when
        // hasCards is true.
        if (showName && sku.hasCards) {
            Spacer(Modifier.height(4.dp))
            Text(
                text = "该规格下有卡密 ${sku.cardUnused} 未用 / ${sku.cardUsed} 已用 / ${sku.cardInvalid} 已作废",
                color = ShopColors.hintText,
                fontSize = 11.sp,
            )
        }
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Prices and stock pass through as typed text. The keyboard type is only an input hint
            // and does not reject other characters.
            LabeledInput(
                label = "售价",
                value = sku.priceText,
                onValueChange = onPrice,
                hint = "元",
                keyboardType = KeyboardType.Decimal,
                modifier = Modifier.weight(1f),
            )
            Spacer(Modifier.width(8.dp))
            LabeledInput(
                label = "划线价",
                value = sku.originalPriceText,
                onValueChange = onOriginal,
                hint = "选填",
                keyboardType = KeyboardType.Decimal,
                modifier = Modifier.weight(1f),
            )
        }
        Spacer(Modifier.height(8.dp))
        LabeledInput(
            label = "库存",
            value = sku.stockText,
            onValueChange = onStock,
            hint = "件",
            keyboardType = KeyboardType.Number,
            modifier = Modifier.fillMaxWidth(),
        )
        // A blank specKey hides this line rather than showing an empty tag.
        if (sku.specKey.isNotBlank()) {
            Spacer(Modifier.height(6.dp))
            Text(
                text = "规格标识：${sku.specKey}",
                color = ShopColors.hintText,
                fontSize = 11.sp,
            )
        }
    }
}

@Composable
private fun LabeledInput(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    hint: String,
    keyboardType: KeyboardType,
    modifier: Modifier,
) {
    Column(modifier) {
        Text(label, color = ShopColors.hintText, fontSize = 11.sp)
        Spacer(Modifier.height(4.dp))
        MerchantField(
            value = value,
            onValueChange = onValueChange,
            hint = hint,
            keyboardType = keyboardType,
        )
    }
}

@Composable
private fun Card(content: @Composable () -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .background(ShopColors.cardBg, shopCardShape)
            .padding(horizontal = 14.dp, vertical = 12.dp),
    ) {
        content()
    }
}

@Composable
private fun FieldLabel(text: String) {
    Text(
        text = text,
        modifier = Modifier.padding(bottom = 6.dp),
        color = ShopColors.subText,
        fontSize = 13.sp,
        fontWeight = FontWeight.Medium,
    )
}

@Composable
private fun PickerValue(text: String, placeholder: Boolean, onClick: () -> Unit) {
    Row(
        modifier = clickableNoRipple(
            Modifier.fillMaxWidth().background(ShopColors.tagBg, RoundedCornerShape(10.dp)),
            onClick,
        ).padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = text,
            modifier = Modifier.weight(1f),
            color = if (placeholder) ShopColors.hintText else ShopColors.titleText,
            fontSize = 15.sp,
        )
        Text("›", color = ShopColors.hintText, fontSize = 16.sp)
    }
}

@Composable
private fun SmallAction(text: String, danger: Boolean = false, onClick: () -> Unit) {
    Box(
        modifier = clickableNoRipple(
            Modifier.background(ShopColors.tagBg, RoundedCornerShape(16.dp)),
            onClick,
        ).padding(horizontal = 12.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        // danger only changes the text colour; the tap behaves the same.
        Text(text, color = if (danger) ShopColors.accent else ShopColors.subText, fontSize = 13.sp)
    }
}

@Composable
private fun NoticeLine(text: String, isError: Boolean) {
    Text(
        text = text,
        modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
        color = if (isError) ShopColors.accent else ShopColors.hintText,
        fontSize = 12.sp,
        lineHeight = 18.sp,
    )
}
