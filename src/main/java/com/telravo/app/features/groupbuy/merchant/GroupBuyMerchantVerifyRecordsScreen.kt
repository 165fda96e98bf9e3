/*
 * Shows a merchant's voucher verification history. It collects StateFlows from
 * GroupBuyMerchantVerifyRecordsScreenModel and turns user taps into calls back on that model; the
 * model updates the flows, and that drives recomposition. The column stacks a stats header, status
 * chips, a collapsible filter panel, an error line and a paged LazyColumn. The list footer either
 * loads the next page or shows the total. Two dialogs sit outside the column: a revoke application
 * dialog, shown whenever the shared selectedRecordState holds a record, and an export dialog that
 * offers a web export or a CSV export of the loaded records.
 */
package com.telravo.app.features.groupbuy.merchant

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import com.telravo.app.api.model.GroupBuyMerchantVerifyRecord
import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.core.ui.AppToast
import com.telravo.app.core.util.PlatformUrlLauncher
import com.telravo.app.features.groupbuy.components.GroupBuyColors
import com.telravo.app.features.groupbuy.components.GroupBuyEmptyView
import com.telravo.app.features.groupbuy.components.GroupBuyLoading
import com.telravo.app.features.groupbuy.components.GroupBuyTopBar
import com.telravo.app.features.groupbuy.components.groupBuyClickable
import com.telravo.app.features.merchant.components.MerchantErrorLine
import com.telravo.app.features.merchant.components.MerchantField
import com.telravo.app.features.miniprogram.MiniProgramMenuAction
import com.telravo.app.features.miniprogram.MiniProgramMenuActions
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

/**
 * A Voyager Screen with no constructor arguments, so all of its state lives in the screen model or
 * in remembered locals.
 */
class GroupBuyMerchantVerifyRecordsScreen : Screen {

    @Composable
    override fun Content() {
        // rememberScreenModel keeps the same model across recompositions while this screen is in
        // use, so loaded pages and filter values are not rebuilt on each recomposition.
        val model = rememberScreenModel { GroupBuyMerchantVerifyRecordsScreenModel() }
        val records by model.records.collectAsState()
        val total by model.total.collectAsState()
        val loading by model.loading.collectAsState()
        val loadingMore by model.loadingMore.collectAsState()
        val hasMore by model.hasMore.collectAsState()
        val filter by model.filter.collectAsState()
        val stats by model.stats.collectAsState()
        val operatorId by model.operatorId.collectAsState()
        val dateFrom by model.dateFrom.collectAsState()
        val dateTo by model.dateTo.collectAsState()
        val showFilters by model.showFilters.collectAsState()
        val filterActive by model.filterActive.collectAsState()
        val applying by model.applying.collectAsState()
        val revokeReason by model.revokeReason.collectAsState()
        val exporting by model.exporting.collectAsState()
        // The State objects for exportCsv and notice are kept alongside their delegated values so
        // the effects below can pass the live State to the consume helpers, not a value captured
        // when the effect started.
        val exportCsvState = model.exportCsv.collectAsState()
        val exportCsv by exportCsvState
        val error by model.error.collectAsState()
        val noticeState = model.notice.collectAsState()
        val notice by noticeState
        val expired by model.expired.collectAsState()

        // showExport is a purely local flag for the export dialog. The model never sees it.
        var showExport by remember { mutableStateOf(false) }
        // Held as a MutableState object so each list item can receive it and write to it. The
        // revoke dialog below renders while it is non-null, and confirm, cancel and outside
        // dismissal all set it back to null.
        val selectedRecordState = remember { mutableStateOf<GroupBuyMerchantVerifyRecord?>(null) }
        var selectedRecord by selectedRecordState

        // Keyed on expired, so the effect runs on first composition and on every change of the
        // value. It only acts when the value is true, calling replace with the merchant login
        // screen.
        LaunchedEffect(expired) { if (expired) AppNavigator.replace(GroupBuyMerchantLoginScreen()) }
        // Keyed on notice. A new value cancels any still-running previous launch of this effect
        // and starts a fresh one with the same State object.
        LaunchedEffect(notice) { showNoticeAndConsume(model, noticeState) }
        // Same pattern for exportCsv: each new value relaunches the effect and hands over the
        // State, so the helper reads the model's current value.
        LaunchedEffect(exportCsv) { shareExportAndConsume(model, exportCsvState) }

        MiniProgramMenuActions(
            MiniProgramMenuAction("刷新", onClick = { model.load(reset = true) }),
        )

        Column(modifier = Modifier.fillMaxSize().background(GroupBuyColors.pageBg)) {
            GroupBuyTopBar(
                title = "核销记录",
                onBack = { AppNavigator.pop() },
                trailing = {
                    Text(
                        if (exporting) "导出中…" else "导出",
                        modifier = Modifier.padding(horizontal = 8.dp).groupBuyClickable {
                            // Taps are ignored while exporting is true, so the export dialog
                            // cannot be reopened during a running export. The label and colour
                            // also switch to the hint style.
                            if (!exporting) showExport = true
                        },
                        color = if (exporting) GroupBuyColors.hintText else GroupBuyColors.accent,
                        fontSize = 13.sp,
                    )
                },
            )

            // 今日 / 本月统计
            Column(
                modifier = Modifier.fillMaxWidth().background(GroupBuyColors.cardBg)
                    .padding(horizontal = 16.dp, vertical = 10.dp),
            ) {
                // stats may be null, for example before it has loaded. Each figure then falls back
                // to 0, so the header always shows three values.
                val today = stats?.today
                val month = stats?.month
                Row(horizontalArrangement = Arrangement.spacedBy(24.dp)) {
                    RecordStat("今日核销", "${today?.verifyCount ?: 0}")
                    RecordStat("本月核销", "${month?.verifyCount ?: 0}")
                    RecordStat("本月核销额", gbMerchantCents(month?.verifyAmountCents ?: 0))
                }
            }

            // 状态筛选 chip：全部 / 已核销 / 已撤销 / 补核销
            Row(
                modifier = Modifier.fillMaxWidth().background(GroupBuyColors.cardBg)
                    .horizontalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // FILTER_ALL is -1, outside the codes 10, 20 and 30 used by the other chips.
                // Exactly one chip is highlighted for any of these four filter values, and none
                // for any other value.
                FilterChip("全部", filter == FILTER_ALL) { model.setFilter(FILTER_ALL) }
                FilterChip("已核销", filter == 10) { model.setFilter(10) }
                FilterChip("已撤销", filter == 20) { model.setFilter(20) }
                FilterChip("补核销", filter == 30) { model.setFilter(30) }
            }

            // 更多筛选开关行
            Row(
                modifier = Modifier.fillMaxWidth().background(GroupBuyColors.cardBg)
                    .padding(horizontal = 16.dp, vertical = 2.dp).padding(bottom = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    if (showFilters) "收起筛选" else "更多筛选",
                    modifier = Modifier.groupBuyClickable { model.toggleFilters() },
                    color = GroupBuyColors.accent, fontSize = 12.sp,
                )
                if (filterActive) {
                    Text("· 已筛选", modifier = Modifier.padding(start = 6.dp), color = GroupBuyColors.hintText, fontSize = 11.sp)
                }
                Spacer(Modifier.weight(1f))
                // canApplyRevoke is a plain call, not a collected flow. Its result is read again
                // only when this row recomposes, unless the call itself reads Compose state.
                if (model.canApplyRevoke()) {
                    Text(
                        "撤销申请记录",
                        modifier = Modifier.groupBuyClickable {
                            AppNavigator.push(GroupBuyMerchantRevokeAppliesScreen())
                        },
                        color = GroupBuyColors.subText, fontSize = 12.sp,
                    )
                }
            }

            // 展开筛选面板：核销员 ID、日期范围、快捷日期、重置 / 查询
            if (showFilters) {
                Column(
                    modifier = Modifier.fillMaxWidth().background(GroupBuyColors.cardBg)
                        .padding(horizontal = 16.dp).padding(bottom = 10.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // KeyboardType only chooses the soft keyboard layout. Which characters are
                    // kept is up to model.onOperatorIdChange.
                    MerchantField(operatorId, model::onOperatorIdChange, "核销员 ID（operator_id）", keyboardType = KeyboardType.Number)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        MerchantField(dateFrom, model::onDateFromChange, "开始日期 yyyy-MM-dd", modifier = Modifier.weight(1f), keyboardType = KeyboardType.Text)
                        Spacer(Modifier.width(8.dp))
                        MerchantField(dateTo, model::onDateToChange, "结束日期 yyyy-MM-dd", modifier = Modifier.weight(1f), keyboardType = KeyboardType.Text)
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        QuickChip("今日") { model.setToday() }
                        QuickChip("本月") { model.setThisMonth() }
                        QuickChip("清除日期") { model.clearDates() }
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        Box(
                            modifier = Modifier.weight(1f).height(40.dp)
                                .background(GroupBuyColors.tagBg, RoundedCornerShape(10.dp))
                                .groupBuyClickable { model.resetFilters() },
                            contentAlignment = Alignment.Center,
                        ) { Text("重置", color = GroupBuyColors.subText, fontSize = 13.sp) }
                        Box(
                            modifier = Modifier.weight(1f).height(40.dp)
                                .background(GroupBuyColors.accentSoft, RoundedCornerShape(10.dp))
                                .groupBuyClickable { model.search() },
                            contentAlignment = Alignment.Center,
                        ) { Text("查询", color = GroupBuyColors.accent, fontSize = 13.sp) }
                    }
                }
            }

            // 错误条
            if (error.isNotBlank()) {
                Box(modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp)) {
                    MerchantErrorLine(error)
                }
            }

            // The spinner replaces the list only while records is empty. If records is non-empty
            // during a load, the existing list stays on screen.
            if (loading && records.isEmpty()) {
                GroupBuyLoading(Modifier.weight(1f))
            } else if (records.isEmpty()) {
                // With no records, a non-blank error replaces the default empty text here and also
                // appears in the error line above. The retry action reloads with reset set to
                // true.
                Box(modifier = Modifier.weight(1f)) {
                    GroupBuyEmptyView(
                        error.ifBlank { "暂无核销记录" },
                        actionText = "重试", onAction = { model.load(reset = true) },
                    )
                }
            } else {
                LazyColumn(
                    modifier = Modifier.weight(1f),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Each key is verifyId, or verifyNo when verifyId is blank. LazyColumn rejects
                    // duplicate keys, so two records that resolve to the same key fail at runtime
                    // instead of being merged.
                    items(records.size, key = { records[it].verifyId.ifBlank { records[it].verifyNo } }) { i ->
                        GroupBuyMerchantVerifyRecordsItem(i, records, model, selectedRecordState)
                    }

                    // 加载态
                    item {
                        Box(
                            modifier = Modifier.fillMaxWidth().height(48.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            // Branches are checked in order: an in-flight page load wins, then an
                            // available next page. Only when neither holds does the total appear.
                            when {
                                loadingMore -> Text("加载中…", color = GroupBuyColors.hintText, fontSize = 12.sp)
                                hasMore -> Text(
                                    "加载更多",
                                    modifier = Modifier.background(GroupBuyColors.cardBg, RoundedCornerShape(16.dp))
                                        .groupBuyClickable { model.load(reset = false) }
                                        .padding(horizontal = 20.dp, vertical = 8.dp),
                                    color = GroupBuyColors.accent, fontSize = 13.sp,
                                )
                                // This footer only exists in the non-empty branch, so once paging
                                // has finished it always ends with the model's total.
                                records.isNotEmpty() -> Text("共 $total 条", color = GroupBuyColors.hintText, fontSize = 11.sp)
                            }
                        }
                    }
                }
            }
        }

        // 撤销申请原因弹窗
        selectedRecord?.let { record ->
            AlertDialog(
                onDismissRequest = { selectedRecord = null },
                confirmButton = {
                    TextButton(
                        onClick = {
                            model.applyRevoke(record)
                            selectedRecord = null
                        },
                        enabled = !applying,
                    ) {
                        // The confirm action calls applyRevoke and clears selectedRecord in the
                        // same tap, so the dialog closes at once. While applying is true the
                        // button is disabled and shows the submitting label.
                        Text(if (applying) "提交中…" else "提交申请", color = GroupBuyColors.accent)
                    }
                },
                dismissButton = { TextButton(onClick = { selectedRecord = null }) { Text("取消") } },
                title = { Text("申请撤销核销") },
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The voucher code falls back to voucherId when blank, matching the card
                        // title. The 2 to 255 character range appears here only as text.
                        Text(
                            "券码 ${record.voucherCode.ifBlank { record.voucherId }}，提交后需平台审核，通过后才会恢复券次数。" +
                                "请填写原因（2-255 字）。",
                            fontSize = 13.sp, lineHeight = 20.sp,
                        )
                        // Closing the dialog only clears selectedRecord. The typed reason stays in
                        // the model's revokeReason flow.
                        MerchantField(revokeReason, model::onRevokeReasonChange, "撤销原因", keyboardType = KeyboardType.Text)
                    }
                },
            )
        }

        // 导出对话框：打开官网核销记录页，或导出本页 CSV
        if (showExport) {
            // The confirm slot opens the web records page and the dismiss slot starts the local
            // CSV export. Tapping outside or pressing back only hides the dialog, without running
            // either action.
            AlertDialog(
                onDismissRequest = { showExport = false },
                confirmButton = {
                    TextButton(onClick = {
                        showExport = false
                        val url = gbMerchantWebUrl("/verify/records")
                        if (!PlatformUrlLauncher.openUrl(url)) {
                            // When openUrl returns false, the toast includes the full URL so the
                            // page can still be visited by hand.
                            AppToast.show("无法打开浏览器，请访问 $url")
                        }
                    }) { Text("打开官网导出", color = GroupBuyColors.accent) }
                },
                dismissButton = {
                    TextButton(onClick = {
                        showExport = false
                        model.exportToCsv()
                    }) { Text("导出本页 CSV") }
                },
                title = { Text("导出核销记录") },
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(
                            "Jetpack 端不打开页面、不读取导出内容，无需「导出数据」权限。" +
                                "「打开官网导出」在浏览器打开 www.merchant-site.example 核销记录页，用现有筛选条件下载完整 CSV（与生意通后台一致，不含调试事件）。",
                            fontSize = 13.sp, lineHeight = 20.sp, color = GroupBuyColors.subText,
                        )
                        Text(
                            "「导出本页 CSV」使用上方筛选后已加载的记录，写入应用沙盒文件后经系统分享；编号列带 Tab 前缀，可直接用 Excel 打开。",
                            fontSize = 12.sp, lineHeight = 18.sp, color = GroupBuyColors.hintText,
                        )
                    }
                },
            )
        }
    }
}

/**
 * 仅保留数字（最多 8 位），并按 YYYY-MM-DD 形式插入 «-»。
 */
internal fun normalizeDateInput(raw: String): String {
    // Drops every non-digit and keeps at most the first eight digits, so "ab12-34" becomes "1234"
    // and any digits past the eighth are discarded.
    val digits = raw.filter { it.isDigit() }.take(8)
    return buildString {
        // A dash is appended before the fifth and seventh digits, never after the last one. So
        // "12345678" gives "1234-56-78", "12345" gives "1234-5", "1234" stays "1234" and empty
        // input returns an empty string.
        digits.forEachIndexed { index, c ->
            if (index == 4 || index == 6) append('-')
            append(c)
        }
    }
}

@Composable
private fun FilterChip(
    text: String,
    selected: Boolean,
    onClick: () -> Unit
) {
    // Modifier order matters here. The background is drawn over the full padded size, the
    // clickable area also covers the padding, and the padding only insets the text.
    Box(
        modifier = Modifier
            .background(
                if (selected) GroupBuyColors.accentSoft else GroupBuyColors.tagBg,
                RoundedCornerShape(15.dp)
            )
            .groupBuyClickable(onClick)
            .padding(horizontal = 14.dp, vertical = 7.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text,
            fontSize = 12.sp,
            color = if (selected) GroupBuyColors.accent else GroupBuyColors.subText
        )
    }
}

@Composable
private fun QuickChip(
    text: String,
    onClick: () -> Unit
) {
    // Same layering as FilterChip but with one fixed colour, because the quick date chips have no
    // selected state.
    Box(
        modifier = Modifier
            .background(GroupBuyColors.accentSoft, RoundedCornerShape(14.dp))
            .groupBuyClickable(onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(text, fontSize = 11.sp, color = GroupBuyColors.accent)
    }
}

/**
 * Renders one record as a card. The revoke button appears only when canApply is true, and taps go
 * straight to onApplyRevoke with no checks here.
 */
@Composable
internal fun VerifyRecordCard(
    record: GroupBuyMerchantVerifyRecord,
    canApply: Boolean,
    onApplyRevoke: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(GroupBuyColors.cardBg, RoundedCornerShape(12.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The title falls back to voucherId when voucherCode is blank.
            Text(
                record.voucherCode.ifBlank { record.voucherId },
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                color = GroupBuyColors.titleText,
                modifier = Modifier.weight(1f)
            )
            // The pill text comes from gbMerchantVerifyStatusText. The colour depends on the
            // status code: 10, 20 and 40 are mapped explicitly, and every other code, 30 included,
            // falls through to GroupBuyColors.star.
            GbMerchantStatusPill(
                gbMerchantVerifyStatusText(record.status),
                when (record.status) {
                    10 -> Color(0xFF16A34A)
                    20 -> GroupBuyColors.subText
                    40 -> GroupBuyColors.accent
                    else -> GroupBuyColors.star
                }
            )
        }

        GbMerchantInfoRow("核销单号", record.verifyNo)
        GbMerchantInfoRow("核销员", record.displayStaff)
        GbMerchantInfoRow("核销次数", record.verifyUses.toString())
        GbMerchantInfoRow("核销金额", gbMerchantCents(record.verifyAmountCents))
        GbMerchantInfoRow("核销时间", gbMerchantTimeText(record.verifyTime))
        // The revoke time and reason rows appear only when non-blank, so records without them show
        // fewer rows.
        if (record.revokeTime.isNotBlank()) {
            GbMerchantInfoRow("撤销时间", gbMerchantTimeText(record.revokeTime))
        }
        if (record.revokeReason.isNotBlank()) {
            GbMerchantInfoRow("撤销原因", record.revokeReason)
        }
        // A revokeApplyStatus of 0 hides this row. 20 and 30 get their own colours, and any other
        // non-zero value uses GroupBuyColors.star.
        if (record.revokeApplyStatus != 0) {
            GbMerchantInfoRow(
                "撤销申请",
                gbMerchantRevokeApplyStatusText(record.revokeApplyStatus),
                valueColor = when (record.revokeApplyStatus) {
                    20 -> Color(0xFF16A34A)
                    30 -> GroupBuyColors.accent
                    else -> GroupBuyColors.star
                }
            )
        }
        if (canApply) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(36.dp)
                    .background(GroupBuyColors.accentSoft, RoundedCornerShape(10.dp))
                    .groupBuyClickable(onApplyRevoke),
                contentAlignment = Alignment.Center
            ) {
                Text("申请撤销", fontSize = 12.sp, color = GroupBuyColors.accent)
            }
        }
    }
}

@Composable
private fun RecordStat(label: String, value: String) {
    // Left-aligned label above a bold value. The stats header places three of these in one row.
    Column(
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(label, fontSize = 11.sp, color = GroupBuyColors.hintText)
        Text(
            value,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            color = GroupBuyColors.titleText
        )
    }
}

/**
 * Filter value meaning no status restriction. The chip row compares the model's filter against it
 * to highlight the first chip.
 */
private const val FILTER_ALL = -1

/** 导出时每页拉取条数 */
private const val EXPORT_PAGE_SIZE = 50
/**
 * With EXPORT_PAGE_SIZE at 50, 300 records make exactly six full pages.
 */
private const val EXPORT_MAX_RECORDS = 300
