/*
 * Supplies the building blocks of the transaction list page: the type filter chips, a FilterBar
 * overload that marks an active counterparty filter, a digits-only counterparty ID input, and the
 * clickable card for one record. Amounts are in fen, and their sign and colour are derived from
 * the value. TransactionRecordItem pairs a record with a click action remembered per record, so
 * callers only pass the record.
 */
package com.telravo.app.features.profile.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telravo.app.api.model.TransactionRecord

// 交易流水页（TransactionRecordScreen）的区块。

/** 交易类型筛选项：actionTypes 为空表示全部（1 收入，2 支出） */
internal data class TypeFilterChip(val label: String, val actionTypes: List<Int>)

/**
 * List order is display order. The first chip's empty actionTypes list means no action-type filter
 * is applied.
 */
internal val typeFilterChips = listOf(
    TypeFilterChip("全部", emptyList()),
    TypeFilterChip("收入", listOf(1)),
    TypeFilterChip("支出", listOf(2)),
)

/** 筛选摘要栏；按对象筛选时在时间后标出 */
@Composable
internal fun FilterBar(expanded: Boolean, typeLabel: String, timeLabel: String, hasUser: Boolean, onToggle: () -> Unit) =
    FilterBar(expanded, typeLabel, if (hasUser) "$timeLabel · 指定对象" else timeLabel, onToggle)

/** 按对象 ID 筛选 */
@Composable
internal fun UserFilterRow(query: String, onQueryChange: (String) -> Unit, onClear: () -> Unit, onSubmit: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
        // Non-digit characters are stripped before onQueryChange, so pasting "ID 123" stores
        // "123".
        OutlinedTextField(
            value = query,
            onValueChange = { onQueryChange(it.filter(Char::isDigit)) },
            modifier = Modifier.weight(1f),
            singleLine = true,
            placeholder = { Text("输入对方用户 ID", fontSize = 13.sp) },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = { onSubmit() }),
        )
        // The search key on the keyboard and this button both submit. Typing alone only updates
        // the query.
        TextButton(onClick = onSubmit) { Text("查询") }
        // The clear button appears only while the query is non-empty.
        if (query.isNotEmpty()) TextButton(onClick = onClear) { Text("清除") }
    }
}

/** 一条流水：说明、对象、时间与金额（分，收入为正） */
@Composable
internal fun RecordCard(record: TransactionRecord, onClick: () -> Unit) {
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 5.dp).clip(RoundedCornerShape(12.dp))
            .background(Color.White).clickable(onClick = onClick).padding(14.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // When remark is blank the title falls back to the raw transactionType code. The title
            // is cut to one line so the amount keeps its space.
            Text(record.remark.ifBlank { record.transactionType }, color = Color(0xFF1F2937), fontSize = 14.sp, fontWeight = FontWeight.Medium, modifier = Modifier.weight(1f), maxLines = 1)
            // Zero or positive amounts show "+" in green; negatives show "-" in dark text. For
            // example, -1999 fen shows "-" plus the formatted 19.99.
            Text(
                (if (record.amount >= 0) "+" else "-") + formatYuanAmount(kotlin.math.abs(record.amount) / 100.0),
                color = if (record.amount >= 0) Color(0xFF10B981) else Color(0xFF1F2937),
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        Spacer(Modifier.height(6.dp))
        Row {
            Text(record.createTime, color = Color(0xFF9CA3AF), fontSize = 12.sp, modifier = Modifier.weight(1f))
            // The counterparty name is omitted, not shown empty, when blank. The time then fills
            // the row.
            if (record.relatedUserName.isNotBlank()) Text(record.relatedUserName, color = Color(0xFF6B7280), fontSize = 12.sp)
        }
    }
}

@Composable
internal fun TransactionRecordItem(record: TransactionRecord) {
    // remember(record) reuses the same OpenRecordAction instance across recompositions until the
    // record changes.
    RecordCard(record, remember(record) { OpenRecordAction(record) })
}
