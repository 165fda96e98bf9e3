/*
 * Builds the Compose screen where a user applies for a refund on one group-buy order. The user
 * picks refundable vouchers and a reason code, can add optional text, sees a refund preview and
 * submits. All state lives in GroupBuyRefundApplyScreenModel as flows. Content collects each flow
 * and sends user actions back through the model's methods, so the UI holds no state of its own
 * except scroll positions. Submission runs submitGroupBuyRefund in a composition-scoped coroutine.
 * The submit button is enabled only while a preview exists and no preview or submit is in
 * progress. RefundVoucherRow draws one selectable voucher line and reports toggles upward.
 */
package com.telravo.app.features.groupbuy

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow

import com.telravo.app.core.ui.registerImeTapRegion
import com.telravo.app.features.groupbuy.components.GroupBuyColors
import com.telravo.app.features.groupbuy.components.GroupBuyEmptyView
import com.telravo.app.features.groupbuy.components.GroupBuyLoading
import com.telravo.app.features.groupbuy.components.GroupBuyPriceText
import com.telravo.app.features.groupbuy.components.GroupBuyTopBar
import com.telravo.app.features.groupbuy.components.groupBuyClickable

import kotlinx.coroutines.launch
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import com.telravo.app.api.model.GroupBuyVoucher
import com.telravo.app.features.groupbuy.components.GroupBuyTag
import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.TickCircle

/**
 * 退款申请页：
 *  - 选择要退的券
 *  - 选择退款原因 + 补充说明
 *  - 展示预计退款金额（含扣除项）
 */
class GroupBuyRefundApplyScreen(
    private val orderId: String,
    private val initialVoucherIds: List<String> = emptyList()
) : Screen {
    /**
     * Renders four cards (order summary, voucher selection, refund estimate, reason input) inside
     * a scrolling column, with a fixed bottom bar for the amount and submit button. Before the
     * order is available it shows a loading view or a retry view instead.
     */
    @Composable
    override fun Content() {
        // currentOrThrow fails if the screen is shown outside a Voyager Navigator, so this screen
        // must always be pushed onto one.
        val navigator = LocalNavigator.currentOrThrow
        // This scope is cancelled when Content leaves composition, which also cancels a submit
        // that is still running.
        val scope = rememberCoroutineScope()
        // The key joins orderId and the preselected voucher ids, so each preselection gets its own
        // model instance. For example, order "A" with ids ["v1","v2"] gives
        // "groupbuy_refund_apply:A:v1-v2", and an empty list gives "groupbuy_refund_apply:A:".
        val vm = rememberScreenModel(
            "groupbuy_refund_apply:$orderId:${initialVoucherIds.joinToString("-")}"
        ) { GroupBuyRefundApplyScreenModel(orderId, initialVoucherIds) }
        val order by vm.order.collectAsState()
        val selectedIds by vm.selectedIds.collectAsState()
        val preview by vm.preview.collectAsState()
        val reasonCode by vm.reasonCode.collectAsState()
        val reasonText by vm.reasonText.collectAsState()
        val isLoading by vm.isLoading.collectAsState()
        val isPreviewing by vm.isPreviewing.collectAsState()
        val submitting by vm.submitting.collectAsState()
        val errorMessage by vm.errorMessage.collectAsState()
        val previewError by vm.previewError.collectAsState()
        // A null order yields an empty list, so the filtering below never needs a null check.
        val vouchers = order?.vouchers.orEmpty()
        // Only vouchers that are flagged refundable and have status 10 or 20 are offered. Vouchers
        // in any other status never appear as rows, even if their ids are in selectedIds.
        val refundableVouchers = vouchers.filter { it.refundable && it.status in listOf(10, 20) }
        // The supplementary reasonText is not required. For example, one selected voucher plus a
        // chosen reason plus a loaded preview enables the button. The button turns off again while
        // a new preview is computing or a submit is running.
        val canSubmit = selectedIds.isNotEmpty() && reasonCode.isNotBlank() &&
            !submitting && !isPreviewing && preview != null

        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(GroupBuyColors.pageBg)
        ) {
            Column(Modifier.fillMaxSize()) {
                GroupBuyTopBar(title = "申请退款", onBack = { navigator.pop() })
                // The branches are checked in order. With no order yet, loading wins over an
                // error, and an error shows a retry view that calls vm.retry. The third branch
                // covers a null order with neither loading nor an error. Once an order exists,
                // errors appear inline near the end of the scroll content instead.
                when {
                    isLoading && order == null -> GroupBuyLoading(modifier = Modifier.weight(1f))
                    errorMessage.isNotBlank() && order == null -> GroupBuyEmptyView(
                        message = errorMessage,
                        actionText = "重新加载",
                        onAction = vm::retry,
                        modifier = Modifier.weight(1f)
                    )
                    order == null -> GroupBuyLoading(modifier = Modifier.weight(1f))
                    else -> {
                        // order is a delegated state property, so it cannot be smart-cast. The
                        // earlier branches have already excluded null, and copying it into detail
                        // gives the cards one consistent value.
                        val detail = order!!
                        Column(
                            modifier = Modifier
                                .weight(1f)
                                .verticalScroll(rememberScrollState())
                                .padding(horizontal = 10.dp, vertical = 10.dp),
                            verticalArrangement = Arrangement.spacedBy(10.dp)
                        ) {
                            GroupBuyTradeCard {
                                // A blank deal title falls back to the generic order label rather
                                // than showing an empty line.
                                val title = detail.dealTitle.ifBlank { "团购订单" }
                                Text(
                                    text = title,
                                    color = GroupBuyColors.titleText,
                                    fontSize = 14.sp,
                                    fontWeight = FontWeight.Medium,
                                    maxLines = 2,
                                    overflow = TextOverflow.Ellipsis
                                )
                                Spacer(Modifier.height(4.dp))
                                GroupBuyTradeInfoLine("订单号", detail.orderNo)
                                GroupBuyTradeInfoLine("规格", detail.specName)
                                // The paid amount is stored in cents, and groupBuyPrice turns it
                                // into display text.
                                GroupBuyTradeInfoLine("实付金额", groupBuyPrice(detail.payAmountCents))
                                Spacer(Modifier.height(6.dp))
                                GroupBuyTradeDivider()
                                Text(
                                    text = "对退款有疑问？联系商家",
                                    color = GroupBuyColors.accent,
                                    fontSize = 12.sp,
                                    modifier = Modifier
                                        .groupBuyClickable {
                                            // Contacts the merchant about this order using refType
                                            // "order" and the order's id, not its displayed order
                                            // number.
                                            openGroupBuyMerchantService(
                                                navigator,
                                                scope,
                                                refType = "order",
                                                refId = detail.id
                                            )
                                        }
                                        .padding(top = 8.dp, bottom = 2.dp)
                                )
                            }

                            GroupBuyTradeCard {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Text(
                                        text = "选择退款券",
                                        color = GroupBuyColors.titleText,
                                        fontSize = 13.sp,
                                        fontWeight = FontWeight.Medium,
                                        modifier = Modifier.weight(1f)
                                    )
                                    // Selection is delegated to vm.selectAll. Which vouchers it
                                    // adds is decided in the model, not by the filtered list shown
                                    // here.
                                    Text(
                                        text = "全选",
                                        color = GroupBuyColors.accent,
                                        fontSize = 12.sp,
                                        modifier = Modifier
                                            .groupBuyClickable { vm.selectAll() }
                                            .padding(horizontal = 6.dp, vertical = 4.dp)
                                    )
                                }
                                Spacer(Modifier.height(4.dp))
                                // When nothing can be refunded, the preview's unrefundableReason
                                // is shown if one exists. Otherwise a fixed message is shown.
                                if (refundableVouchers.isEmpty()) {
                                    Text(
                                        text = preview?.unrefundableReason ?: "当前没有可退款的券",
                                        color = GroupBuyColors.hintText,
                                        fontSize = 12.sp,
                                        modifier = Modifier.padding(vertical = 6.dp)
                                    )
                                } else {
                                    // Each row's checked state is derived from membership in
                                    // selectedIds. The callback passes the requested new state to
                                    // toggleVoucher, so the model stays the single source of
                                    // truth.
                                    refundableVouchers.forEach { voucher ->
                                        RefundVoucherRow(
                                            voucher = voucher,
                                            checked = voucher.id in selectedIds,
                                            onCheckedChange = { vm.toggleVoucher(voucher.id, it) }
                                        )
                                    }
                                }
                                // This shows progress while the model recomputes the preview.
                                // isPreviewing also disables submit through canSubmit.
                                if (isPreviewing) {
                                    Spacer(Modifier.height(6.dp))
                                    Text(
                                        "正在计算退款金额…",
                                        color = GroupBuyColors.hintText,
                                        fontSize = 11.sp
                                    )
                                }
                                // A preview failure appears under the list. Because preview may
                                // then be null, submit can stay disabled.
                                if (previewError.isNotBlank()) {
                                    Spacer(Modifier.height(6.dp))
                                    Text(
                                        text = previewError,
                                        color = GroupBuyColors.accent,
                                        fontSize = 11.sp
                                    )
                                }
                            }

                            GroupBuyTradeCard {
                                Row(verticalAlignment = Alignment.Bottom) {
                                    Text(
                                        text = "预计退款",
                                        color = GroupBuyColors.subText,
                                        fontSize = 13.sp,
                                        modifier = Modifier.weight(1f)
                                    )
                                    // Before any preview arrives, the amount shows as 0.
                                    GroupBuyPriceText(preview?.refundAmountCents ?: 0L)
                                }
                                // The preview is copied to a local value so that the null check
                                // and the forced unwrap below read the same value.
                                val preview0 = preview
                                // The deduction line appears only for a positive deduction. For
                                // example, deductionCents 500 renders as "-" followed by
                                // groupBuyPrice(500), while 0 or a missing preview hides it.
                                if ((preview0?.deductionCents ?: 0L) > 0L) {
                                    Spacer(Modifier.height(4.dp))
                                    GroupBuyTradeInfoLine(
                                        "扣除金额",
                                        "-" + groupBuyPrice(preview0!!.deductionCents),
                                        valueColor = GroupBuyColors.accent
                                    )
                                }
                                Spacer(Modifier.height(4.dp))
                                Text(
                                    text = "最终退款金额以平台审核结果为准，退回原支付渠道。",
                                    color = GroupBuyColors.hintText,
                                    fontSize = 10.sp
                                )
                            }

                            GroupBuyTradeCard {
                                Text(
                                    text = "退款原因",
                                    color = GroupBuyColors.titleText,
                                    fontSize = 13.sp,
                                    fontWeight = FontWeight.Medium
                                )
                                Spacer(Modifier.height(8.dp))
                                // 选项行：横向可滚动
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .horizontalScroll(rememberScrollState()),
                                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                                    verticalAlignment = Alignment.Top
                                ) {
                                    // Each entry in GroupBuyRefundReasons is destructured into a
                                    // code and a label. A chip is active when its code equals
                                    // reasonCode, and the active chip swaps to accent background
                                    // with card-coloured text.
                                    GroupBuyRefundReasons.forEach { (code, label) ->
                                        val active = reasonCode == code
                                        Text(
                                            text = label,
                                            color = if (active) GroupBuyColors.cardBg else GroupBuyColors.subText,
                                            fontSize = 12.sp,
                                            modifier = Modifier
                                                .clip(RoundedCornerShape(14.dp))
                                                .background(
                                                    if (active) GroupBuyColors.accent else GroupBuyColors.tagBg,
                                                    RoundedCornerShape(14.dp)
                                                )
                                                .groupBuyClickable { vm.setReasonCode(code) }
                                                .padding(horizontal = 12.dp, vertical = 7.dp)
                                        )
                                    }
                                }
                                Spacer(Modifier.height(10.dp))
                                // Every edit goes straight to vm.setReasonText, and the field
                                // itself sets no maximum length. The text shown is whatever value
                                // the model stores back.
                                BasicTextField(
                                    value = reasonText,
                                    onValueChange = vm::setReasonText,
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .heightIn(min = 84.dp)
                                        .background(
                                            GroupBuyColors.tagBg,
                                            RoundedCornerShape(8.dp)
                                        )
                                        .padding(10.dp)
                                        .registerImeTapRegion(),
                                    textStyle = TextStyle(
                                        fontSize = 13.sp,
                                        color = GroupBuyColors.titleText
                                    ),
                                    cursorBrush = SolidColor(GroupBuyColors.accent),
                                    decorationBox = { inner ->
                                        if (reasonText.isEmpty()) {
                                            Text(
                                                "补充说明（选填）",
                                                color = GroupBuyColors.hintText,
                                                fontSize = 13.sp
                                            )
                                        }
                                        inner()
                                    }
                                )
                                Spacer(Modifier.height(4.dp))
                                // The counter shows the current length against a fixed 200. For
                                // example, 35 characters reads "35/200".
                                Text(
                                    text = "${reasonText.length}/200",
                                    color = GroupBuyColors.hintText,
                                    fontSize = 10.sp,
                                    modifier = Modifier.fillMaxWidth()
                                )
                            }

                            // After the order has loaded, errorMessage (for example from a failed
                            // submit) is shown here instead of replacing the whole page.
                            if (errorMessage.isNotBlank()) {
                                Text(
                                    text = errorMessage,
                                    color = GroupBuyColors.accent,
                                    fontSize = 12.sp,
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .background(GroupBuyColors.accentSoft, RoundedCornerShape(8.dp))
                                        .padding(10.dp)
                                )
                            }
                            Spacer(Modifier.height(8.dp))
                        }

                        // 底部退款金额 + 提交按钮
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .background(GroupBuyColors.cardBg)
                                .navigationBarsPadding()
                                .padding(horizontal = 12.dp, vertical = 8.dp)
                        ) {
                            // The bottom bar sits outside the scrolling column, so the amount and
                            // button stay visible. navigationBarsPadding keeps them above the
                            // system bar.
                            GroupBuyTradeDivider()
                            Spacer(Modifier.height(8.dp))
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Column(modifier = Modifier.weight(1f)) {
                                    Text("退款金额", color = GroupBuyColors.subText, fontSize = 11.sp)
                                    GroupBuyPriceText(preview?.refundAmountCents ?: 0L)
                                }
                                // Tapping launches submitGroupBuyRefund with the model and
                                // navigator in the screen's scope. enabled is bound to canSubmit,
                                // which is false while submitting, so repeated taps cannot start a
                                // second submit from this button.
                                GroupBuyTradeButton(
                                    text = if (submitting) "提交中…" else "提交申请",
                                    onClick = { scope.launch { submitGroupBuyRefund(vm, navigator) } },
                                    modifier = Modifier.height(38.dp),
                                    filled = true,
                                    enabled = canSubmit
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Module-internal value of the reason text limit. It equals the 200 shown in the counter.
 */
internal const val REFUND_TEXT_MAX = 200

/**
 * Draws one stateless voucher row. The whole row is the tap target and reports the opposite of
 * checked, so the caller decides whether the toggle takes effect.
 */
@Composable
private fun RefundVoucherRow(
    voucher: GroupBuyVoucher,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(
                if (checked) GroupBuyColors.accentSoft else GroupBuyColors.tagBg,
                RoundedCornerShape(8.dp),
            )
            .groupBuyClickable { onCheckedChange(!checked) }
            .padding(horizontal = 10.dp, vertical = 9.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // An 18 dp box with a 9 dp corner radius makes a circle. It is filled with the accent
        // colour and shows a tick only when checked, and is outlined when unchecked.
        Box(
            modifier = Modifier
                .size(18.dp)
                .clip(RoundedCornerShape(9.dp))
                .background(if (checked) GroupBuyColors.accent else GroupBuyColors.cardBg)
                .border(1.dp, GroupBuyColors.accent, RoundedCornerShape(9.dp)),
            contentAlignment = Alignment.Center,
        ) {
            if (checked) {
                Icon(
                    imageVector = Iconsax.Outline.TickCircle,
                    contentDescription = null,
                    modifier = Modifier.size(13.dp),
                    tint = GroupBuyColors.cardBg,
                )
            }
        }
        Spacer(Modifier.width(8.dp))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
            // The voucher code is grouped for display by groupBuyGroupedCode. If that result is
            // blank, voucherNo is shown instead.
            val code = groupBuyGroupedCode(voucher.code).ifBlank { voucher.voucherNo }
            Text(code, color = GroupBuyColors.titleText, fontSize = 13.sp, fontWeight = FontWeight.Medium)
            // The expiry line is omitted when validEnd is blank.
            if (voucher.validEnd.isNotBlank()) {
                Text("有效期至 ${voucher.validEnd}", color = GroupBuyColors.hintText, fontSize = 10.sp)
            }
        }
        // The status label comes from groupBuyVoucherStatusText, which is given both the numeric
        // status and the voucher's own statusText.
        GroupBuyTag(
            groupBuyVoucherStatusText(voucher.status, voucher.statusText),
            color = GroupBuyColors.seckill,
            background = GroupBuyColors.accentSoft,
        )
    }
}
