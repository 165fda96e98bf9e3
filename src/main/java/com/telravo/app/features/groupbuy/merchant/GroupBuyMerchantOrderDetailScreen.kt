/*
 * Renders a merchant's view of one group-buy order, built as a Voyager screen keyed by the order
 * id. The screen model exposes detail, loading, error and expired as state flows, and the screen
 * recomposes from their latest values. An expired flag sends the user to the merchant login
 * screen. Otherwise the body switches between a spinner, an empty view with a retry action, and a
 * scrolling stack of cards. Each card is a private composable fed from the loaded detail.
 * Navigation to the refund screens happens through callbacks passed down from the screen.
 */
package com.telravo.app.features.groupbuy.merchant

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.core.ui.AppToast
import com.telravo.app.features.groupbuy.components.GroupBuyColors
import com.telravo.app.features.groupbuy.components.GroupBuyEmptyView
import com.telravo.app.features.groupbuy.components.GroupBuyLoading
import com.telravo.app.features.groupbuy.components.GroupBuyTopBar
import com.telravo.app.features.merchant.components.MerchantErrorLine
import com.telravo.app.features.miniprogram.MiniProgramMenuAction
import com.telravo.app.features.miniprogram.MiniProgramMenuActions
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import com.telravo.app.api.model.GroupBuyMerchantOrder
import com.telravo.app.api.model.GroupBuyMerchantOrderDiscount
import com.telravo.app.api.model.GroupBuyMerchantOrderRefundBrief
import com.telravo.app.api.model.GroupBuyMerchantOrderVerifyRecord
import com.telravo.app.api.model.GroupBuyMerchantVoucher
import com.telravo.app.features.groupbuy.components.groupBuyClickable
import com.telravo.app.features.merchant.components.MerchantPrimaryButton

/**
 * Because this is a data class, two instances with the same orderId compare equal, and the order
 * id is the only input the screen model receives.
 */
data class GroupBuyMerchantOrderDetailScreen(val orderId: String) : Screen {
    @Composable
    override fun Content() {
        // rememberScreenModel creates the model once for this screen and keeps it across
        // recompositions, so the orderId captured here is the one the model always uses.
        val model = rememberScreenModel { GroupBuyMerchantOrderDetailScreenModel(orderId) }
        val detail by model.detail.collectAsState()
        val loading by model.loading.collectAsState()
        val error by model.error.collectAsState()
        val expired by model.expired.collectAsState()
        // Copied into plain locals because a delegated `by` property cannot be smart-cast; after
        // the null checks in the `when` below, d and o are usable as non-null in the else branch.
        val d = detail
        val o = d?.order
        // Keyed on expired, so the effect restarts whenever the flag changes, and it only acts
        // when the flag is true. Calling replace rather than push means this detail screen is not
        // the one left beneath the login screen.
        LaunchedEffect(expired) {
            if (expired) AppNavigator.replace(GroupBuyMerchantLoginScreen())
        }
        // Registers a refresh entry in the host menu that re-runs the same model.load() used by
        // the retry button.
        MiniProgramMenuActions(MiniProgramMenuAction("刷新", { model.load() }))
        Column(
            Modifier
                .fillMaxSize()
                .background(GroupBuyColors.pageBg),
        ) {
            GroupBuyTopBar(
                title = "订单详情",
                onBack = { AppNavigator.pop() },
            )
            // Branch order matters. The spinner shows only while loading with nothing cached, so a
            // reload over existing data keeps the content visible. A missing detail or missing
            // order falls through to the empty view.
            when {
                loading && d == null -> GroupBuyLoading(Modifier.weight(1f))
                d == null || o == null -> Box(
                    Modifier.weight(1f),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // Shows the model's error message when there is one, otherwise a fixed
                    // not-found message; the retry action calls load again.
                    GroupBuyEmptyView(
                        error.ifBlank { "订单不存在或已删除" },
                        actionText = "重试",
                        onAction = { model.load() },
                    )
                }
                else -> {
                    // The role is read from the session on each composition of this branch, so a
                    // role change is reflected only when this branch recomposes.
                    val role = GroupBuyMerchantSession.role()
                    // Only owner, manager and finance roles get the refund entry.
                    val canManageOrder = role == "owner" || role == "manager" || role == "finance"
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .weight(1f)
                            .verticalScroll(rememberScrollState())
                            .padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(14.dp),
                    ) {
                        OrderInfoCard(o)
                        // printReceipt returns a Boolean, and the toast text is chosen from it:
                        // true means the system print panel was opened, false means the device
                        // could not print.
                        ReceiptPrintCard(
                            onPrint = {
                                val ok = model.printReceipt()
                                if (ok) {
                                    AppToast.show("已打开打印面板，请选择小票打印机")
                                } else {
                                    AppToast.show("打印失败：当前设备不支持系统打印")
                                }
                            },
                        )
                        if (canManageOrder) {
                            RefundEntryCard(o) { order ->
                                val ref = order.orderNo.ifBlank { order.orderId }
                                AppNavigator.push(GroupBuyMerchantRefundsScreen(ref, ref))
                            }
                        }
                        // The voucher, discount, verify-record and refund cards each appear only
                        // when their list is non-empty, so an order with no records shows just the
                        // info and print cards.
                        if (d.vouchers.isNotEmpty()) {
                            VoucherListCard(d.vouchers)
                        }
                        if (d.discounts.isNotEmpty()) {
                            DiscountCard(d.discounts)
                        }
                        if (d.verifyRecords.isNotEmpty()) {
                            VerifyRecordListCard(d.verifyRecords)
                        }
                        if (d.refunds.isNotEmpty()) {
                            RefundBriefCard(
                                refunds = d.refunds,
                                onOpen = { refundId ->
                                    AppNavigator.push(GroupBuyMerchantRefundDetailScreen(refundId))
                                },
                            )
                        }
                        // An error that arrives while detail is already shown appears here at the
                        // bottom of the stack, instead of replacing the content with the empty
                        // view.
                        if (error.isNotBlank()) {
                            MerchantErrorLine(error)
                        }
                    }
                }
            }
        }
    }
}

// region 区块

/** 订单信息概览 */
@Composable
private fun OrderInfoCard(order: GroupBuyMerchantOrder) {
    GbMerchantCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            GbMerchantSectionTitle("订单信息", Modifier.weight(1f))
            // The pill text comes from the status code plus the server-supplied statusText, while
            // its color is picked here from the code alone.
            GbMerchantStatusPill(
                gbMerchantOrderStatusText(order.status, order.statusText),
                when (order.status) {
                    // Status 30 gets a fixed ARGB color, 40 and 50 share the accent color, 60 uses
                    // the hint color, and any other code falls back to the star color.
                    30 -> Color(0xFF16A34A)
                    40, 50 -> GroupBuyColors.accent
                    60 -> GroupBuyColors.hintText
                    else -> GroupBuyColors.star
                },
            )
        }

        // A blank deal title is replaced by a generic group-buy order label, so the heading line
        // is never empty.
        Text(
            text = order.dealTitle.ifBlank { "团购订单" },
            color = GroupBuyColors.titleText,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
            lineHeight = 22.sp,
        )

        GbMerchantInfoRow("订单号", order.orderNo)
        GbMerchantInfoRow("门店", order.storeName)
        GbMerchantInfoRow("数量", order.quantity.toString())
        GbMerchantInfoRow("单价", gbMerchantCents(order.unitPriceCents))
        GbMerchantInfoRow("订单金额", gbMerchantCents(order.totalAmountCents))
        // The discount row appears only for a positive amount and is shown with a leading minus.
        // For example, 500 cents appears as a minus sign followed by gbMerchantCents(500).
        if (order.discountAmountCents > 0) {
            GbMerchantInfoRow("优惠金额", "-${gbMerchantCents(order.discountAmountCents)}")
        }
        GbMerchantInfoRow("实付金额", gbMerchantCents(order.payAmountCents), valueColor = GroupBuyColors.accent)
        // Like the discount row, the refunded row is hidden for zero or negative amounts.
        if (order.refundedAmountCents > 0) {
            GbMerchantInfoRow("已退金额", gbMerchantCents(order.refundedAmountCents))
        }
        GbMerchantInfoRow("支付方式", gbMerchantPayTypeText(order.payType))
        GbMerchantInfoRow("支付时间", gbMerchantTimeText(order.payTime))
        GbMerchantInfoRow("下单时间", gbMerchantTimeText(order.createTime))
        GbMerchantInfoRow("有效期至", gbMerchantTimeText(order.expireTime))
        // Settle status 1, 2 and 3 map to their own labels. Every other value, including 0,
        // negatives or unknown codes, shows the unsettled label.
        GbMerchantInfoRow("结算状态", when (order.settleStatus) {
            1 -> "部分结算"
            2 -> "已结算"
            3 -> "已冲正"
            else -> "未结算"
        })
    }
}

/** 小票打印 */
@Composable
private fun ReceiptPrintCard(onPrint: () -> Unit) {
    GbMerchantCard {
        GbMerchantSectionTitle("小票打印")
        Text(
            text = "按 58mm 热敏纸排版，打印时选择已连接的小票打印机。",
            color = GroupBuyColors.subText,
            fontSize = 12.sp,
        )
        // The button only forwards to onPrint, so the screen's callback decides the outcome and
        // which toast to show.
        MerchantPrimaryButton(
            text = "打印小票",
            onClick = onPrint,
        )
    }
}

/** 退款入口 */
@Composable
private fun RefundEntryCard(order: GroupBuyMerchantOrder, onOpen: (GroupBuyMerchantOrder) -> Unit) {
    GbMerchantCard {
        GbMerchantSectionTitle("退款处理")
        Text(
            text = "查看并审核该订单的退款申请。",
            color = GroupBuyColors.subText,
            fontSize = 12.sp,
        )
        // The whole tinted row is the tap target and hands back the same order the card was given,
        // leaving the choice of refund reference to the caller.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(GroupBuyColors.accentSoft, RoundedCornerShape(10.dp))
                .groupBuyClickable { onOpen(order) }
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "查看该订单退款单",
                modifier = Modifier.weight(1f),
                color = GroupBuyColors.accent,
                fontSize = 13.sp,
            )
            Text("›", color = GroupBuyColors.accent, fontSize = 16.sp)
        }
    }
}

/** 电子券列表（券码不在商家端展示） */
@Composable
private fun VoucherListCard(vouchers: List<GroupBuyMerchantVoucher>) {
    GbMerchantCard {
        // The title embeds the list size, for example three vouchers give a title ending in (3).
        GbMerchantSectionTitle("电子券（${vouchers.size}）")
        Text(
            text = "券码仅由用户到店出示，商家端不展示",
            color = GroupBuyColors.hintText,
            fontSize = 11.sp,
        )
        // Each voucher gets its own tinted block; the voucher code itself is never rendered,
        // matching the notice above.
        vouchers.forEach { v ->
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(GroupBuyColors.tagBg, RoundedCornerShape(10.dp))
                    .padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // A positive seqNo gives an ordinal label such as sheet 2; zero or negative
                    // falls back to a generic voucher label.
                    Text(
                        text = if (v.seqNo > 0) "第 ${v.seqNo} 张券" else "电子券",
                        modifier = Modifier.weight(1f),
                        color = GroupBuyColors.titleText,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    GbMerchantStatusPill(
                        gbMerchantVoucherStatusText(v.status),
                        if (v.status == 10 || v.status == 20) Color(0xFF16A34A) else GroupBuyColors.subText,
                    )
                }
                // Used, total and remaining counts are shown exactly as received; this line does
                // not check that used plus remaining equals total.
                Text(
                    text = "使用 ${v.usedUses} / ${v.totalUses} 次 · 剩余 ${v.remainUses} 次",
                    color = GroupBuyColors.subText,
                    fontSize = 11.sp,
                )
                Text(
                    text = "有效期 ${gbMerchantTimeText(v.validStartTime)} 至 ${gbMerchantTimeText(v.validEndTime)}",
                    color = GroupBuyColors.hintText,
                    fontSize = 11.sp,
                )
                // A blank last-verify time hides the line entirely, rather than passing an empty
                // value to gbMerchantTimeText.
                if (v.lastVerifyTime.isNotBlank()) {
                    Text(
                        text = "最近核销 ${gbMerchantTimeText(v.lastVerifyTime)}",
                        color = GroupBuyColors.hintText,
                        fontSize = 11.sp,
                    )
                }
            }
        }
    }
}

/** 优惠分摊 */
@Composable
private fun DiscountCard(discounts: List<GroupBuyMerchantOrderDiscount>) {
    GbMerchantCard {
        GbMerchantSectionTitle("优惠分摊")
        // Each discount becomes a label–amount row; a blank title falls back to a generic discount
        // label.
        discounts.forEach { d ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = d.title.ifBlank { "优惠" },
                    modifier = Modifier.weight(1f),
                    color = GroupBuyColors.subText,
                    fontSize = 13.sp,
                )
                Text(
                    text = "-${gbMerchantCents(d.amountCents)}",
                    color = GroupBuyColors.accent,
                    fontSize = 13.sp,
                )
            }
        }
    }
}

/** 核销记录 */
@Composable
private fun VerifyRecordListCard(records: List<GroupBuyMerchantOrderVerifyRecord>) {
    GbMerchantCard {
        GbMerchantSectionTitle("核销记录（${records.size}）")
        // One block per verify record, in list order; the card does not sort or filter the
        // records.
        records.forEach { r ->
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(GroupBuyColors.tagBg, RoundedCornerShape(10.dp))
                    .padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(3.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = r.verifyNo,
                        modifier = Modifier.weight(1f),
                        color = GroupBuyColors.titleText,
                        fontSize = 13.sp,
                    )
                    GbMerchantStatusPill(
                        gbMerchantVerifyStatusText(r.status),
                        if (r.status == 10) Color(0xFF16A34A) else GroupBuyColors.subText,
                    )
                }
                Text(
                    text = "${r.verifyUses} 次 · ${gbMerchantCents(r.verifyAmountCents)}",
                    color = GroupBuyColors.subText,
                    fontSize = 11.sp,
                )
                Text(
                    text = gbMerchantTimeText(r.verifyTime),
                    color = GroupBuyColors.hintText,
                    fontSize = 11.sp,
                )
                // The revoke line appears only when a reason is present, in the accent color to
                // draw attention.
                if (r.revokeReason.isNotBlank()) {
                    Text(
                        text = "撤销原因：${r.revokeReason}",
                        color = GroupBuyColors.accent,
                        fontSize = 11.sp,
                    )
                }
            }
        }
    }
}

/** 退款简要列表 */
@Composable
private fun RefundBriefCard(
    refunds: List<GroupBuyMerchantOrderRefundBrief>,
    onOpen: (String) -> Unit,
) {
    GbMerchantCard {
        GbMerchantSectionTitle("退款记录（${refunds.size}）")
        refunds.forEach { r ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(GroupBuyColors.tagBg, RoundedCornerShape(10.dp))
                    .groupBuyClickable { if (r.refundId.isNotBlank()) onOpen(r.refundId) }
                    .padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(
                    modifier = Modifier.weight(1f),
                ) {
                    // The refund number is limited to one line with an ellipsis, so long numbers
                    // cannot push the amount and arrow off the row.
                    Text(
                        text = r.refundNo,
                        color = GroupBuyColors.titleText,
                        fontSize = 13.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // Status label and creation time are joined with a middle dot into a single
                    // hint line.
                    Text(
                        text = "${gbMerchantRefundStatusText(r.status)} · ${gbMerchantTimeText(r.createTime)}",
                        color = GroupBuyColors.hintText,
                        fontSize = 11.sp,
                    )
                }
                Text(
                    text = gbMerchantCents(r.refundAmountCents),
                    color = GroupBuyColors.accent,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                )
                // The fixed 6 dp gap separates the amount from the arrow, since the weighted
                // column takes all the remaining width.
                Spacer(Modifier.width(6.dp))
                Text("›", color = GroupBuyColors.hintText, fontSize = 16.sp)
            }
        }
    }
}

// endregion
