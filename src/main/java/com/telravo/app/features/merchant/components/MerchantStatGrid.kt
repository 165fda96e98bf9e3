/*
 * Renders merchant dashboard cards as equal-width grids: one of label/value statistics and one of
 * text entry points. Each public grid splits its list into rows with chunked, gives every cell
 * weight 1 and pads a short last row with weighted spacers. Clicks go straight to each item's
 * callback through clickableNoRipple.
 */
package com.telravo.app.features.merchant.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telravo.app.features.shop.components.ShopColors
import com.telravo.app.features.shop.components.clickableNoRipple
import com.telravo.app.features.shop.components.shopCardShape

/**
 * 数据看板网格（默认 2 列，铺满宽度）：单元格 = 标签 + 数值（可带小提示）。
 * 有 onClick 的单元格可点击；dividers=true 时行与行之间加分隔线。
 */
@Composable
fun MerchantStatGrid(
    stats: List<MerchantStat>,
    modifier: Modifier = Modifier,
    columns: Int = 2,
    dividers: Boolean = true
) {
    // An empty list emits nothing, not even the card background.
    if (stats.isEmpty()) return
    // A column count of zero or less is treated as one, since chunked rejects sizes below 1.
    val perRow = columns.coerceAtLeast(1)
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(ShopColors.cardBg, shopCardShape)
    ) {
        // Example: 5 stats in 2 columns give rows of 2, 2 and 1, with dividers only before the
        // second and third rows.
        stats.chunked(perRow).forEachIndexed { rowIdx, row ->
            if (rowIdx > 0 && dividers) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(0.5.dp)
                        .background(ShopColors.divider)
                )
            }
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                row.forEach { stat ->
                    MerchantStatCell(stat, Modifier.weight(1f))
                }
                // In that example the 1-item last row gets one spacer, so its cell stays half
                // width instead of stretching across.
                repeat(perRow - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

/**
 * Shows the label above the value, with an optional hint after the value; the caller's modifier
 * carries the row weight.
 */
@Composable
private fun MerchantStatCell(stat: MerchantStat, modifier: Modifier = Modifier) {
    // A click handler is attached only when onClick is non-null, so other cells are not clickable.
    Column(
        modifier = modifier
            .then(
                if (stat.onClick != null) Modifier.clickableNoRipple(stat.onClick) else Modifier
            )
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        Text(text = stat.label, color = ShopColors.subText, fontSize = 12.sp)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = stat.value,
                color = stat.valueColor,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold
            )
            // A blank or whitespace-only hint hides both the hint and its gap; the padding-only
            // Spacer is 6 dp wide.
            if (stat.hint.isNotBlank()) {
                Spacer(Modifier.padding(horizontal = 3.dp))
                Text(text = stat.hint, color = ShopColors.hintText, fontSize = 11.sp)
            }
        }
    }
}

/** 执行入口网格（默认 4 列）：文字入口，无分隔线。 */
@Composable
fun MerchantEntryGrid(
    entries: List<MerchantEntry>,
    modifier: Modifier = Modifier,
    columns: Int = 4
) {
    if (entries.isEmpty()) return
    // Uses the same floor of one column as the stat grid, but no dividers are drawn between rows.
    val perRow = columns.coerceAtLeast(1)
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(ShopColors.cardBg, shopCardShape)
            .padding(vertical = 6.dp)
    ) {
        entries.chunked(perRow).forEach { row ->
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                row.forEach { entry ->
                    MerchantEntryCell(entry, Modifier.weight(1f))
                }
                repeat(perRow - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

/** 执行入口单格：文字，未就绪时灰显并附“建设中”标记，点击无波纹。 */
@Composable
private fun MerchantEntryCell(entry: MerchantEntry, modifier: Modifier = Modifier) {
    // Every cell is clickable, ready or not, so onClick also fires for entries marked as
    // unfinished; the fixed 68 dp height keeps rows even.
    Box(
        modifier = modifier.height(68.dp).clickableNoRipple(entry.onClick),
        contentAlignment = Alignment.Center
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                text = entry.label,
                color = if (entry.ready) ShopColors.titleText else ShopColors.hintText,
                fontSize = 14.sp
            )
            // A not-ready entry gets a gray label and a small marker line below it.
            if (!entry.ready) {
                Spacer(Modifier.height(2.dp))
                Text(text = "建设中", color = ShopColors.hintText, fontSize = 10.sp)
            }
        }
    }
}
