package com.telravo.app.features.profile.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telravo.app.api.model.RechargeOrderItem
import com.telravo.app.api.model.WithdrawRecord
import com.telravo.app.core.navigation.AppNavigator

// 充值 / 提现记录页（RechargeRecordScreen）的筛选项与区块。

/** 已支付的充值单状态，汇总只统计此状态 */
internal const val RECHARGE_ORDER_STATUS_PAID = "paid"

/** 充值单状态筛选项：key 为空表示全部 */
internal data class RechargeStatusChip(val key: String, val label: String)

internal val statusFilterChips = listOf(
    RechargeStatusChip("", "全部"),
    RechargeStatusChip(RECHARGE_ORDER_STATUS_PAID, "已支付"),
    RechargeStatusChip("pending", "待支付"),
    RechargeStatusChip("cancelled", "已取消"),
    RechargeStatusChip("refunded", "已退款"),
)

/** 提现审核状态筛选项：key 为 null 表示全部 */
internal val withdrawStatusFilterChips = listOf(
    WithdrawStatusChip(null, "全部"),
    WithdrawStatusChip(0, "审核中"),
    WithdrawStatusChip(1, "已到账"),
    WithdrawStatusChip(2, "已驳回"),
)

/** "yyyy-MM-dd" → (年, 月, 日)；为空或无法解析时取 2025-01-01 */
internal fun parseRechargeDate(date: String): Triple<Int, Int, Int> {
    val parts = date.split("-").mapNotNull { it.toIntOrNull() }
    return if (parts.size == 3) Triple(parts[0], parts[1], parts[2]) else Triple(2025, 1, 1)
}

@Composable
internal fun RechargeHeader(totalCount: Int, totalAmount: Double, isLoading: Boolean, selectedTab: Int) {
    Column(
        Modifier.fillMaxWidth().background(Color(0xFF4A8FEF)).statusBarsPadding().padding(start = 4.dp, end = 16.dp, bottom = 18.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { AppNavigator.pop() }) { Text("←", color = Color.White, fontSize = 20.sp) }
            Text("充值提现记录", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        }
        Row(Modifier.fillMaxWidth().padding(start = 12.dp, top = 8.dp)) {
            Column(Modifier.weight(1f)) {
                Text("记录数", color = Color.White.copy(alpha = 0.85f), fontSize = 12.sp)
                Text(if (isLoading) "--" else "$totalCount", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            }
            Column(Modifier.weight(1f)) {
                Text(if (selectedTab == 0) "累计充值" else "累计提现", color = Color.White.copy(alpha = 0.85f), fontSize = 12.sp)
                Text(if (isLoading) "--" else "¥${formatYuanAmount(totalAmount)}", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

@Composable
internal fun RecordTabRow(selectedTab: Int, onTabChange: (Int) -> Unit) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp).clip(RoundedCornerShape(10.dp)).background(Color(0xFFEFF2F7)).padding(3.dp)) {
        listOf("充值", "提现").forEachIndexed { i, label ->
            Box(
                Modifier.weight(1f).clip(RoundedCornerShape(8.dp)).background(if (i == selectedTab) Color.White else Color.Transparent)
                    .clickable { onTabChange(i) }.padding(vertical = 8.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(label, color = if (i == selectedTab) Color(0xFF1F2937) else Color(0xFF6B7280), fontSize = 14.sp)
            }
        }
    }
}

/** 筛选摘要栏：当前状态与时间，点击展开 / 收起筛选区 */
@Composable
internal fun RechargeFilterBar(showFilters: Boolean, statusLabel: String, timePresetLabel: String, onToggle: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onToggle).padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("$statusLabel · $timePresetLabel", color = Color(0xFF374151), fontSize = 13.sp, modifier = Modifier.weight(1f))
        Text(if (showFilters) "收起 ▲" else "筛选 ▼", color = Color(0xFF4A8FEF), fontSize = 13.sp)
    }
}

@Composable
private fun FilterChips(labels: List<String>, selectedIndex: Int, onSelect: (Int) -> Unit) {
    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        itemsIndexed(labels) { i, label ->
            Text(
                label,
                color = if (i == selectedIndex) Color.White else Color(0xFF4B5563),
                fontSize = 13.sp,
                modifier = Modifier.clip(RoundedCornerShape(14.dp))
                    .background(if (i == selectedIndex) FilterChipSelectedBg else Color(0xFFF3F4F6))
                    .clickable { onSelect(i) }.padding(horizontal = 12.dp, vertical = 5.dp),
            )
        }
    }
}

@Composable
internal fun StatusFilterChipRow(chips: List<RechargeStatusChip>, selectedIndex: Int, onSelect: (Int) -> Unit) =
    FilterChips(chips.map { it.label }, selectedIndex, onSelect)

@Composable
internal fun FilterChipRow(chips: List<TypeFilterChip>, selectedIndex: Int, onSelect: (Int) -> Unit) =
    FilterChips(chips.map { it.label }, selectedIndex, onSelect)

@Composable
internal fun WithdrawStatusFilterChipRow(chips: List<WithdrawStatusChip>, selectedIndex: Int, onSelect: (Int) -> Unit) =
    FilterChips(chips.map { it.label }, selectedIndex, onSelect)

@Composable
internal fun RechargeTimePresetRow(selected: RechargeTimePreset, onSelect: (RechargeTimePreset) -> Unit) {
    val presets = RechargeTimePreset.entries
    FilterChips(presets.map { it.label }, presets.indexOf(selected)) { onSelect(presets[it]) }
}

/** 自定义起止日期：点击日期打开选择器，「确定」后才查询 */
@Composable
internal fun CustomDateRangeRow(
    startDate: String,
    endDate: String,
    onStartClick: () -> Unit,
    onEndClick: () -> Unit,
    onApply: () -> Unit,
) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(startDate.ifEmpty { "开始日期" }, color = Color(0xFF374151), fontSize = 13.sp, modifier = Modifier.weight(1f).clickable(onClick = onStartClick).padding(8.dp))
        Text("至", color = Color(0xFF9CA3AF), fontSize = 13.sp)
        Text(endDate.ifEmpty { "结束日期" }, color = Color(0xFF374151), fontSize = 13.sp, modifier = Modifier.weight(1f).clickable(onClick = onEndClick).padding(8.dp))
        TextButton(onClick = onApply) { Text("确定") }
    }
}

/** 日期选择：年 / 月 / 日 三个输入框 */
@Composable
internal fun RechargeDatePickerDialog(
    initialYear: Int,
    initialMonth: Int,
    initialDay: Int,
    onDismiss: () -> Unit,
    onConfirm: (Int, Int, Int) -> Unit,
) {
    var year by remember { mutableStateOf(initialYear.toString()) }
    var month by remember { mutableStateOf(initialMonth.toString()) }
    var day by remember { mutableStateOf(initialDay.toString()) }
    val y = year.toIntOrNull()
    val m = month.toIntOrNull()?.takeIf { it in 1..12 }
    val d = day.toIntOrNull()?.takeIf { it in 1..31 }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("选择日期") },
        text = {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(year, { year = it.filter(Char::isDigit).take(4) }, Modifier.weight(1.4f), label = { Text("年") }, singleLine = true)
                OutlinedTextField(month, { month = it.filter(Char::isDigit).take(2) }, Modifier.weight(1f), label = { Text("月") }, singleLine = true)
                OutlinedTextField(day, { day = it.filter(Char::isDigit).take(2) }, Modifier.weight(1f), label = { Text("日") }, singleLine = true)
            }
        },
        confirmButton = {
            TextButton(onClick = { if (y != null && m != null && d != null) onConfirm(y, m, d) }, enabled = y != null && m != null && d != null) { Text("确定") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
}

@Composable
internal fun WithdrawEmptyState(selectedTab: Int) {
    Box(Modifier.fillMaxWidth().padding(vertical = 80.dp), contentAlignment = Alignment.Center) {
        Text(if (selectedTab == 0) "暂无充值记录" else "暂无提现记录", color = Color(0xFF9CA3AF), fontSize = 14.sp)
    }
}

/** 一条充值单：标题、金额与金币、状态、时间；点击进入详情 */
@Composable
internal fun RechargeOrderCard(order: RechargeOrderItem, onClick: () -> Unit) {
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 5.dp).clip(RoundedCornerShape(12.dp))
            .background(Color.White).clickable(onClick = onClick).padding(14.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(order.subject.ifBlank { "余额充值" }, color = Color(0xFF1F2937), fontSize = 14.sp, fontWeight = FontWeight.Medium, modifier = Modifier.weight(1f))
            Text("¥${formatYuanAmount(order.amount)}", color = Color(0xFF1F2937), fontSize = 15.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(6.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(order.createTime, color = Color(0xFF9CA3AF), fontSize = 12.sp, modifier = Modifier.weight(1f))
            Text(
                when (order.status) {
                    RECHARGE_ORDER_STATUS_PAID -> "已支付"
                    "pending" -> "待支付"
                    "cancelled" -> "已取消"
                    "refunded" -> "已退款"
                    else -> order.status
                },
                color = if (order.status == RECHARGE_ORDER_STATUS_PAID) Color(0xFF10B981) else Color(0xFFF59E0B),
                fontSize = 12.sp,
            )
        }
    }
}

@Composable
internal fun RechargeOrderRow(order: RechargeOrderItem) {
    RechargeOrderCard(order) {
        // 商户订单号为空时回退到订单 id
        val oid = order.merchantOrderNo.takeIf { it.isNotBlank() } ?: order.id
        AppNavigator.push(RechargeRecordDetailScreen(oid))
    }
}

/** 充值记录的时间范围：与成员日志相同的预设，换算成起止日期（null 表示不限） */
internal fun computeTimeRange(preset: RechargeTimePreset, customStart: String, customEnd: String): Pair<String?, String?> =
    computeTimeRange(LogTimePreset.valueOf(preset.name), customStart, customEnd)

/** 红包记录的时间范围，同上 */
internal fun computeTimeRange(preset: RedPacketTimePreset, customStart: String, customEnd: String): Pair<String?, String?> =
    computeTimeRange(LogTimePreset.valueOf(preset.name), customStart, customEnd)

@Composable
internal fun TimePresetRow(selected: RedPacketTimePreset, onSelect: (RedPacketTimePreset) -> Unit) {
    val presets = RedPacketTimePreset.entries
    FilterChips(presets.map { it.label }, presets.indexOf(selected)) { onSelect(presets[it]) }
}

/** 红包记录的筛选摘要栏：时间与是否按成员筛选 */
@Composable
internal fun FilterBar(showFilter: Boolean, timePresetLabel: String, hasMemberFilter: Boolean, onToggle: () -> Unit) =
    FilterBar(showFilter, "全部", if (hasMemberFilter) "$timePresetLabel · 指定成员" else timePresetLabel, onToggle)

/** 一条提现记录：金额（分）、审核状态、时间 */
@Composable
internal fun WithdrawRecordRow(record: WithdrawRecord) {
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 5.dp).clip(RoundedCornerShape(12.dp))
            .background(Color.White).padding(14.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("钱包提现", color = Color(0xFF1F2937), fontSize = 14.sp, fontWeight = FontWeight.Medium, modifier = Modifier.weight(1f))
            Text("¥${formatYuanAmount(record.amount / 100.0)}", color = Color(0xFF1F2937), fontSize = 15.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(6.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(record.createTime, color = Color(0xFF9CA3AF), fontSize = 12.sp, modifier = Modifier.weight(1f))
            Text(
                withdrawStatusFilterChips.firstOrNull { it.key == record.status }?.label ?: "未知",
                color = when (record.status) { 1 -> Color(0xFF10B981); 2 -> Color(0xFFEF4444); else -> Color(0xFFF59E0B) },
                fontSize = 12.sp,
            )
        }
    }
}
