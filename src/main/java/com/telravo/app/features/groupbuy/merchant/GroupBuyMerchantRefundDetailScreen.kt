/*
 * Shows one group-buy refund to a merchant and lets them approve or reject it while its status
 * allows an audit. The screen collects all of its state as flows from
 * GroupBuyMerchantRefundDetailScreenModel and draws a loading, empty or detail view from them. It
 * sends load, approve, reject and reason edits back to that model. RefundSummaryCard and
 * RefundOrderCard each draw one part of the loaded GroupBuyMerchantRefundDetail and draw nothing
 * when that part is null. Approval and rejection each go through a confirmation dialog whose
 * visibility is local Compose state, and an expired flag replaces the screen with the merchant
 * login screen.
 */
package com.telravo.app.features.groupbuy.merchant

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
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
import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.features.groupbuy.components.GroupBuyColors
import com.telravo.app.features.groupbuy.components.GroupBuyEmptyView
import com.telravo.app.features.groupbuy.components.GroupBuyLoading
import com.telravo.app.features.groupbuy.components.GroupBuyTopBar
import com.telravo.app.features.merchant.components.MerchantErrorLine
import com.telravo.app.features.merchant.components.MerchantField
import com.telravo.app.features.merchant.components.MerchantNoticeBlock
import com.telravo.app.features.merchant.components.MerchantPrimaryButton
import com.telravo.app.features.merchant.components.MerchantSecondaryButton
import com.telravo.app.features.miniprogram.MiniProgramMenuAction
import com.telravo.app.features.miniprogram.MiniProgramMenuActions
import androidx.compose.ui.text.font.FontWeight
import com.telravo.app.api.model.GroupBuyMerchantRefundDetail

/**
 * Voyager screen keyed by refundId. As a data class, two instances with the same id compare equal,
 * and the id is handed to the screen model once, when the model is created.
 */
data class GroupBuyMerchantRefundDetailScreen(
    val refundId: String
) : Screen {
    @Composable
    override fun Content() {
        // rememberScreenModel keeps one model for this screen, so the refundId captured here is
        // used for the model's whole lifetime; later refreshes go through model.load().
        val model = rememberScreenModel { GroupBuyMerchantRefundDetailScreenModel(refundId) }
        val detail by model.detail.collectAsState()
        val loading by model.loading.collectAsState()
        val actioning by model.actioning.collectAsState()
        val error by model.error.collectAsState()
        val notice by model.notice.collectAsState()
        val expired by model.expired.collectAsState()
        val rejectReason by model.rejectReason.collectAsState()
        // Keyed on expired, so the effect reruns only when the flag changes. Using replace rather
        // than push means back navigation cannot return to this screen after the session expires.
        LaunchedEffect(expired) {
            if (expired) AppNavigator.replace(GroupBuyMerchantLoginScreen())
        }
        // Dialog visibility lives only in this composition; the model never sees it and only
        // learns of a decision through approve() or reject().
        var showApprove by remember { mutableStateOf(false) }
        var showReject by remember { mutableStateOf(false) }
        val refund = detail?.refund
        // Audit actions appear only for status 10 or 20. Any other status, or a missing refund,
        // hides the notice and both buttons; for example, status 30 gives canAudit false.
        val canAudit = refund != null && (refund.status == 10 || refund.status == 20)
        // The refresh menu entry calls the same model.load() as the empty view's retry button.
        MiniProgramMenuActions(
            actions = arrayOf(
                MiniProgramMenuAction("刷新", {
                    model.load()
                })
            )
        )
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(GroupBuyColors.pageBg)
        ) {
            GroupBuyTopBar(title = "退款详情", onBack = { AppNavigator.pop() })
            when {
                // The spinner shows only while no detail has been loaded yet. A reload with a
                // detail already present falls through to the content, so the page does not blank
                // out during a refresh.
                loading && detail == null -> GroupBuyLoading(Modifier.weight(1f))
                // Reached when loading ended without a detail, or when the detail has no refund. A
                // non-blank error from the model replaces the default message, and retry calls
                // load again.
                refund == null -> Box(Modifier.weight(1f)) {
                    GroupBuyEmptyView(
                        message = error.ifBlank { "退款单不存在或已删除" },
                        actionText = "重试",
                        onAction = { model.load() }
                    )
                }
                else -> Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .verticalScroll(rememberScrollState())
                        .padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp)
                ) {
                    // detail cannot be null in this branch because refund was read from it, and
                    // the !! calls below rely on that.
                    RefundSummaryCard(detail!!)
                    // RefundOrderCard also returns early on a null order, so this check only skips
                    // composing it.
                    if (detail!!.order != null) {
                        RefundOrderCard(detail!!)
                    }
                    if (detail!!.vouchers.isNotEmpty()) {
                        GbMerchantCard {
                            // The title carries the voucher count; for example, three vouchers
                            // give "涉及券码（3）".
                            GbMerchantSectionTitle("涉及券码（${detail!!.vouchers.size}）")
                            for (voucher in detail!!.vouchers) {
                                Column(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .background(GroupBuyColors.tagBg, RoundedCornerShape(10.dp))
                                        .padding(12.dp),
                                    verticalArrangement = Arrangement.spacedBy(3.dp)
                                ) {
                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        Text(
                                            voucher.voucherCode,
                                            modifier = Modifier.weight(1f),
                                            color = GroupBuyColors.titleText,
                                            fontSize = 13.sp
                                        )
                                        // The server's statusText is preferred. When it is blank,
                                        // the numeric status is mapped by
                                        // gbMerchantVoucherStatusText.
                                        GbMerchantStatusPill(
                                            voucher.statusText.ifBlank { gbMerchantVoucherStatusText(voucher.status) },
                                            GroupBuyColors.subText
                                        )
                                    }
                                    // A blank title falls back to a fixed label. Usage reads used
                                    // over total, so usedUses 1 and totalUses 3 show "使用 1/3".
                                    Text(
                                        "${voucher.title.ifBlank { "团购券" }} · 使用 ${voucher.usedUses}/${voucher.totalUses}",
                                        color = GroupBuyColors.subText,
                                        fontSize = 11.sp
                                    )
                                    Text(
                                        "有效期 ${gbMerchantTimeText(voucher.validStartTime)} 至 ${gbMerchantTimeText(voucher.validEndTime)}",
                                        color = GroupBuyColors.hintText,
                                        fontSize = 11.sp
                                    )
                                    // Draws one line per flow entry, in list order, showing its
                                    // action, the before→after status and its time.
                                    for (flow in voucher.flows) {
                                        Text(
                                            "· ${flow.action} ${flow.beforeStatus}→${flow.afterStatus} ${gbMerchantTimeText(flow.createTime)}",
                                            color = GroupBuyColors.hintText,
                                            fontSize = 10.sp
                                        )
                                    }
                                }
                            }
                        }
                    }
                    // MerchantErrorLine receives error even when it is blank, while the notice
                    // text is composed only when it is non-blank.
                    MerchantErrorLine(error)
                    if (notice.isNotBlank()) {
                        Text(notice, color = GroupBuyColors.accent, fontSize = 13.sp)
                    }
                    if (canAudit) {
                        MerchantNoticeBlock(
                            title = "待你审核",
                            body = "同意后系统会立即发起退款，无法撤销；拒绝后券会解冻并恢复订单状态。"
                        )
                        // While actioning, the button is disabled and shows its loading state, so
                        // the approve dialog cannot be reopened during a running action.
                        MerchantPrimaryButton(
                            text = "同意退款",
                            enabled = !actioning,
                            loading = actioning,
                            onClick = { showApprove = true }
                        )
                        // This button gets no enabled flag; instead, the guard inside onClick
                        // ignores taps while actioning.
                        MerchantSecondaryButton(
                            text = "拒绝退款",
                            onClick = { if (!actioning) showReject = true }
                        )
                    }
                }
            }
        }
        // The dialogs sit outside the Column, so they are composed whichever branch is shown. The
        // amount reads refund with a 0L fallback because refund can be null here if the detail
        // changes while the dialog is open.
        if (showApprove) {
            // Confirm hides the dialog before calling approve(), so from then on only the model's
            // actioning flag reflects the request.
            AlertDialog(
                onDismissRequest = { showApprove = false },
                title = { Text("确认同意退款") },
                text = {
                    Text(
                        "确认同意退款 ${gbMerchantCents(refund?.refundAmountCents ?: 0L)}？" +
                            "提交后将立即执行退款且无法撤销。",
                        fontSize = 14.sp,
                        lineHeight = 20.sp
                    )
                },
                confirmButton = {
                    TextButton(onClick = {
                        showApprove = false
                        model.approve()
                    }) { Text("同意退款") }
                },
                dismissButton = {
                    TextButton(onClick = { showApprove = false }) { Text("取消") }
                }
            )
        }
        // Confirm closes the dialog and calls reject() with no argument, so the reason used is
        // whatever the model holds in rejectReason.
        if (showReject) {
            AlertDialog(
                onDismissRequest = { showReject = false },
                title = { Text("拒绝退款") },
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(
                            "请填写拒绝原因（2-255 个字），用户会看到该原因。",
                            color = GroupBuyColors.subText,
                            fontSize = 13.sp
                        )
                        // The field shows the model's rejectReason and writes every edit back
                        // through onRejectReasonChange, so the dialog keeps no text of its own and
                        // the reason survives closing and reopening it.
                        MerchantField(
                            value = rejectReason,
                            onValueChange = model::onRejectReasonChange,
                            placeholder = "如：券码已核销，不符合退款条件",
                            keyboardType = KeyboardType.Text
                        )
                    }
                },
                confirmButton = {
                    TextButton(onClick = {
                        showReject = false
                        model.reject()
                    }) { Text("拒绝退款") }
                },
                dismissButton = {
                    TextButton(onClick = { showReject = false }) { Text("取消") }
                }
            )
        }
    }
}

/**
 * Draws the refund's status, amount, identifiers and times. If the detail has no refund, the
 * function returns without drawing a card.
 */
@Composable
private fun RefundSummaryCard(detail: GroupBuyMerchantRefundDetail) {
    val refund = detail.refund ?: return
    GbMerchantCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            GbMerchantSectionTitle(title = "退款信息", modifier = Modifier.weight(1f))
            // The pill text is built from both the numeric status and the server's statusText, and
            // its colour is chosen from the numeric status alone.
            GbMerchantStatusPill(
                text = gbMerchantRefundStatusText(refund.status, refund.statusText),
                color = refundStatusColor(refund.status)
            )
        }
        Text(
            text = gbMerchantCents(refund.refundAmountCents),
            color = GroupBuyColors.accent,
            fontSize = 24.sp,
            fontWeight = FontWeight.Bold
        )
        GbMerchantInfoRow("退款单号", refund.refundNo)
        GbMerchantInfoRow("订单号", refund.orderNo)
        GbMerchantInfoRow("退款类型", gbMerchantRefundTypeText(refund.refundType))
        val reasonText = refund.reasonText
        // When the reason text is blank, the raw reasonCode is shown instead.
        GbMerchantInfoRow("退款原因", reasonText.ifBlank { refund.reasonCode })
        GbMerchantInfoRow("申请时间", gbMerchantTimeText(refund.createTime))
        // The audit time row is always drawn, whereas the completion time row below appears only
        // when successTime is non-null.
        GbMerchantInfoRow("审核时间", gbMerchantTimeText(refund.auditTime))
        if (refund.successTime != null) GbMerchantInfoRow("退款完成", gbMerchantTimeText(refund.successTime))
        // Channel, channel status, a retry count above zero and the fail reason appear only when
        // they carry a value; the fail reason uses the accent colour.
        if (refund.channel.isNotBlank()) GbMerchantInfoRow("退款渠道", refund.channel)
        if (refund.channelStatus.isNotBlank()) GbMerchantInfoRow("渠道状态", refund.channelStatus)
        if (refund.retryCount > 0) GbMerchantInfoRow("重试次数", refund.retryCount.toString())
        if (refund.failReason.isNotBlank()) GbMerchantInfoRow("失败原因", refund.failReason, valueColor = GroupBuyColors.accent)
    }
}

/**
 * Draws the order linked to the refund. It returns without drawing when the detail has no order.
 */
@Composable
private fun RefundOrderCard(detail: GroupBuyMerchantRefundDetail) {
    val order = detail.order ?: return
    GbMerchantCard {
        GbMerchantSectionTitle("关联订单")
        GbMerchantInfoRow("订单号", order.orderNo)
        GbMerchantInfoRow("订单状态", gbMerchantOrderStatusText(order.status))
        // All three amounts are in cents and formatted by gbMerchantCents: the order total, the
        // amount paid and the amount refunded so far.
        GbMerchantInfoRow("订单金额", gbMerchantCents(order.totalAmountCents))
        GbMerchantInfoRow("实付金额", gbMerchantCents(order.payAmountCents))
        GbMerchantInfoRow("已退金额", gbMerchantCents(order.refundedAmountCents))
        GbMerchantInfoRow("支付方式", gbMerchantPayTypeText(order.payType))
        GbMerchantInfoRow("下单时间", gbMerchantTimeText(order.createTime))
    }
}
