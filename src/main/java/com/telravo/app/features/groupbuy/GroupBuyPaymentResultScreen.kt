/*
 * Shows the payment result for one group-buy order. A Voyager screen reads status, message, order
 * and checking flags from GroupBuyPaymentResultScreenModel as Compose state. It renders a header,
 * an order card, a voucher card (only on success) and status-specific actions. It asks the model
 * to refresh on app-foreground events and when the page becomes the top screen again. Retrying
 * payment first checks TeenModeGuard, then either shows a block dialog or replaces this page with
 * the order detail screen in auto-pay mode.
 */
package com.telravo.app.features.groupbuy

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.telravo.app.core.event.AppEvent
import com.telravo.app.core.event.AppEventBus
import com.telravo.app.core.teen.TeenModeBlockDialog
import com.telravo.app.core.teen.TeenModeGuard
import com.telravo.app.core.util.LocalIsTopScreen
import com.telravo.app.features.groupbuy.components.GroupBuyColors
import com.telravo.app.features.groupbuy.components.GroupBuyTopBar
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import com.telravo.app.api.model.GroupBuyOrder
import com.telravo.app.api.model.GroupBuyVoucher
import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.Clock
import io.github.rabehx.iconsax.outline.CloseCircle
import io.github.rabehx.iconsax.outline.TickCircle

/**
 * Group-buy order payment result page.
 */
class GroupBuyPaymentResultScreen(
    private val orderId: String,
    private val initialStatus: GroupBuyPaymentResultStatus = GroupBuyPaymentResultStatus.SUCCESS,
    private val initialMessage: String = "",
    /**
     * Fallback deal title passed to the result card.
     */
    private val fallbackDealTitle: String = "",
    private val fallbackAmountCents: Long = 0L
) : Screen {

    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        // The tag includes orderId and initialStatus, so for example
        // "groupbuy_pay_result:A1:SUCCESS" and "groupbuy_pay_result:A1:FAILURE" get separate
        // models. initialMessage is not part of the tag, so a model already stored under the same
        // tag is reused whatever its message.
        val screenModel = rememberScreenModel(tag = "groupbuy_pay_result:$orderId:$initialStatus") {
            GroupBuyPaymentResultScreenModel(
                orderId = orderId,
                initialStatus = initialStatus,
                initialMessage = initialMessage
            )
        }

        // Each collected StateFlow drives recomposition, so everything below redraws whenever the
        // model updates status, message, order or checking.
        val status by screenModel.status.collectAsState()
        val message by screenModel.message.collectAsState()
        val order by screenModel.order.collectAsState()
        val isChecking by screenModel.checking.collectAsState()

        // Kept in composition only; it is set by onRetryPay and cleared by the dialog's onDismiss.
        var showTeenBlock by remember { mutableStateOf(false) }

        val isTopScreen = LocalIsTopScreen.current
        // 首次进入时 isTop=true 也不刷新结果页，
        // 仅在从非 top 变为 top 时才触发刷新。
        var wasTopScreen by remember { mutableStateOf(true) }

        // Keyed on Unit, so one collector lives as long as this Content stays composed and is
        // cancelled when it leaves. Events other than AppForeground are ignored.
        LaunchedEffect(Unit) {
            AppEventBus.events.collect { event ->
                if (event is AppEvent.AppForeground) {
                    screenModel.refreshOnForeground()
                }
            }
        }
        // Trace: on first entry isTop=true and wasTop=true, so there is no refresh. After pushing
        // order detail, isTop=false and wasTop becomes false. On popping back, true && !false
        // triggers refreshOnForeground, then wasTop returns to true.
        LaunchedEffect(isTopScreen) {
            if (isTopScreen && !wasTopScreen) {
                screenModel.refreshOnForeground()
            }
            // This must run after the check; updating it earlier would make the true-after-false
            // transition undetectable.
            wasTopScreen = isTopScreen
        }

        // A Box wraps the Column so the teen-mode dialog declared after it is drawn on top of the
        // page content.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(GroupBuyColors.PageBg)
        ) {
        Column(modifier = Modifier.fillMaxSize()) {
            GroupBuyTopBar(title = "支付结果", onBack = { navigator.pop() })

            // weight(1f) gives the list all height left under the top bar so it scrolls instead of
            // pushing past the screen.
            LazyColumn(
                modifier = Modifier.weight(1f),
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                item {
                    ResultHeader(status = status, message = message, checking = isChecking)
                }
                item {
                    ResultOrderCard(
                        order = order,
                        fallbackDealTitle = fallbackDealTitle,
                        fallbackAmountCents = fallbackAmountCents
                    )
                }
                // A null order yields an empty list, so the voucher card appears only once a
                // SUCCESS order with at least one voucher is loaded.
                val vouchers = order?.vouchers.orEmpty()
                if (status == GroupBuyPaymentResultStatus.SUCCESS && vouchers.isNotEmpty()) {
                    item {
                        ResultVoucherCard(vouchers = vouchers)
                    }
                }
                item {
                    ResultActions(
                        status = status,
                        checking = isChecking,
                        onRefresh = screenModel::refresh,
                        onViewOrder = { navigator.push(GroupBuyOrderDetailScreen(orderId = orderId)) },
                        onViewVouchers = { navigator.push(GroupBuyVoucherListScreen()) },
                        onRetryPay = {
                            if (TeenModeGuard.isBlocked()) {
                                showTeenBlock = true
                            } else {
                                // replace swaps this result page out of the stack, so backing out
                                // of the detail screen skips it rather than returning to a stale
                                // result.
                                navigator.replace(GroupBuyOrderDetailScreen(orderId, autoPay = true))
                            }
                        }
                    )
                }
                item {
                    Spacer(modifier = Modifier.height(24.dp))
                }
            }
        }
            // Drawn after the Column inside the Box, so it overlays the page while showTeenBlock
            // is true.
            if (showTeenBlock) {
                TeenModeBlockDialog(
                    onDismiss = { showTeenBlock = false },
                    action = "购买团购套餐"
                )
            }
        }
    }
}

/**
 * Builds the status card: a tinted circle with an icon or spinner, a fixed title per status, and a
 * description.
 */
@Composable
private fun ResultHeader(
    status: GroupBuyPaymentResultStatus,
    message: String,
    checking: Boolean
) {
    // A when used as an expression without else must cover every status, so adding a status forces
    // a tint, title, description and icon choice here.
    val tint = when (status) {
        GroupBuyPaymentResultStatus.SUCCESS -> Color(0xFF16A34A)
        GroupBuyPaymentResultStatus.CONFIRMING -> GroupBuyColors.star
        GroupBuyPaymentResultStatus.FAILURE -> GroupBuyColors.accent
    }
    val title = when (status) {
        GroupBuyPaymentResultStatus.SUCCESS -> "支付成功"
        GroupBuyPaymentResultStatus.CONFIRMING -> "支付结果确认中"
        GroupBuyPaymentResultStatus.FAILURE -> "支付未完成"
    }
    // A non-blank message from the model wins; a blank or whitespace-only message falls back to
    // the per-status default text.
    val description = message.ifBlank {
        when (status) {
            GroupBuyPaymentResultStatus.SUCCESS -> "券已放入券包，到店出示券码即可使用"
            GroupBuyPaymentResultStatus.CONFIRMING -> "已收到支付请求，正在等待支付渠道确认"
            GroupBuyPaymentResultStatus.FAILURE -> "订单仍为待支付，可重新发起支付"
        }
    }

    Column(
        modifier = Modifier.fillMaxWidth().background(GroupBuyColors.cardBg, RoundedCornerShape(12.dp)).padding(horizontal = 16.dp, vertical = 26.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The circle reuses the status tint at 12% alpha as a pale background behind the
        // full-strength icon.
        Box(
            modifier = Modifier.size(58.dp).clip(CircleShape).background(tint.copy(alpha = 0.12f)),
            contentAlignment = Alignment.Center
        ) {
            // The spinner shows only while checking in CONFIRMING; a check running under SUCCESS
            // or FAILURE still shows the static icon.
            if (checking && status == GroupBuyPaymentResultStatus.CONFIRMING) {
                CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp, color = tint)
            } else {
                Icon(
                    imageVector = when (status) {
                        GroupBuyPaymentResultStatus.SUCCESS -> Iconsax.Outline.TickCircle
                        GroupBuyPaymentResultStatus.CONFIRMING -> Iconsax.Outline.Clock
                        GroupBuyPaymentResultStatus.FAILURE -> Iconsax.Outline.CloseCircle
                    },
                    contentDescription = null,
                    modifier = Modifier.size(32.dp),
                    tint = tint
                )
            }
        }

        Spacer(Modifier.height(12.dp))
        Text(
            text = title,
            color = GroupBuyColors.titleText,
            fontSize = 19.sp,
            fontWeight = FontWeight.Bold
        )
        Spacer(Modifier.height(6.dp))
        Text(
            text = description,
            color = GroupBuyColors.subText,
            fontSize = 12.sp,
            textAlign = TextAlign.Center,
            lineHeight = 18.sp
        )
    }
}

/**
 * Shows title and amount, falling back to values passed from the previous page until the order
 * loads, then adds order detail lines.
 */
@Composable
private fun ResultOrderCard(
    order: GroupBuyOrder?,
    fallbackDealTitle: String,
    fallbackAmountCents: Long
) {
    // Chain: the order's non-blank dealTitle, else the fallback title, else "团购订单". For example, a
    // null order with an empty fallback shows "团购订单".
    val title = order?.dealTitle?.takeIf { it.isNotBlank() }
        ?: fallbackDealTitle.ifBlank { "团购订单" }
    // Once an order exists its payAmountCents is used even if it is 0; the fallback amount applies
    // only while order is null.
    val amount = if (order != null) order.payAmountCents else fallbackAmountCents
    GroupBuyTradeCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = title,
                modifier = Modifier.weight(1f),
                color = GroupBuyColors.titleText,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            Spacer(Modifier.width(10.dp))
            Text(
                text = groupBuyPrice(amount),
                color = GroupBuyColors.accent,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )
        }
        // Each info line is skipped when its text is blank, and the voucher count line is skipped
        // at 0, so a sparse order shows only the divider.
        if (order != null) {
            Spacer(Modifier.height(8.dp))
            GroupBuyTradeDivider()
            if (order.orderNo.isNotBlank()) GroupBuyTradeInfoLine("订单号", order.orderNo)
            if (order.specName.isNotBlank()) GroupBuyTradeInfoLine("规格", order.specName)
            if (order.statusText.isNotBlank()) GroupBuyTradeInfoLine("订单状态", order.statusText)
            if (order.payTime.isNotBlank()) GroupBuyTradeInfoLine("支付时间", order.payTime)
            if (order.voucherCount > 0) GroupBuyTradeInfoLine("券数量", "${order.voucherCount} 张")
        }
    }
}

/**
 * Lists issued voucher codes, capped at five entries, with a count of the rest.
 */
@Composable
private fun ResultVoucherCard(vouchers: List<GroupBuyVoucher>) {
    GroupBuyTradeCard {
        Text("已发放券码", color = GroupBuyColors.titleText, fontSize = 13.sp, fontWeight = FontWeight.Medium)
        Spacer(Modifier.height(4.dp))
        Text("到店出示券码或二维码核销", color = GroupBuyColors.hintText, fontSize = 11.sp)
        // Only the first five vouchers are listed; the rest are summarized below.
        vouchers.take(5).forEach { voucher ->
            Spacer(Modifier.height(8.dp))
            GroupBuyTradeDivider()
            // The value falls back from the grouped code to voucherNo to "待生成", moving on whenever
            // the previous one is blank.
            GroupBuyTradeInfoLine(
                label = voucher.title.ifBlank { "团购券" },
                value = groupBuyGroupedCode(voucher.code).ifBlank { voucher.voucherNo }.ifBlank { "待生成" }
            )
            if (voucher.statusText.isNotBlank()) {
                Text(voucher.statusText, color = GroupBuyColors.hintText, fontSize = 10.sp)
            }
        }
        // For example, with 8 vouchers, 5 are listed above and this line reports 3 more.
        if (vouchers.size > 5) {
            Spacer(Modifier.height(6.dp))
            Text("另有 ${vouchers.size - 5} 张券，请到券包查看", color = GroupBuyColors.hintText, fontSize = 10.sp)
        }
    }
}

/**
 * Chooses buttons by status and only forwards clicks; navigation and refresh logic live in the
 * callbacks from Content.
 */
@Composable
private fun ResultActions(
    status: GroupBuyPaymentResultStatus,
    checking: Boolean,
    onRefresh: () -> Unit,
    onViewOrder: () -> Unit,
    onViewVouchers: () -> Unit,
    onRetryPay: () -> Unit
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        // Exhaustive over status, like the header, so each status has a fixed button set.
        when (status) {
            GroupBuyPaymentResultStatus.SUCCESS -> {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    GroupBuyTradeButton(
                        text = "查看券包",
                        onClick = onViewVouchers,
                        modifier = Modifier.weight(1f)
                    )
                    GroupBuyTradeButton(
                        text = "查看订单",
                        onClick = onViewOrder,
                        modifier = Modifier.weight(1f),
                        filled = true
                    )
                }
            }

            GroupBuyPaymentResultStatus.CONFIRMING -> {
                // Disabled while checking so taps cannot start overlapping refreshes; the label
                // switches to show progress.
                GroupBuyTradeButton(
                    text = if (checking) "正在确认…" else "刷新状态",
                    onClick = onRefresh,
                    enabled = !checking,
                    modifier = Modifier.fillMaxWidth(),
                    filled = true
                )
                Spacer(Modifier.height(8.dp))
                GroupBuyTradeButton(
                    text = "查看订单",
                    onClick = onViewOrder,
                    modifier = Modifier.fillMaxWidth()
                )
            }

            GroupBuyPaymentResultStatus.FAILURE -> {
                // On failure, retry is the primary filled action; refresh and order view sit below
                // it at equal widths.
                GroupBuyTradeButton(
                    text = "重新支付",
                    onClick = onRetryPay,
                    modifier = Modifier.fillMaxWidth(),
                    filled = true
                )
                Spacer(Modifier.height(8.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    // Positional arguments here are text then onClick, matching the named form
                    // used in the other branches.
                    GroupBuyTradeButton("刷新状态", onRefresh, modifier = Modifier.weight(1f))
                    GroupBuyTradeButton("查看订单", onViewOrder, modifier = Modifier.weight(1f))
                }
            }
        }
    }
}
