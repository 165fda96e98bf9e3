/*
 * Draws the summary cards at the top of record pages. The two RecordHeader overloads turn counts
 * and yuan amounts into label/value text pairs and pass them to one shared private card. The
 * red-packet overload yields two columns and the transaction overload yields three. Each column is
 * spread evenly across a blue gradient row. While loading, every value shows as "--" but the
 * labels stay in place.
 */
package com.telravo.app.features.profile.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// 记录页顶部的汇总卡（红包记录、交易流水）。

/** 红包记录汇总：总个数与总金额 */
@Composable
internal fun RecordHeader(totalCount: Int, totalAmount: Double, isLoading: Boolean) {
    // The count is printed as a plain integer. The amount goes through formatYuanAmount and gets a
    // "¥" prefix, so 12.5 is shown as "¥" plus the formatted text.
    RecordSummaryCard(listOf("记录数" to totalCount.toString(), "总金额" to "¥${formatYuanAmount(totalAmount)}"), isLoading)
}

/** 交易流水汇总：笔数、收入、支出 */
@Composable
internal fun RecordHeader(total: Int, income: Double, expense: Double, loading: Boolean) {
    // The "+" and "-" prefixes are fixed text. They are not derived from the sign of income or
    // expense.
    RecordSummaryCard(
        listOf("笔数" to total.toString(), "收入" to "+${formatYuanAmount(income)}", "支出" to "-${formatYuanAmount(expense)}"),
        loading,
    )
}

/**
 * Each pair becomes one centered column with the value above the label. List order is
 * left-to-right order.
 */
@Composable
private fun RecordSummaryCard(stats: List<Pair<String, String>>, loading: Boolean) {
    Row(
        Modifier.fillMaxWidth().padding(16.dp).clip(RoundedCornerShape(16.dp))
            .background(Brush.verticalGradient(listOf(Color(0xFF4A8FEF), Color(0xFF8DBEFA))))
            .padding(vertical = 18.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
    ) {
        stats.forEach { (label, value) ->
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // Loading replaces only the value. The label row keeps the card's height and
                // layout stable.
                Text(if (loading) "--" else value, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(4.dp))
                Text(label, color = Color.White.copy(alpha = 0.85f), fontSize = 12.sp)
            }
        }
    }
}
