/*
 * Renders the provider's settlement-account page: the account in effect, any pending change
 * request, a change form, the request history, and error or notice lines, all from StateFlows of
 * GroupBuyProviderSettlementScreenModel. The screen only reads state and forwards field edits,
 * submit taps and refresh to the model; when the model's expired flag turns true the page is
 * replaced with GroupBuyProviderLoginScreen. Private helpers turn the integer status codes into
 * labels and pill colors, and SettlementChangeRows lays out one change request's fields.
 */
package com.telravo.app.features.groupbuy.provider

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.telravo.app.api.model.GroupBuyProviderSettlementChange
import com.telravo.app.features.groupbuy.components.GroupBuyColors
import com.telravo.app.features.groupbuy.merchant.GbMerchantInfoRow
import com.telravo.app.features.groupbuy.merchant.gbMerchantTimeText
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.features.groupbuy.components.GroupBuyLoading
import com.telravo.app.features.groupbuy.components.GroupBuyTopBar
import com.telravo.app.features.groupbuy.merchant.GbMerchantCard
import com.telravo.app.features.groupbuy.merchant.GbMerchantSectionTitle
import com.telravo.app.features.groupbuy.merchant.GbMerchantStatusPill
import com.telravo.app.features.merchant.components.MerchantErrorLine
import com.telravo.app.features.merchant.components.MerchantField
import com.telravo.app.features.merchant.components.MerchantFormRow
import com.telravo.app.features.merchant.components.MerchantNoticeBlock
import com.telravo.app.features.merchant.components.MerchantPrimaryButton
import com.telravo.app.features.miniprogram.MiniProgramMenuAction
import com.telravo.app.features.miniprogram.MiniProgramMenuActions

/**
 * Used for the pending-request card; the branch row is left out when blank, and createTime is
 * shown through gbMerchantTimeText.
 */
@Composable
private fun SettlementChangeRows(change: GroupBuyProviderSettlementChange) {
    GbMerchantInfoRow("开户银行", change.bankName)
    if (change.branch.isNotBlank()) GbMerchantInfoRow("开户支行", change.branch)
    GbMerchantInfoRow("收款户名", change.accountName)
    GbMerchantInfoRow("收款账号", change.accountNoMasked)
    GbMerchantInfoRow("提交时间", gbMerchantTimeText(change.createTime))
}

/**
 * Unknown codes fall back to the raw number, e.g. status 40 gives "状态 40", so an unexpected status
 * still shows a label.
 */
private fun settlementStatusText(status: Int): String = when (status) {
    SETTLEMENT_STATUS_PENDING -> "待审核"
    SETTLEMENT_STATUS_APPROVED -> "已通过"
    SETTLEMENT_STATUS_REJECTED -> "已驳回"
    else -> "状态 $status"
}

/**
 * Rejected has no branch of its own, so it shares subText with unknown codes; only pending
 * (accent) and approved get distinct colors.
 */
private fun settlementStatusColor(status: Int) = when (status) {
    SETTLEMENT_STATUS_PENDING -> GroupBuyColors.accent
    SETTLEMENT_STATUS_APPROVED -> Color(0xFF16A34A)
    else -> GroupBuyColors.subText
}

/**
 * Compared against GroupBuyProviderSettlementChange.status by the helpers above and in the history
 * list, where the rejected code also decides whether a reject reason is shown.
 */
private const val SETTLEMENT_STATUS_PENDING = 10
private const val SETTLEMENT_STATUS_APPROVED = 20
private const val SETTLEMENT_STATUS_REJECTED = 30

/**
 * 「提现账户」页：展示当前生效的结算账户；修改需提交申请，平台审核通过后才生效，
 * 同一时间只能有一条待审核申请。
 */
class GroupBuyProviderSettlementScreen : Screen {
    @Composable
    override fun Content() {
        // rememberScreenModel keeps one model across recompositions of this Screen; in this screen
        // load is called only from the refresh menu action.
        val model = rememberScreenModel { GroupBuyProviderSettlementScreenModel() }
        // Each collected flow recomposes the page when the model emits a new value.
        val info by model.info.collectAsState()
        val loading by model.loading.collectAsState()
        val submitting by model.submitting.collectAsState()
        val error by model.error.collectAsState()
        val notice by model.notice.collectAsState()
        val expired by model.expired.collectAsState()
        val formError by model.formError.collectAsState()
        val bankName by model.bankName.collectAsState()
        val branch by model.branch.collectAsState()
        val accountName by model.accountName.collectAsState()
        val accountNo by model.accountNo.collectAsState()
        val remark by model.remark.collectAsState()

        // Keyed on expired, so the effect runs again when the flag changes; replace rather than
        // push means back can't return to this page.
        LaunchedEffect(expired) {
            if (expired) AppNavigator.replace(GroupBuyProviderLoginScreen())
        }

        MiniProgramMenuActions(
            MiniProgramMenuAction("刷新", onClick = { model.load() })
        )

        Column(modifier = Modifier.fillMaxSize().background(GroupBuyColors.pageBg)) {
            GroupBuyTopBar(title = "提现账户", onBack = { AppNavigator.pop() })
            // The full-page spinner shows only while loading with no info yet; a refresh with info
            // already loaded keeps the content on screen.
            if (loading && info == null) {
                GroupBuyLoading(modifier = Modifier.weight(1f))
            } else {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .verticalScroll(rememberScrollState())
                        .padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp)
                ) {
                    MerchantNoticeBlock(
                        title = "修改需要平台审核",
                        body = "提交后由平台核对账户信息，审核通过才会生效；审核期间提现仍打款到当前生效的账户。同一时间只能有一条待审核申请。"
                    )

                    // —— 当前生效账户 ——
                    GbMerchantCard {
                        GbMerchantSectionTitle(title = "当前生效账户")
                        val current = info?.current
                        // The current account counts as missing when both account name and masked
                        // number are blank, even if the object exists; then the placeholder text
                        // is shown.
                        if (current != null && (current.accountName.isNotBlank() || current.accountNoMasked.isNotBlank())) {
                            GbMerchantInfoRow(label = "开户银行", value = current.bankName)
                            if (current.branch.isNotBlank()) {
                                GbMerchantInfoRow(label = "开户支行", value = current.branch)
                            }
                            GbMerchantInfoRow(label = "收款户名", value = current.accountName)
                            GbMerchantInfoRow(label = "收款账号", value = current.accountNoMasked)
                            // The update-time row is left out when the server value is blank.
                            if (current.updateTime.isNotBlank()) {
                                GbMerchantInfoRow(label = "更新时间", value = gbMerchantTimeText(current.updateTime))
                            }
                        } else {
                            Text(
                                text = "还没有结算账户，请先提交一次修改申请。",
                                color = GroupBuyColors.subText,
                                fontSize = 13.sp
                            )
                        }
                    }

                    // —— 待审核申请 ——
                    info?.pending?.let { pending ->
                        GbMerchantCard {
                            // The pill text is fixed rather than taken from pending.status, since
                            // this card shows only when info.pending is non-null.
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                GbMerchantSectionTitle(
                                    title = "待审核的修改申请",
                                    modifier = Modifier.weight(1f)
                                )
                                GbMerchantStatusPill(text = "待审核", color = GroupBuyColors.accent)
                            }
                            SettlementChangeRows(pending)
                            if (pending.remark.isNotBlank()) {
                                GbMerchantInfoRow(label = "申请说明", value = pending.remark)
                            }
                        }
                    }

                    // The read-only hint needs a loaded info with canSubmit false and no pending
                    // request; with info null, null == false is false, so neither the hint nor the
                    // form shows before loading.
                    if (info?.canSubmit == false && info?.pending == null) {
                        Text(
                            text = "当前账号只能查看结算账户，修改申请需要由负责人或财务提交。",
                            color = GroupBuyColors.subText,
                            fontSize = 13.sp
                        )
                    }

                    // —— 提交修改申请 ——
                    if (info?.canSubmit == true) {
                        GbMerchantCard {
                            GbMerchantSectionTitle(title = "提交修改申请")
                            MerchantFormRow(label = "开户银行") {
                                MerchantField(bankName, model::onBankNameChange, "如 招商银行杭州分行")
                            }
                            MerchantFormRow(label = "开户支行") {
                                MerchantField(branch, model::onBranchChange, "选填")
                            }
                            MerchantFormRow(label = "收款户名") {
                                MerchantField(accountName, model::onAccountNameChange, "与开户名一致")
                            }
                            MerchantFormRow(label = "收款账号") {
                                MerchantField(accountNo, model::onAccountNoChange, "银行卡号", keyboardType = KeyboardType.Number)
                            }
                            MerchantFormRow(label = "申请说明") {
                                MerchantField(remark, model::onRemarkChange, "选填，如「换绑新卡」")
                            }
                            // Validation messages from the model appear inside the form card,
                            // apart from the general error line below.
                            if (formError.isNotBlank()) {
                                Text(text = formError, color = GroupBuyColors.accent, fontSize = 12.sp)
                            }
                            // Disabled while submitting, so repeated taps can't start a second
                            // submit before the first finishes.
                            MerchantPrimaryButton(
                                text = "提交申请",
                                enabled = !submitting,
                                loading = submitting,
                                onClick = { model.submit() }
                            )
                        }
                    }
                    // Error and notice sit outside the form card, so they show for read-only users
                    // too and after a load failure.
                    MerchantErrorLine(error)
                    if (notice.isNotBlank()) {
                        Text(text = notice, color = GroupBuyColors.accent, fontSize = 13.sp)
                    }

                    // —— 申请记录 ——
                    val history = info?.history.orEmpty()
                    // history comes from orEmpty, so a null info or a null history gives an empty
                    // list and the card is hidden.
                    if (history.isNotEmpty()) {
                        GbMerchantCard {
                            GbMerchantSectionTitle(title = "申请记录")
                            history.forEach { change ->
                                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        // trim drops the separating space when one part is empty,
                                        // e.g. bankName "" and "****1234" give "****1234".
                                        Text(
                                            text = "${change.bankName} ${change.accountNoMasked}".trim(),
                                            modifier = Modifier.weight(1f),
                                            color = GroupBuyColors.titleText,
                                            fontSize = 13.sp,
                                            fontWeight = FontWeight.Medium
                                        )
                                        GbMerchantStatusPill(
                                            text = settlementStatusText(change.status),
                                            color = settlementStatusColor(change.status)
                                        )
                                    }
                                    Text(
                                        text = "提交 ${gbMerchantTimeText(change.createTime)}",
                                        color = GroupBuyColors.hintText,
                                        fontSize = 11.sp
                                    )
                                    // A reject reason shows only for the rejected code and only
                                    // when the reason isn't blank.
                                    if (change.status == SETTLEMENT_STATUS_REJECTED && change.rejectReason.isNotBlank()) {
                                        Text(
                                            text = "驳回原因：${change.rejectReason}",
                                            color = GroupBuyColors.accent,
                                            fontSize = 11.sp
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
