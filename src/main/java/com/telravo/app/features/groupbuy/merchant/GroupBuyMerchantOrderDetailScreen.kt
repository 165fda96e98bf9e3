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

data class GroupBuyMerchantOrderDetailScreen(val orderId: String) : Screen {
    @Composable
    override fun Content() {
        val model = rememberScreenModel { GroupBuyMerchantOrderDetailScreenModel(orderId) }
        val detail by model.detail.collectAsState()
        val loading by model.loading.collectAsState()
        val error by model.error.collectAsState()
        val expired by model.expired.collectAsState()
        // Copying the delegated states into plain locals lets the when branches below smart-cast d
        // and o to non-null.
        val d = detail
        val o = d?.order
        // Keyed on expired, so the effect runs again only when the flag changes. Replace swaps
        // this screen out, so back cannot return to the detail after the session expires.
        LaunchedEffect(expired) {
            if (expired) AppNavigator.replace(GroupBuyMerchantLoginScreen())
        }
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
            when {
                // The spinner shows only before any detail has arrived, so a refresh keeps the
                // loaded order on screen.
                loading && d == null -> GroupBuyLoading(Modifier.weight(1f))
                // A detail without an order counts as not found. A blank error falls back to the
                // not-found text.
                d == null || o == null -> Box(
                    Modifier.weight(1f),
                    contentAlignment = Alignment.TopStart,
                ) {
                    GroupBuyEmptyView(
                        error.ifBlank { "订单不存在或已删除" },
                        actionText = "重试",
                        onAction = { model.load() },
                    )
                }
                else -> {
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
                        // Each section is shown only when its list is non-empty.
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
                        // An error raised after the detail has loaded shows as a line under the
                        // content instead of replacing it.
                        if (error.isNotBlank()) {
                            MerchantErrorLine(error)
                        }
                    }
                }
            }
        }
    }
}
