/*
 * Renders a merchant's withdrawal page: a wallet balance card, the withdrawal rules, a request
 * form and a paged list of past withdrawals that can be filtered by status. Every piece of server
 * state comes from GroupBuyMerchantWithdrawalsScreenModel flows, while the form fields live in
 * local remembered state. The screen calls the model only to refresh, submit, change the status
 * filter and load more. Money stays in cents throughout: typed yuan text becomes cents in
 * gbWithdrawAmountCents, gbWithdrawValidate checks it against the wallet limits, and only a
 * request that passes reaches model.submit.
 */
package com.telravo.app.features.groupbuy.merchant

import androidx.compose.foundation.background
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
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen

import com.telravo.app.api.model.GroupBuyMerchantWithdraw
import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.core.ui.registerImeTapRegion
import com.telravo.app.features.groupbuy.components.GroupBuyColors
import com.telravo.app.features.groupbuy.components.GroupBuyLoadMoreFooter
import com.telravo.app.features.groupbuy.components.GroupBuyLoading
import com.telravo.app.features.groupbuy.components.GroupBuyTopBar
import com.telravo.app.features.groupbuy.components.groupBuyClickable
import com.telravo.app.features.merchant.components.MerchantErrorLine
import com.telravo.app.features.merchant.components.MerchantPrimaryButton
import com.telravo.app.features.miniprogram.MiniProgramMenuAction
import com.telravo.app.features.miniprogram.MiniProgramMenuActions
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import com.telravo.app.api.model.GroupBuyMerchantWalletInfo
import kotlin.math.roundToLong

/** 提现管理：钱包、提现规则、申请、提现记录。 */
class GroupBuyMerchantWithdrawalsScreen : Screen {
    /**
     * Collects the model's state, prefills the payee fields once, and lays out the page as one
     * LazyColumn of cards that only appears after the model reports it is initialized.
     */
    @Composable
    override fun Content() {
        // rememberScreenModel ties the model to this screen, so recomposition reuses the same
        // instance and its flows instead of creating a new one each time.
        val model = rememberScreenModel { GroupBuyMerchantWithdrawalsScreenModel() }
        // Each collectAsState recomposes Content whenever its flow emits; these values are only
        // read here, and changes go back through model calls.
        val walletInfo by model.walletInfo.collectAsState()
        val walletLoading by model.walletLoading.collectAsState()
        val walletError by model.walletError.collectAsState()
        val records by model.records.collectAsState()
        val total by model.total.collectAsState()
        val recordsLoading by model.loading.collectAsState()
        val loadingMore by model.loadingMore.collectAsState()
        val hasMore by model.hasMore.collectAsState()
        val statusFilter by model.statusFilter.collectAsState()
        val recordsError by model.recordsError.collectAsState()
        val initialized by model.initialized.collectAsState()
        val submitting by model.submitting.collectAsState()
        val expired by model.expired.collectAsState()

        // 表单状态
        var amountText by remember { mutableStateOf("") }
        // Switching the type clears none of the payee, account or bank fields; it only changes
        // labels, placeholders, the keyboard, and whether the bank field is shown and checked.
        var accountType by remember { mutableStateOf(1) } // 1 对公 2 法人个人 3 支付宝
        var payeeName by remember { mutableStateOf("") }
        var accountNo by remember { mutableStateOf("") }
        var bankBranch by remember { mutableStateOf("") }
        var remark by remember { mutableStateOf("") }
        var submitError by remember { mutableStateOf("") }
        // Lets the prefill run a single time, so later walletInfo emissions, such as after a
        // refresh, do not overwrite what the merchant has since typed.
        var prefilled by remember { mutableStateOf(false) }

        // Keyed on expired, so it reruns on every change of the flag; it pops the screen only when
        // the value turns true and does nothing when it is false.
        LaunchedEffect(expired) {
            if (expired) AppNavigator.pop()
        }

        // 钱包信息首次到达时预填收款信息
        LaunchedEffect(walletInfo) {
            // Copied into a local val because a delegated property cannot be smart-cast after the
            // null check.
            val info = walletInfo
            if (info != null && !prefilled) {
                prefilled = true
                // The payee name is prefilled only when the settlement account yields some text,
                // that is, when this result differs from the no-account placeholder.
                val settle = gbWithdrawSettlementText(info)
                // Both fields are filled only while still blank, and only from non-blank server
                // values, so nothing the user typed is replaced.
                if (bankBranch.isBlank()) {
                    info.settlementAccount?.branch?.takeIf { it.isNotBlank() }?.let { bankBranch = it }
                }
                if (payeeName.isBlank() && settle != GB_WITHDRAW_NO_ACCOUNT) {
                    info.settlementAccount?.accountName?.takeIf { it.isNotBlank() }?.let { payeeName = it }
                }
            }
        }

        // While walletInfo is null, each value falls back to zero. Zero limits read as no limit in
        // gbWithdrawLimitText and gbWithdrawValidate, and a zero balance makes any positive amount
        // fail the balance check until the wallet arrives.
        val wallet = walletInfo?.wallet
        val wAvailable = wallet?.availableCents ?: 0L
        val wMin = walletInfo?.withdrawMinCents ?: 0L
        val wMax = walletInfo?.withdrawMaxCents ?: 0L
        val wDaily = walletInfo?.withdrawDailyLimit ?: 0
        val wFeeBp = walletInfo?.withdrawFeeBp ?: 0
        // 输入金额换算为分
        val withdrawCents = gbWithdrawAmountCents(amountText)

        // 右上角菜单仅「刷新」
        MiniProgramMenuActions(
            MiniProgramMenuAction(label = "刷新", onClick = { model.refresh() }),
        )

        // The top bar keeps its height, and weight(1f) gives all remaining space to either the
        // loading indicator or the list.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(GroupBuyColors.pageBg),
        ) {
            GroupBuyTopBar(title = "提现管理", onBack = { AppNavigator.pop() })
            // Until the model is initialized, the loading indicator replaces the whole list, so
            // the form cannot be used before the first data arrives.
            if (!initialized) {
                GroupBuyLoading(modifier = Modifier.weight(1f))
            } else {
                LazyColumn(
                    modifier = Modifier.weight(1f),
                    contentPadding = PaddingValues(14.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // ── 钱包卡 ──
                    item {
                        GbMerchantCard {
                            Text(
                                text = "可提现金额",
                                fontSize = 12.sp,
                                color = GroupBuyColors.subText,
                            )
                            // Shows "-" rather than a zero amount while there is no wallet, so
                            // "not loaded" is distinguishable from a real empty balance.
                            Text(
                                text = if (wallet != null) gbMerchantCents(wAvailable) else "-",
                                fontSize = 30.sp,
                                fontWeight = FontWeight.Bold,
                                color = GroupBuyColors.accent,
                            )
                            // The loading hint and, below, the error with its retry link appear
                            // only while no wallet is held. A later failure leaves the last wallet
                            // on screen with no error.
                            if (walletLoading && wallet == null) {
                                Text(text = "钱包加载中…", fontSize = 11.sp, color = GroupBuyColors.hintText)
                            }
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(28.dp),
                            ) {
                                WalletSubAmount("待结算", wallet?.pendingCents)
                                WalletSubAmount("冻结中", wallet?.frozenCents)
                            }
                            if (walletError.isNotBlank() && wallet == null) {
                                MerchantErrorLine(text = walletError)
                                Text(
                                    text = "重新加载",
                                    fontSize = 12.sp,
                                    color = GroupBuyColors.accent,
                                    modifier = Modifier.groupBuyClickable { model.refresh() },
                                )
                            }
                        }
                    }
                    // ── 提现规则 ──
                    item {
                        GbMerchantCard {
                            GbMerchantSectionTitle(title = "提现规则")
                            GbMerchantInfoRow(
                                label = "单笔限额",
                                value = if (walletInfo != null) gbWithdrawLimitText(wMin, wMax) else "-",
                            )
                            GbMerchantInfoRow(
                                label = "每日次数",
                                value = when {
                                    // The null case is tested first; otherwise the zero fallback
                                    // of wDaily would show "不限" before any rules have loaded.
                                    walletInfo == null -> "-"
                                    wDaily > 0 -> "$wDaily 次"
                                    else -> "不限"
                                },
                            )
                            GbMerchantInfoRow(
                                label = "手续费率",
                                value = if (walletInfo != null) gbWithdrawFeeRateText(wFeeBp) else "-",
                            )
                            // The settlement text is drawn in the hint color when it equals the
                            // no-account placeholder, and in the normal title color otherwise.
                            GbMerchantInfoRow(
                                label = "到账账户",
                                value = if (walletInfo != null) gbWithdrawSettlementText(walletInfo) else "-",
                                valueColor = if (walletInfo != null &&
                                    gbWithdrawSettlementText(walletInfo) != GB_WITHDRAW_NO_ACCOUNT
                                ) GroupBuyColors.titleText else GroupBuyColors.hintText,
                            )
                            GbMerchantDivider()
                            Text(
                                text = "提现申请提交后由平台审核打款",
                                fontSize = 11.sp,
                                color = GroupBuyColors.hintText,
                                lineHeight = 17.sp,
                            )
                        }
                    }
                    // ── 申请提现表单 ──
                    item {
                        GbMerchantCard {
                            GbMerchantSectionTitle(title = "申请提现")
                            Text(text = "提现金额（元）", fontSize = 12.sp, color = GroupBuyColors.subText)
                            // 金额输入行：¥ + BasicTextField + 全部按钮
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .background(GroupBuyColors.tagBg, RoundedCornerShape(10.dp))
                                    .padding(horizontal = 12.dp, vertical = 8.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Text(
                                    text = "¥",
                                    fontSize = 20.sp,
                                    fontWeight = FontWeight.Bold,
                                    color = GroupBuyColors.accent,
                                )
                                Spacer(modifier = Modifier.width(6.dp))
                                // The text is stored unfiltered. Anything that does not parse as a
                                // positive finite number becomes 0 cents and fails validation with
                                // the enter-amount message.
                                BasicTextField(
                                    value = amountText,
                                    onValueChange = { amountText = it },
                                    modifier = Modifier.weight(1f).registerImeTapRegion(),
                                    singleLine = true,
                                    textStyle = TextStyle(
                                        color = GroupBuyColors.titleText,
                                        fontSize = 20.sp,
                                        fontWeight = FontWeight.Bold,
                                    ),
                                    cursorBrush = SolidColor(GroupBuyColors.accent),
                                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                                    decorationBox = { inner ->
                                        Box(modifier = Modifier) {
                                            // The placeholder is drawn under the field only while
                                            // it is empty. inner() must still be called, or the
                                            // typed text and cursor would not appear.
                                            if (amountText.isEmpty()) {
                                                Text(
                                                    text = "0.00",
                                                    fontSize = 20.sp,
                                                    fontWeight = FontWeight.Bold,
                                                    color = GroupBuyColors.hintText,
                                                )
                                            }
                                            inner()
                                        }
                                    },
                                )
                                Spacer(modifier = Modifier.width(8.dp))
                                Text(
                                    text = "全部",
                                    fontSize = 12.sp,
                                    color = GroupBuyColors.accent,
                                    modifier = Modifier
                                        .background(GroupBuyColors.accentSoft, RoundedCornerShape(12.dp))
                                        .groupBuyClickable {
                                            // Fills the field from wAvailable, which is zero until
                                            // the wallet loads.
                                            amountText = gbMerchantYuanInput(wAvailable)
                                        }
                                        .padding(horizontal = 10.dp, vertical = 5.dp),
                                )
                            }
                            // 手续费/到账说明
                            if (wFeeBp > 0 && withdrawCents > 0L) {
                                // Integer math truncates the fee. For example, 10000 cents at 60
                                // bp gives a fee of 60 cents and an expected receipt of 9940
                                // cents.
                                val fee = withdrawCents * wFeeBp.toLong() / 10000L
                                // Floors the receipt at zero, which matters only if the fee rate
                                // exceeds 10000 bp.
                                val receive = (withdrawCents - fee).coerceAtLeast(0L)
                                Text(
                                    text = "手续费 ${gbMerchantCents(fee)}，预计到账 ${gbMerchantCents(receive)}" +
                                        "（费率 ${gbWithdrawFeeRateText(wFeeBp)}）",
                                    fontSize = 11.sp,
                                    color = GroupBuyColors.hintText,
                                    lineHeight = 17.sp,
                                )
                            }
                            Text(
                                text = "收款账户",
                                fontSize = 12.sp,
                                color = GroupBuyColors.subText,
                                modifier = Modifier.padding(top = 2.dp),
                            )
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                            ) {
                                GbWithdrawChip("对公", accountType == 1) { accountType = 1 }
                                GbWithdrawChip("法人个人", accountType == 2) { accountType = 2 }
                                GbWithdrawChip("支付宝", accountType == 3) { accountType = 3 }
                            }
                            GbWithdrawField(
                                label = "收款户名",
                                value = payeeName,
                                placeholder = if (accountType == 3) "支付宝实名认证姓名" else "与银行开户名一致",
                                onValueChange = { payeeName = it },
                            )
                            GbWithdrawField(
                                label = if (accountType == 3) "支付宝账号" else "银行账号",
                                value = accountNo,
                                placeholder = if (accountType == 3) "手机号或邮箱" else "请输入完整银行卡号",
                                keyboardType = if (accountType == 3) KeyboardType.Text else KeyboardType.Number,
                                onValueChange = { accountNo = it },
                            )
                            // The bank field is hidden for type 3. gbWithdrawValidate also skips
                            // the bank check for that type, and submit sends a fixed label in its
                            // place.
                            if (accountType != 3) {
                                GbWithdrawField(
                                    label = "开户银行",
                                    value = bankBranch,
                                    placeholder = "如：中国工商银行深圳分行",
                                    onValueChange = { bankBranch = it },
                                )
                            }
                            GbWithdrawField(
                                label = "备注（可选）",
                                value = remark,
                                placeholder = "可填写本次提现说明",
                                onValueChange = { remark = it },
                            )
                            // submitError is set only when the button is pressed, so an old
                            // message stays visible until the next press.
                            if (submitError.isNotBlank()) {
                                MerchantErrorLine(text = submitError)
                            }
                            // Disabled while submitting, so repeated taps cannot send a second
                            // request before the model resets the flag.
                            MerchantPrimaryButton(
                                text = "提交提现申请",
                                enabled = !submitting,
                                loading = submitting,
                                onClick = {
                                    val validateError = gbWithdrawValidate(
                                        withdrawCents,
                                        wAvailable,
                                        wMin,
                                        wMax,
                                        accountType,
                                        payeeName,
                                        accountNo,
                                        bankBranch,
                                    )
                                    if (validateError.isNotBlank()) {
                                        // Validation stops at the first failing rule and shows
                                        // only that message; the model is not called.
                                        submitError = validateError
                                    } else {
                                        submitError = ""
                                        // Fields are trimmed before sending. Validation used
                                        // isBlank on the untrimmed text, so a whitespace-only
                                        // field was already rejected.
                                        model.submit(
                                            withdrawCents,
                                            accountType,
                                            payeeName.trim(),
                                            accountNo.trim(),
                                            if (accountType == 3) "支付宝" else bankBranch.trim(),
                                            remark.trim(),
                                        ) {
                                            // The trailing lambda clears only the amount and
                                            // remark, so the payee, account and bank fields remain
                                            // for another request.
                                            amountText = ""
                                            remark = ""
                                        }
                                    }
                                },
                            )
                        }
                    }
                    // ── 提现记录 ──
                    item {
                        GbMerchantCard {
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                GbMerchantSectionTitle(
                                    title = "提现记录",
                                    modifier = Modifier.weight(1f),
                                )
                                Text(
                                    text = "共 $total 笔",
                                    fontSize = 11.sp,
                                    color = GroupBuyColors.hintText,
                                )
                            }
                            // 状态筛选
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                            ) {
                                // Each pair is destructured into a chip label and a status code.
                                // The null entry is selected when no filter is set and passes null
                                // to onStatusChange.
                                WITHDRAW_STATUS_FILTERS.forEach { (label, status) ->
                                    GbWithdrawChip(
                                        text = label,
                                        selected = statusFilter == status,
                                        onClick = { model.onStatusChange(status) },
                                    )
                                }
                            }
                        }
                    }
                    // 记录加载错误
                    if (recordsError.isNotBlank() && records.isNotEmpty()) {
                        // When records exist, the error is shown as a line above them. With no
                        // records, the empty-state text below shows it instead, so it never
                        // appears twice.
                        item {
                            MerchantErrorLine(text = recordsError)
                        }
                    }
                    // The spinner appears only for a load with nothing yet to show; if records
                    // already exist, the old list stays visible while a reload runs.
                    if (recordsLoading && records.isEmpty()) {
                        item {
                            GroupBuyLoading()
                        }
                    } else if (records.isEmpty()) {
                        item {
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(vertical = 36.dp),
                                contentAlignment = Alignment.Center,
                            ) {
                                Text(
                                    text = recordsError.ifBlank { "暂无提现记录" },
                                    fontSize = 13.sp,
                                    color = GroupBuyColors.hintText,
                                )
                            }
                        }
                    } else {
                        // Each record is keyed by id, or by withdrawNo when id is blank.
                        // LazyColumn keys must be unique, so these values must distinguish every
                        // record.
                        items(records, key = { it.id.ifBlank { it.withdrawNo } }) { record ->
                            WithdrawRecordCard(record)
                        }
                    }
                    // Three footers are possible: a load-more control while more pages exist or
                    // one is loading, an end-of-list footer when records exist and nothing
                    // remains, or nothing for an empty list.
                    if (hasMore || loadingMore) {
                        item {
                            // The click modifier is dropped while loadingMore is true, so a tap
                            // during a load cannot call loadMore again.
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(44.dp)
                                    .then(
                                        if (loadingMore) Modifier
                                        else Modifier.groupBuyClickable { model.loadMore() },
                                    ),
                                contentAlignment = Alignment.Center,
                            ) {
                                Text(
                                    text = if (loadingMore) "加载中…" else "加载更多",
                                    fontSize = 13.sp,
                                    color = GroupBuyColors.accent,
                                )
                            }
                        }
                    } else if (records.isNotEmpty()) {
                        // Shown only once the list has records and no further pages, marking the
                        // end of the list.
                        item { GroupBuyLoadMoreFooter(isLoadingMore = false, hasMore = false, isEmpty = false) }
                    }
                    // A fixed bottom gap after the last item so the final row is not flush with
                    // the screen edge.
                    item { Box(modifier = Modifier.height(24.dp)) }
                }
            }
        }
    }
}

/** 钱包子金额（待结算/冻结中），无数据时显示 -。 */
@Composable
fun WalletSubAmount(label: String, amountCents: Long?) {
    // A null amount shows "-" while a real 0 goes through gbMerchantCents, keeping "not loaded"
    // distinct from an empty value.
    Column {
        Text(text = label, fontSize = 11.sp, color = GroupBuyColors.hintText)
        Text(
            text = if (amountCents != null) gbMerchantCents(amountCents) else "-",
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
            color = GroupBuyColors.titleText,
        )
    }
}

/** 可选中的标签：收款类型、记录状态筛选。 */
@Composable
fun GbWithdrawChip(
    text: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // The chip holds no state of its own: the caller decides selected and updates its own state in
    // onClick, so the look changes only after the caller recomposes.
    Text(
        text = text,
        fontSize = 12.sp,
        color = if (selected) GroupBuyColors.accent else GroupBuyColors.subText,
        fontWeight = if (selected) FontWeight.Medium else FontWeight.Normal,
        modifier = Modifier
            .background(
                color = if (selected) GroupBuyColors.accentSoft else GroupBuyColors.tagBg,
                shape = RoundedCornerShape(18.dp),
            )
            .groupBuyClickable { onClick() }
            .padding(horizontal = 14.dp, vertical = 7.dp),
    )
}

/** 表单输入行。 */
@Composable
private fun GbWithdrawField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    keyboardType: KeyboardType = KeyboardType.Text,
) {
    // A single-line field whose placeholder is drawn only while the value is empty; the caller
    // owns the value and sets the keyboard type per field.
    Column(modifier = Modifier.fillMaxWidth()) {
        Text(text = label, fontSize = 12.sp, color = GroupBuyColors.subText)
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .registerImeTapRegion()
                .background(GroupBuyColors.pageBg, RoundedCornerShape(8.dp))
                .padding(horizontal = 12.dp, vertical = 9.dp),
        ) {
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                singleLine = true,
                textStyle = TextStyle(GroupBuyColors.titleText, 13.sp),
                cursorBrush = SolidColor(GroupBuyColors.accent),
                keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
                decorationBox = { inner ->
                    Box(modifier = Modifier.fillMaxWidth()) {
                        if (value.isEmpty()) {
                            Text(text = placeholder, fontSize = 13.sp, color = GroupBuyColors.hintText)
                        }
                        inner()
                    }
                },
            )
        }
    }
}

/**
 * Draws one withdrawal record. The status pill prefers the server's statusText and falls back to a
 * label for the numeric code, and the reason and remark appear only for codes 50 and 60.
 */
@Composable
internal fun WithdrawRecordCard(withdraw: GroupBuyMerchantWithdraw) {
    GbMerchantCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = withdraw.withdrawNo.ifBlank { "-" },
                modifier = Modifier.weight(1f),
                color = GroupBuyColors.hintText,
                fontSize = 11.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.width(8.dp))
            GbMerchantStatusPill(
                text = gbWithdrawStatusText(withdraw),
                color = gbWithdrawStatusColor(withdraw.status),
            )
        }
        Row(verticalAlignment = Alignment.Bottom) {
            Text(
                text = "申请金额",
                color = GroupBuyColors.subText,
                fontSize = 12.sp,
                modifier = Modifier.padding(bottom = 2.dp),
            )
            Spacer(Modifier.width(6.dp))
            Text(
                text = gbMerchantCents(withdraw.amountCents),
                color = GroupBuyColors.accent,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.weight(1f))
            Text(
                text = "申请时间 ${gbMerchantTimeText(withdraw.createTime)}",
                color = GroupBuyColors.hintText,
                fontSize = 11.sp,
                modifier = Modifier.padding(bottom = 3.dp),
            )
        }
        GbMerchantDivider()
        GbMerchantInfoRow("手续费", gbMerchantCents(withdraw.feeCents))
        GbMerchantInfoRow("实际到账", gbMerchantCents(withdraw.actualAmountCents))
        GbMerchantInfoRow("收款账户", gbWithdrawAccountLine(withdraw))
        // Failed (50) or rejected (60) withdrawals show the reason and remark
        if (withdraw.status == 50 || withdraw.status == 60) {
            // The reason and the remark are each drawn only when non-blank, so a failed record
            // with neither adds no extra lines.
            if (withdraw.failReason.isNotBlank()) {
                Text(
                    text = "失败原因：${withdraw.failReason}",
                    color = GroupBuyColors.accent,
                    fontSize = 11.sp,
                    lineHeight = 17.sp,
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(
                            color = GroupBuyColors.accentSoft,
                            shape = RoundedCornerShape(8.dp),
                        )
                        .padding(horizontal = 10.dp, vertical = 7.dp),
                )
            }
            if (withdraw.remark.isNotBlank()) {
                Text(
                    text = "备注：${withdraw.remark}",
                    color = GroupBuyColors.subText,
                    fontSize = 11.sp,
                    lineHeight = 17.sp,
                )
            }
        }
    }
}

/**
 * Parses yuan text into cents with rounding. "12.34" gives 1234 even though 12.34 * 100.0 is
 * slightly below 1234 as a double. Blank, unparsable, non-finite, zero or negative input returns
 * 0.
 */
internal fun gbWithdrawAmountCents(text: String): Long {
    val amount = text.trim().toDoubleOrNull() ?: return 0L
    if (!amount.isFinite() || amount <= 0.0) return 0L
    return (amount * 100.0).roundToLong()
}

// bp is the fee rate in basis points (1/100 of a percent)
internal fun gbWithdrawFeeRateText(bp: Int): String {
    if (bp <= 0) return "免手续费"
    // Splits the basis points into whole and hundredths of a percent. 150 gives "1.5%", 125 gives
    // "1.25%", 5 gives "0.05%", 200 gives "2%", and 0 or less means no fee.
    val integer = bp / 100
    val fraction = bp % 100
    return when {
        fraction == 0 -> "$integer%"
        fraction % 10 == 0 -> "$integer.${fraction / 10}%"
        else -> "$integer.${fraction.toString().padStart(2, '0')}%"
    }
}

/**
 * Only positive bounds are listed. For example, min 1000 with max 0 yields just the minimum part,
 * and both zero yields "不限".
 */
internal fun gbWithdrawLimitText(minCents: Long, maxCents: Long): String {
    val parts = buildList {
        if (minCents > 0L) add("最低 ${gbMerchantCents(minCents)}")
        if (maxCents > 0L) add("最高 ${gbMerchantCents(maxCents)}")
    }
    return if (parts.isEmpty()) "不限" else parts.joinToString(separator = " / ")
}

/**
 * Joins the bank name and branch with a space, then joins that with the account name and number
 * using " · ", skipping blanks at each stage. A null info or account, or all-blank fields, gives
 * the no-account placeholder.
 */
internal fun gbWithdrawSettlementText(info: GroupBuyMerchantWalletInfo?): String {
    val account = info?.settlementAccount ?: return GB_WITHDRAW_NO_ACCOUNT
    return listOf(
        account.bankName,
        account.branch,
    ).filter { it.isNotBlank() }.joinToString(separator = " ")
        .let { bankLine ->
            listOf(
                bankLine,
                account.accountName,
                account.accountNo,
            ).filter { it.isNotBlank() }.joinToString(separator = " · ")
        }.ifBlank { GB_WITHDRAW_NO_ACCOUNT }
}

/**
 * The server-supplied statusText wins when non-blank. Otherwise codes 10 to 60 map to fixed
 * labels, and any other code shows the unknown-status label.
 */
private fun gbWithdrawStatusText(item: GroupBuyMerchantWithdraw): String {
    return item.statusText.ifBlank {
        when (item.status) {
            10 -> "已申请"
            20 -> "审核通过"
            30 -> "打款中"
            40 -> "提现成功"
            50 -> "提现失败"
            60 -> "已拒绝"
            else -> "未知状态"
        }
    }
}

/**
 * Codes 10, 20 and 30 share the star color, 40 uses a fixed color, 50 and 60 use the accent, and
 * any other code uses the subtext color.
 */
private fun gbWithdrawStatusColor(status: Int): Color {
    return when (status) {
        10, 20, 30 -> GroupBuyColors.star
        40 -> Color(0xFF16A34A)
        50, 60 -> GroupBuyColors.accent
        else -> GroupBuyColors.subText
    }
}

/**
 * Maps the same 1/2/3 account type codes used by the form to labels, with a generic label for any
 * other value.
 */
private fun gbWithdrawAccountTypeText(type: Int): String {
    return when (type) {
        1 -> "对公账户"
        2 -> "法人个人"
        3 -> "支付宝"
        else -> "收款账户"
    }
}

/**
 * Joins the type label, name, number and bank, skipping blanks. For example, type 3 with a blank
 * bank gives "支付宝 · name · number".
 */
private fun gbWithdrawAccountLine(item: GroupBuyMerchantWithdraw): String {
    return listOf(
        gbWithdrawAccountTypeText(item.accountType),
        item.accountName,
        item.accountNo,
        item.bankName,
    ).filter { it.isNotBlank() }.joinToString(separator = " · ").ifBlank { "-" }
}

/**
 * Checks run in order, and the first failure returns its message; an empty string means valid. For
 * example, 500 cents against a 1000-cent minimum fails on the minimum before balance or account
 * checks. A min or max of zero is not enforced, and the bank name is required only when the type
 * is not 3.
 */
internal fun gbWithdrawValidate(
    amountCents: Long,
    availableCents: Long,
    minCents: Long,
    maxCents: Long,
    accountType: Int,
    accountName: String,
    accountNo: String,
    bankName: String,
): String {
    return when {
        amountCents <= 0L -> "请输入提现金额"
        minCents > 0L && amountCents < minCents -> "单笔最低 ${gbMerchantCents(minCents)}"
        maxCents > 0L && amountCents > maxCents -> "单笔最高 ${gbMerchantCents(maxCents)}"
        amountCents > availableCents -> "超出可提现余额"
        accountName.isBlank() -> "请填写收款户名"
        accountNo.isBlank() -> if (accountType == 3) "请填写支付宝账号" else "请填写银行账号"
        accountType != 3 && bankName.isBlank() -> "请填写开户银行"
        else -> ""
    }
}

/**
 * This text is both shown to the user and compared by the screen to detect that no settlement
 * account is configured, so the display text and the check must stay the same string.
 */
private const val GB_WITHDRAW_NO_ACCOUNT = "未配置结算账户"

/**
 * Drives the filter chips in this order; each pair's status code is passed to
 * model.onStatusChange, and null stands for no filter.
 */
internal val WITHDRAW_STATUS_FILTERS = listOf(
    "全部" to null,
    "已申请" to 10,
    "已成功" to 40,
    "已拒绝" to 60,
)
