/*
 * Shows a service provider's money in four tabs (wallet, commission, settlement and withdrawal)
 * and lets the provider submit a withdrawal request from a bottom sheet. The screen reads every
 * value from GroupBuyProviderFinanceScreenModel's state flows and picks the tab body from the
 * model's tab index. The tab bodies only render data and report taps back: filter changes go to
 * setCommissionStatus, and the apply button opens WithdrawSheet. The sheet checks the typed yuan
 * amount with gbYuanToCents against the wallet limits, then hands it to applyWithdraw as cents.
 * All amounts are Long cents, shown through gbMerchantCents, and missing values count as zero.
 */
package com.telravo.app.features.groupbuy.provider

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen

import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.features.groupbuy.components.GroupBuyColors
import com.telravo.app.features.groupbuy.components.GroupBuyLoading
import com.telravo.app.features.groupbuy.components.GroupBuyTopBar
import com.telravo.app.features.merchant.components.MerchantErrorLine
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Text
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.sp
import com.telravo.app.api.model.GroupBuyProviderCommission
import com.telravo.app.api.model.GroupBuyProviderCommissionSummary
import com.telravo.app.api.model.GroupBuyProviderSettlement
import com.telravo.app.api.model.GroupBuyProviderWalletInfo
import com.telravo.app.api.model.GroupBuyProviderWalletRecord
import com.telravo.app.api.model.GroupBuyProviderWithdraw
import com.telravo.app.core.ui.AppBottomSheet
import com.telravo.app.features.groupbuy.components.groupBuyClickable
import com.telravo.app.features.groupbuy.merchant.GbMerchantCard
import com.telravo.app.features.groupbuy.merchant.GbMerchantInfoRow
import com.telravo.app.features.groupbuy.merchant.GbMerchantSectionTitle
import com.telravo.app.features.groupbuy.merchant.GbMerchantStatusPill
import com.telravo.app.features.groupbuy.merchant.gbMerchantCents
import com.telravo.app.features.merchant.components.MerchantField
import com.telravo.app.features.merchant.components.MerchantFormRow
import com.telravo.app.features.merchant.components.MerchantPrimaryButton

/** 服务商结算页：钱包 / 佣金 / 结算 / 提现。 */
class GroupBuyProviderFinanceScreen : Screen {

    /**
     * Turns each model flow into Compose state, so any emission recomposes this screen. The
     * selected tab, the filter and all loaded lists live in the model; only the sheet's open flag
     * is kept here.
     */
    @Composable
    override fun Content() {
        // rememberScreenModel builds the model once for this screen, so recompositions reuse the
        // same instance and the data it has loaded.
        val model = rememberScreenModel { GroupBuyProviderFinanceScreenModel() }
        val tab by model.tab.collectAsState()
        val loading by model.loading.collectAsState()
        val walletInfo by model.walletInfo.collectAsState()
        val records by model.records.collectAsState()
        val commissions by model.commissions.collectAsState()
        val summary by model.summary.collectAsState()
        val commissionStatus by model.commissionStatus.collectAsState()
        val settlements by model.settlements.collectAsState()
        val withdraws by model.withdraws.collectAsState()
        val error by model.error.collectAsState()
        val expired by model.expired.collectAsState()
        val submitting by model.submitting.collectAsState()
        val formError by model.formError.collectAsState()
        // Kept as local composition state and never told to the model. Closing the sheet removes
        // WithdrawSheet from composition, which drops the form state it remembers.
        var showWithdraw by remember { mutableStateOf(false) }

        // Keyed on expired, so the effect runs again only when the flag changes. Once it turns
        // true, the screen is swapped for the login screen with replace rather than push.
        LaunchedEffect(expired) { if (expired) AppNavigator.replace(GroupBuyProviderLoginScreen()) }

        // The role check is worked out here and passed to WithdrawTab, which uses it to choose
        // between the apply button and the role notice.
        val canWithdraw = GroupBuyProviderSession.canWithdraw()

        Box(Modifier.fillMaxSize()) {
            Column(Modifier.fillMaxSize().background(GroupBuyColors.pageBg)) {
                GroupBuyTopBar("佣金结算", onBack = { AppNavigator.pop() })

                // Tab 行
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The list index doubles as the tab id that setTab receives. FINANCE_TABS must
                    // stay in the same order as the TAB_ constants.
                    FINANCE_TABS.forEachIndexed { i, t ->
                        GbProviderTab(t, selected = tab == i, onClick = { model.setTab(i) }, modifier = Modifier.weight(1f))
                    }
                }

                // The full-area spinner appears only while loading with no wallet yet. A later
                // reload that still has walletInfo keeps the current content on screen.
                if (loading && walletInfo == null) {
                    GroupBuyLoading(Modifier.weight(1f))
                } else {
                    Column(
                        Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState())
                            .padding(horizontal = 16.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // One error line sits above whichever tab is shown, so a failure is
                        // visible on every tab.
                        MerchantErrorLine(error)
                        // The else branch serves TAB_WITHDRAW and also any index outside 0 to 2.
                        // The withdraw tab gets its balance and minimum from walletInfo, with 0
                        // when missing.
                        when (tab) {
                            TAB_WALLET -> WalletTab(walletInfo, records)
                            TAB_COMMISSION -> CommissionTab(summary, commissions, commissionStatus, onStatus = { model.setCommissionStatus(it) })
                            TAB_SETTLEMENT -> SettlementTab(settlements)
                            else -> WithdrawTab(withdraws, canWithdraw,
                                availableCents = walletInfo?.wallet?.availableCents ?: 0L,
                                minCents = walletInfo?.withdrawMinCents ?: 0L,
                                onApply = { showWithdraw = true })
                        }
                        Spacer(Modifier.height(16.dp))
                    }
                }
            }

            // Drawn inside the Box after the page column. Its in-flight test uses the same status
            // set as WithdrawTab, so the notice on the tab and the warning in the sheet agree.
            if (showWithdraw) {
                // 存在状态为 10 / 20 / 30 的提现记录时视为有未完成的申请
                val hasPending = withdraws.any { it.status == 10 || it.status == 20 || it.status == 30 }
                // The six form values go straight to applyWithdraw together with a callback that
                // closes the sheet. When that callback runs is decided by the model.
                WithdrawSheet(
                    info = walletInfo, submitting = submitting, error = formError, hasInFlight = hasPending,
                    onDismiss = { showWithdraw = false },
                    onSubmit = { cents, method, name, acct, bank, remark ->
                        model.applyWithdraw(cents, method, name, acct, bank, remark) { showWithdraw = false }
                    },
                )
            }
        }
    }
}

// ============================ 资金板块（钱包 / 佣金 / 结算 / 提现） ============================

internal val FINANCE_TABS = listOf("钱包", "佣金", "结算", "提现")

/**
 * These indices match the positions in FINANCE_TABS: 0 is wallet, 1 is commission, 2 is settlement
 * and 3 is withdrawal.
 */
internal const val TAB_WALLET = 0
internal const val TAB_COMMISSION = 1
internal const val TAB_SETTLEMENT = 2
internal const val TAB_WITHDRAW = 3

// 佣金状态筛选：null 表示全部
private val COMMISSION_FILTERS: List<Pair<String, Int?>> = listOf(
    "全部" to null,
    "待结算" to 10,
    "已结算" to 20,
    "已冻结" to 50,
)

/**
 * Every figure falls back to 0 when walletInfo or its wallet is null, so the cards render zeros
 * instead of failing before data arrives.
 */
@Composable
internal fun WalletTab(walletInfo: GroupBuyProviderWalletInfo?, records: List<GroupBuyProviderWalletRecord>) {
    val wallet = walletInfo?.wallet
    GbMerchantCard {
        GbMerchantSectionTitle("钱包")
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The withdrawable balance is the only stat given the accent colour. The pending and
            // frozen stats use the default colour.
            GbProviderStat(
                gbMerchantCents(wallet?.availableCents ?: 0L),
                "可提现",
                Modifier.weight(1f),
                GroupBuyColors.accent,
            )
            GbProviderStat(gbMerchantCents(wallet?.pendingCents ?: 0L), "待结算", Modifier.weight(1f))
            GbProviderStat(gbMerchantCents(wallet?.frozenCents ?: 0L), "冻结", Modifier.weight(1f))
        }
        GbMerchantInfoRow("累计佣金", gbMerchantCents(wallet?.totalIncomeCents ?: 0L))
        GbMerchantInfoRow("已提现", gbMerchantCents(wallet?.totalWithdrawCents ?: 0L))
        // Any non-zero debtFlag shows the debt warning. Here it is text only: the withdraw
        // button's enabled state does not read it.
        if ((walletInfo?.debtFlag ?: 0) != 0) {
            Text("当前存在欠款，欠款结清前不能提现。", color = GroupBuyColors.accent, fontSize = 12.sp)
        }
        // The minimum settle row appears only when the value is positive, so 0 and a missing value
        // both hide it.
        if ((walletInfo?.minSettleCents ?: 0L) > 0L) {
            GbMerchantInfoRow("起结金额", gbMerchantCents(walletInfo?.minSettleCents ?: 0L))
        }
    }
    GbMerchantCard {
        GbMerchantSectionTitle("提现规则")
        // Both limits come from walletInfo and show as 0 when absent. For example, min 10000 and
        // max 500000 cents display as the two formatted amounts joined by " - ".
        GbMerchantInfoRow(
            "单笔限额",
            gbMerchantCents(walletInfo?.withdrawMinCents ?: 0L) + " - " + gbMerchantCents(walletInfo?.withdrawMaxCents ?: 0L),
        )
        GbMerchantInfoRow("每日次数", (walletInfo?.withdrawDailyLimit ?: 0).toString() + " 次")
        // The fee is stored in basis points and formatted by gbProviderRateText.
        GbMerchantInfoRow("手续费", gbProviderRateText(walletInfo?.withdrawFeeBp ?: 0))
        val account = walletInfo?.settlementAccount
        if (account != null) {
            // trim removes the stray space when one half is empty. For example, a bank name of ""
            // and a number of "6222" give " 6222", which becomes "6222".
            GbMerchantInfoRow("结算账户", (account.bankName + " " + account.accountNo).trim())
        }
        // Tapping the text pushes the settlement-account screen on top, so back returns here.
        Text(
            "修改提现账户（需平台审核）",
            modifier = Modifier.groupBuyClickable { AppNavigator.push(GroupBuyProviderSettlementScreen()) },
            color = GroupBuyColors.accent,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
        )
    }
    GbMerchantSectionTitle("钱包流水")
    // The empty placeholder and the forEach do not exclude each other; with an empty list the loop
    // simply draws nothing.
    if (records.isEmpty()) {
        GbProviderEmpty("暂无流水")
    }
    records.forEach { WalletRecordRow(it) }
}

/**
 * Falls back to a generic label when bizTypeText is blank. The amount is coloured by its sign.
 */
@Composable
private fun WalletRecordRow(record: GroupBuyProviderWalletRecord) {
    GbMerchantCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                record.bizTypeText.ifBlank { "资金变动" },
                modifier = Modifier.weight(1f),
                color = GroupBuyColors.titleText,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
            )
            // Zero counts as income: 0 shows as "+" plus the amount in green, and only negative
            // values use the accent colour with "-".
            Text(
                signedCents(record.amountCents),
                color = if (record.amountCents >= 0) Color(0xFF16A34A) else GroupBuyColors.accent,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
        if (!record.remark.isNullOrBlank()) {
            Text(record.remark, color = GroupBuyColors.subText, fontSize = 12.sp)
        }
        // Shows the withdrawable balance after this change next to its time.
        Text(
            "可提现 ${gbMerchantCents(record.availableAfter)} · ${gbProviderTimeText(record.createTime)}",
            color = GroupBuyColors.hintText,
            fontSize = 11.sp,
        )
    }
}

// 带正负号的金额文本
private fun signedCents(cents: Long): String =
    if (cents >= 0L) "+" + gbMerchantCents(cents) else "-" + gbMerchantCents(-cents)

/**
 * Purely presentational: the summary figures default to 0 when summary is null, and a filter tap
 * only calls onStatus, leaving the reload to the caller.
 */
@Composable
internal fun CommissionTab(
    summary: GroupBuyProviderCommissionSummary?,
    commissions: List<GroupBuyProviderCommission>,
    status: Int?,
    onStatus: (Int?) -> Unit,
) {
    GbMerchantCard {
        GbMerchantSectionTitle("佣金汇总")
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            GbProviderStat(gbMerchantCents(summary?.pendingCents ?: 0L), "待结算", Modifier.weight(1f))
            GbProviderStat(gbMerchantCents(summary?.settledCents ?: 0L), "已结算", Modifier.weight(1f))
            GbProviderStat(gbMerchantCents(summary?.frozenCents ?: 0L), "冻结", Modifier.weight(1f))
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            GbProviderStat(gbMerchantCents(summary?.cancelledCents ?: 0L), "已取消", Modifier.weight(1f))
            GbProviderStat(gbMerchantCents(summary?.reversedCents ?: 0L), "已冲正", Modifier.weight(1f))
            // totalCount is a number of records, so it is printed as a plain number rather than
            // passed through gbMerchantCents.
            GbProviderStat((summary?.totalCount ?: 0L).toString(), "笔数", Modifier.weight(1f))
        }
    }
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // A chip is selected when its value equals the current status, so "全部" (null) is
        // highlighted when no filter is set. Tapping a chip reports its Int? value, null included.
        COMMISSION_FILTERS.forEach { (label, value) ->
            GbProviderTab(label, status == value, { onStatus(value) }, Modifier.weight(1f))
        }
    }
    if (commissions.isEmpty()) {
        GbProviderEmpty("暂无佣金记录")
    }
    commissions.forEach { CommissionRow(it) }
}

/**
 * When the server sends no text, the merchant name and status fall back to fixed labels, for
 * example "状态 20".
 */
@Composable
private fun CommissionRow(commission: GroupBuyProviderCommission) {
    GbMerchantCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                commission.merchantName.ifBlank { "商家" },
                modifier = Modifier.weight(1f),
                color = GroupBuyColors.titleText,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
            )
            GbMerchantStatusPill(
                commission.statusText.ifBlank { "状态 ${commission.status}" },
                gbProviderCommissionStatusColor(commission.status),
            )
        }
        // Shows the stored commissionCents beside the verify amount and the rate it came from. The
        // product is not recalculated, so the line shows the server's figure.
        Text(
            "佣金 ${gbMerchantCents(commission.commissionCents)} · 核销 ${gbMerchantCents(commission.verifyAmountCents)} × ${gbProviderRateText(commission.providerRateBp)}",
            color = GroupBuyColors.subText,
            fontSize = 12.sp,
        )
        // A blank bearer text becomes a dash so the joined line keeps its two parts.
        Text(
            listOf(commission.bearerText.ifBlank { "—" }, "可结算 " + gbProviderTimeText(commission.availableTime)).joinToString(" · "),
            color = GroupBuyColors.hintText,
            fontSize = 11.sp,
        )
        Text("${commission.commissionNo} · ${gbProviderTimeText(commission.createTime)}", color = GroupBuyColors.hintText, fontSize = 11.sp)
    }
}

/**
 * The empty text explains that settlement documents appear only after merchant settlement.
 */
@Composable
internal fun SettlementTab(settlements: List<GroupBuyProviderSettlement>) {
    if (settlements.isEmpty()) {
        GbProviderEmpty("暂无结算单。佣金在商家结算后按周期生成结算单。")
    }
    settlements.forEach { SettlementRow(it) }
}

@Composable
private fun SettlementRow(settlement: GroupBuyProviderSettlement) {
    GbMerchantCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                settlement.settlementNo.ifBlank { "结算单" },
                modifier = Modifier.weight(1f),
                color = GroupBuyColors.titleText,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
            )
            GbMerchantStatusPill(
                settlement.statusText.ifBlank { "状态 ${settlement.status}" },
                gbProviderSettlementStatusColor(settlement.status),
            )
        }
        Text(
            "结算金额 ${gbMerchantCents(settlement.settleAmountCents)}",
            color = GroupBuyColors.titleText,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
        )
        GbMerchantInfoRow("账期", settlement.periodStart + " ~ " + settlement.periodEnd)
        GbMerchantInfoRow("佣金", gbMerchantCents(settlement.commissionAmountCents))
        // The adjustment row is hidden when the adjustment is exactly 0. Otherwise it shows with a
        // sign, for example -500 as "-" plus the formatted 500.
        if (settlement.adjustAmountCents != 0L) {
            GbMerchantInfoRow("调整", signedCents(settlement.adjustAmountCents))
        }
        GbMerchantInfoRow("结算时间", gbProviderTimeText(settlement.settleTime))
        if (!settlement.remark.isNullOrBlank()) {
            GbMerchantInfoRow("备注", settlement.remark)
        }
    }
}

/**
 * Decides whether the provider may start a withdrawal. The actual form lives in WithdrawSheet,
 * which onApply opens.
 */
@Composable
internal fun WithdrawTab(
    withdraws: List<GroupBuyProviderWithdraw>,
    canWithdraw: Boolean,
    availableCents: Long,
    minCents: Long,
    onApply: () -> Unit,
) {
    // Withdrawals with status 10, 20 or 30 count as still in progress.
    val hasInFlight = withdraws.any { it.status == 10 || it.status == 20 || it.status == 30 }
    GbMerchantCard {
        GbMerchantSectionTitle("提现")
        GbMerchantInfoRow("可提现", gbMerchantCents(availableCents))
        // The branch order matters. An in-flight withdrawal shows its notice even for a role that
        // may withdraw, and the role check is reached only when nothing is pending.
        when {
            hasInFlight -> Text(
                "有一笔提现在处理中，完成或驳回后才能再次申请。",
                color = GroupBuyColors.accent,
                fontSize = 12.sp,
            )
            // With min 10000 and available 5000, the label names the minimum and the button is
            // disabled. With min 0 and available 0, the label stays "申请提现" but the button is still
            // disabled because the balance is not positive.
            canWithdraw -> MerchantPrimaryButton(
                if (minCents > 0L && availableCents < minCents) {
                    "可提现不足 " + gbMerchantCents(minCents)
                } else {
                    "申请提现"
                },
                enabled = availableCents > 0L && !(minCents > 0L && availableCents < minCents),
                onClick = onApply,
            )
            else -> Text(
                "当前账号角色不能发起提现，请联系负责人或财务账号操作。",
                color = GroupBuyColors.hintText,
                fontSize = 12.sp,
            )
        }
    }
    GbMerchantSectionTitle("提现记录")
    if (withdraws.isEmpty()) {
        GbProviderEmpty("暂无提现记录")
    }
    withdraws.forEach { WithdrawRow(it) }
}

/**
 * The fee row and the failure row appear only when they have content. The account line trims the
 * bank-and-number join like the wallet card does.
 */
@Composable
private fun WithdrawRow(withdraw: GroupBuyProviderWithdraw) {
    GbMerchantCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                gbMerchantCents(withdraw.amountCents),
                modifier = Modifier.weight(1f),
                color = GroupBuyColors.titleText,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
            )
            GbMerchantStatusPill(
                withdraw.statusText.ifBlank { "状态 ${withdraw.status}" },
                gbProviderWithdrawStatusColor(withdraw.status),
            )
        }
        GbMerchantInfoRow("到账金额", gbMerchantCents(withdraw.actualAmountCents))
        // A zero or negative fee hides the fee row; the received amount is always shown.
        if (withdraw.feeCents > 0L) {
            GbMerchantInfoRow("手续费", gbMerchantCents(withdraw.feeCents))
        }
        GbMerchantInfoRow("收款账户", (withdraw.bankName + " " + withdraw.accountNo).trim())
        GbMerchantInfoRow("申请时间", gbProviderTimeText(withdraw.createTime))
        // The failure reason uses the accent colour so rejected requests stand out in the list.
        if (!withdraw.failReason.isNullOrBlank()) {
            GbMerchantInfoRow("失败原因", withdraw.failReason, Modifier, GroupBuyColors.accent)
        }
    }
}

/**
 * onSubmit receives amount in cents, account type, account name, account number, bank name and
 * remark, in that order. For Alipay the bank name is the fixed text "支付宝".
 */
@Composable
internal fun WithdrawSheet(
    info: GroupBuyProviderWalletInfo?,
    submitting: Boolean,
    error: String?,
    hasInFlight: Boolean,
    onDismiss: () -> Unit,
    onSubmit: (Long, Int, String, String, String, String) -> Unit,
) {
    val settlementAccount = info?.settlementAccount
    // Not keyed, so the amount and remark last only while the sheet stays in composition.
    // Reopening the sheet starts them empty.
    var amountText by remember { mutableStateOf("") }
    // Starts with the corporate account type selected each time the sheet opens.
    var accountType by remember { mutableStateOf(1) } // 1 对公 2 法人/个人 3 支付宝
    // Keyed on info: whenever the wallet info object changes, these three fields refill from the
    // settlement account and overwrite anything the user typed.
    var accountName by remember(info) { mutableStateOf(settlementAccount?.accountName ?: "") }
    var accountNo by remember(info) { mutableStateOf(settlementAccount?.accountNo ?: "") }
    var bankName by remember(info) { mutableStateOf(settlementAccount?.bankName ?: "") }
    var remark by remember { mutableStateOf("") }

    val availableCents = info?.wallet?.availableCents ?: 0L
    val minCents = info?.withdrawMinCents ?: 0L
    val maxCents = info?.withdrawMaxCents ?: 0L
    // Parsed again on every recomposition, so every check below always uses the current text.
    val parsedCents = gbYuanToCents(amountText)
    // A limit of 0 or less means that bound is not applied. For example, with available 50000, min
    // 10000 and max 0, the input "200" gives 20000, which is valid, while "50" gives 5000, which
    // is invalid.
    val amountValid = parsedCents != null && parsedCents > 0L &&
        parsedCents <= availableCents &&
        (minCents <= 0L || parsedCents >= minCents) &&
        (maxCents <= 0L || parsedCents <= maxCents)
    // Account type 3 is Alipay, which changes the labels, hides the bank field and fixes the bank
    // name sent on submit.
    val isAlipay = accountType == 3

    AppBottomSheet(title = "申请提现", onDismiss = onDismiss) {
        Column(
            modifier = Modifier
                .heightIn(max = 520.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(
                "可提现 " + gbMerchantCents(availableCents) +
                    if (minCents > 0L) " · 单笔 " + gbMerchantCents(minCents) + " 起" else "",
                color = GroupBuyColors.subText,
                fontSize = 13.sp,
            )
            MerchantFormRow("提现金额") {
                MerchantField(
                    value = amountText,
                    onValueChange = { input ->
                        amountText = input.filter { it.isDigit() || it == '.' }.take(12)
                    },
                    placeholder = "元",
                    keyboardType = KeyboardType.Decimal,
                )
            }
            MerchantFormRow("账户类型") {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    GbProviderTab("对公账户", accountType == 1, { accountType = 1 }, Modifier.weight(1f))
                    GbProviderTab("法人个人", accountType == 2, { accountType = 2 }, Modifier.weight(1f))
                    GbProviderTab("支付宝", isAlipay, { accountType = 3 }, Modifier.weight(1f))
                }
            }
            // Hiding the field does not clear bankName, and submit replaces it with "支付宝" for
            // Alipay anyway.
            if (!isAlipay) {
                MerchantFormRow("开户银行") {
                    MerchantField(
                        bankName,
                        { bankName = it.take(40) },
                        placeholder = "如 招商银行杭州分行",
                    )
                }
            }
            MerchantFormRow("收款户名") {
                MerchantField(
                    accountName,
                    { accountName = it.take(40) },
                    placeholder = if (isAlipay) "支付宝实名认证姓名" else "与开户名一致",
                )
            }
            MerchantFormRow(if (isAlipay) "支付宝账号" else "收款账号") {
                MerchantField(
                    accountNo,
                    { accountNo = it.take(32) },
                    placeholder = if (isAlipay) "手机号或邮箱" else "银行卡号",
                    keyboardType = if (isAlipay) KeyboardType.Text else KeyboardType.Number,
                )
            }
            MerchantFormRow("备注") {
                MerchantField(remark, { remark = it.take(50) }, placeholder = "选填")
            }
            // Warns only when both the name and the number are blank; one filled field is enough
            // to hide it.
            if ((accountName.isNotBlank() || accountNo.isNotBlank()).not()) {
                Text(
                    "未读取到结算账户，请先在入驻资料里填写结算账户。",
                    color = GroupBuyColors.accent,
                    fontSize = 12.sp,
                )
            }
            // This is only a warning: canSubmit does not check hasInFlight, so the request can
            // still be sent and is left for the server to refuse.
            if (hasInFlight) {
                Text("已有一笔提现在审核/打款中，提交会被拒绝。", color = GroupBuyColors.accent, fontSize = 12.sp)
            }
            // Only the over-balance case has its own message. An amount below min or above max
            // just leaves the button disabled.
            if (parsedCents != null && parsedCents > availableCents) {
                Text("提现金额超过可提现余额", color = GroupBuyColors.accent, fontSize = 12.sp)
            }
            MerchantErrorLine(error.orEmpty())
            // The bank name is required only for non-Alipay accounts. The !submitting check blocks
            // a second tap while a request is in progress.
            val canSubmit = amountValid &&
                accountName.isNotBlank() &&
                accountNo.isNotBlank() &&
                (isAlipay || bankName.isNotBlank()) &&
                !submitting
            MerchantPrimaryButton(
                text = "提交申请",
                enabled = canSubmit,
                loading = submitting,
                onClick = {
                    parsedCents?.let {
                        // The button is enabled only when amountValid, which already needs
                        // parsedCents to be non-null, so the let always runs when the button is
                        // tapped.
                        onSubmit(
                            it,
                            accountType,
                            accountName,
                            accountNo,
                            if (isAlipay) "支付宝" else bankName,
                            remark,
                        )
                    }
                },
            )
            Text(
                "提交后由平台审核并打款，审核通过前金额会被冻结。",
                color = GroupBuyColors.hintText,
                fontSize = 12.sp,
                lineHeight = 18.sp,
            )
        }
    }
}

/**
 * Turns yuan text with at most two decimals into cents, or returns null. For example, "12.5" gives
 * 1250, ".5" gives 50, "12." gives 1200, while "1.234", "1.2.3", "a" and "" give null.
 */
private fun gbYuanToCents(text: String): Long? {
    val normalized = text.trim()
    if (normalized.isEmpty()) {
        return null
    }
    // Splitting on '.' yields one part without a dot and two with one dot. More than two parts
    // means several dots.
    val parts = normalized.split('.')
    if (parts.size > 2) {
        return null
    }
    // An empty whole part, as in ".5", becomes "0", so a leading dot is accepted.
    val yuan = parts[0].ifEmpty { "0" }
    if (!yuan.all { it.isDigit() }) {
        return null
    }
    // With no dot the fraction is empty, and with a trailing dot it is also empty. Both give 0
    // cents after padding.
    val frac = parts.getOrElse(1) { "" }
    if (frac.length > 2 || !frac.all { it.isDigit() }) {
        return null
    }
    // Padding to two digits makes "5" mean 50 cents, not 5. A whole part too long for Long makes
    // toLongOrNull null, so the result is null too.
    return yuan.toLongOrNull()?.times(100)
        ?.plus(frac.padEnd(2, '0').toLongOrNull() ?: 0L)
}
