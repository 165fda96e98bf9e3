/*
 * Shows a merchant's view of one sub-order and drives three action dialogs through a screen model.
 * Content creates the model for subOrderId and collects its flows. It then chooses between
 * loading, error, empty and the order body. The body and its action bar only raise callbacks,
 * which Content routes to the model's open-dialog methods or to navigation. Which dialog shows,
 * its field values, busy flag and error all come from the model, and edits go back through setter
 * calls. An expired session hands navigation to the merchant auth screen, and notices are toasted
 * and then consumed.
 */
package com.telravo.app.features.merchant.order

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.core.ui.InputConfirmDialog
import com.telravo.app.core.ui.InputDialogField
import com.telravo.app.features.merchant.MerchantAuthScreen
import com.telravo.app.features.shop.ShopRefreshOnReturn
import com.telravo.app.features.shop.openMerchantService
import com.telravo.app.features.shop.components.ShopColors
import com.telravo.app.features.shop.components.ShopEmptyState
import com.telravo.app.features.shop.components.ShopLoading
import com.telravo.app.features.shop.components.ShopTopBar
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.telravo.app.api.model.MerchantOrderItem
import com.telravo.app.api.model.MerchantSubOrder
import com.telravo.app.features.merchant.merchantAfterSaleStatusText
import com.telravo.app.features.merchant.merchantOrderStatusText
import com.telravo.app.features.merchant.merchantRefundChannelText
import com.telravo.app.features.shop.ShopTradeButton
import com.telravo.app.features.shop.ShopTradeCard
import com.telravo.app.features.shop.ShopTradeCopyLine
import com.telravo.app.features.shop.ShopTradeInfoLine
import com.telravo.app.features.shop.ShopShipDeadlineLine
import com.telravo.app.features.shop.shopFormatDateTime
import com.telravo.app.features.shop.shopYuan

/** 商家端订单详情：订单信息 + 发货 / 备注 / 手工发卡。 */
class MerchantOrderDetailScreen(private val subOrderId: Long) : Screen {
    /**
     * Apart from the model and a coroutine scope, no state is held locally: every flag, field
     * value and dialog switch is read from the model, so the UI follows the model on each
     * recomposition.
     */
    @Composable
    override fun Content() {
        // rememberScreenModel keeps one model for this screen across recompositions, so the
        // factory lambda does not build a new model each time Content recomposes.
        val model = rememberScreenModel { MerchantOrderDetailScreenModel(subOrderId) }
        // detail is nullable: null means nothing is loaded yet, the load failed, or no order came
        // back, and the when below decides which of these applies.
        val detail by model.detail.collectAsState()
        val loading by model.loading.collectAsState()
        val error by model.error.collectAsState()
        val expired by model.sessionExpired.collectAsState()
        val busy by model.busy.collectAsState()
        val actionError by model.actionError.collectAsState()
        val notice by model.notice.collectAsState()
        val shipDialog by model.shipDialog.collectAsState()
        val remarkDialog by model.remarkDialog.collectAsState()
        val deliverDialog by model.deliverDialog.collectAsState()
        val company by model.expressCompany.collectAsState()
        val no by model.expressNo.collectAsState()
        val remark by model.remarkText.collectAsState()
        val shipEnabled by model.shipEnabled.collectAsState()

        // This scope goes to openMerchantService in the contact-buyer callback, because that work
        // starts from a click rather than from composition.
        val scope = rememberCoroutineScope()
        // 回到本页时重新拉取详情。
        ShopRefreshOnReturn(onRefresh = { model.load() })
        // Keyed on expired, so it runs again only when the flag changes. False does nothing; true
        // shows one toast and then calls replace with MerchantAuthScreen.
        LaunchedEffect(expired) {
            if (expired) {
                com.telravo.app.core.ui.AppToast.show("商家端登录已过期，请重新验证")
                AppNavigator.replace(MerchantAuthScreen())
            }
        }
        // 有提示消息时 toast 提示并消费掉。
        LaunchedEffect(notice) {
            // Keyed on the notice text. A blank value is a no-op, and consumeNotice is called only
            // after the toast has been shown.
            if (notice.isNotBlank()) {
                com.telravo.app.core.ui.AppToast.show(notice)
                model.consumeNotice()
            }
        }

        Column(
            Modifier.fillMaxWidth().background(ShopColors.pageBg),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            ShopTopBar(title = "订单详情", onBack = { AppNavigator.pop() })
            // The branch order matters. The spinner and error states appear only while detail is
            // null, so a reload after data exists keeps the old order on screen and ignores a
            // later error string. Example: detail null, loading false, error "网络错误" gives the
            // retry state. detail!! in the last branch is needed because a delegated property
            // cannot be smart-cast after the null checks.
            when {
                detail == null && loading -> ShopLoading()
                detail == null && error.isNotBlank() ->
                    ShopEmptyState(error, actionText = "重试", onAction = { model.load() })
                // Reached when nothing is loading, error is blank and detail is still null.
                detail == null -> ShopEmptyState("没有这个订单")
                else -> OrderDetailBody(
                    order = detail!!,
                    onShip = { model.openShipDialog() },
                    onRemark = { model.openRemarkDialog() },
                    onManualDeliver = { model.openDeliverDialog() },
                    onOpenAfterSale = { afterSaleId ->
                        AppNavigator.push(com.telravo.app.features.merchant.aftersale.MerchantAfterSaleDetailScreen(afterSaleId))
                    },
                    onContactBuyer = {
                        openMerchantService(AppNavigator.current(), scope, refType = "sub_order", refId = subOrderId)
                    },
                )
            }
        }

        // 发货（填写物流信息）弹窗。
        if (shipDialog) {
            // The keys "company" and "no" are what onFieldChange below switches on. The values are
            // read back from the model on each recomposition, so typed text persists only through
            // the setter calls.
            val shipFields = listOf(
                InputDialogField("company", company, "快递公司，如：顺丰速运", maxLength = 32),
                InputDialogField("no", no, "快递单号", maxLength = 64),
            )
            // Any key other than "company" goes to setExpressNo. Whether confirm is enabled comes
            // from the model's shipEnabled, not from a check on the two strings here.
            InputConfirmDialog(
                title = "填写物流信息",
                fields = shipFields,
                onFieldChange = { key, v ->
                    if (key == "company") model.setExpressCompany(v) else model.setExpressNo(v)
                },
                onConfirm = { model.submitShip() },
                onDismiss = { model.dismissDialogs() },
                message = "提交后订单变为「待收货」，物流单号请核对无误（填错需联系平台修改）。",
                error = actionError,
                confirmText = "确认发货",
                confirmEnabled = shipEnabled,
                busy = busy,
            )
        }

        // 备注弹窗（自己可见、买家看不到；留空即清空）。
        if (remarkDialog) {
            // There is one multi-line field capped at 200 characters. onFieldChange ignores its
            // key and always writes to the remark text.
            val remarkFields = listOf(
                InputDialogField(
                    key = "remark",
                    value = remark,
                    placeholder = "例如：已叮嘱仓库加急",
                    singleLine = false,
                    maxLength = 200,
                ),
            )
            // Unlike the ship dialog, no confirmEnabled argument is passed, so an empty remark is
            // not blocked here and goes to submitRemark as typed.
            InputConfirmDialog(
                title = "商家备注",
                fields = remarkFields,
                onFieldChange = { _, v -> model.setRemarkText(v) },
                onConfirm = { model.submitRemark() },
                onDismiss = { model.dismissDialogs() },
                message = "仅自己可见，买家看不到。留空即清空。",
                error = actionError,
                confirmText = "保存",
                busy = busy,
            )
        }

        // 手工发卡确认弹窗（description 传完整话术；无输入框）。
        if (deliverDialog) {
            // With no fields and a do-nothing onFieldChange, this dialog only asks for
            // confirmation. All the work is in submitManualDeliver.
            InputConfirmDialog(
                title = "手工发卡",
                fields = emptyList(),
                onFieldChange = { _, _ -> },
                onConfirm = { model.submitManualDeliver() },
                onDismiss = { model.dismissDialogs() },
                message = "将从卡密池按顺序发放本单所需的卡密。全部发完后订单直接完成（不需买家确认收货）；卡密不足时一张都不会发出。",
                error = actionError,
                confirmText = "确认发卡",
                busy = busy,
            )
        }
    }
}

/**
 * Renders one MerchantSubOrder and holds no state apart from the scroll position. Every action
 * leaves through the callback parameters, and a section is dropped whenever its source data is
 * null or blank.
 */
@Composable
fun OrderDetailBody(
    order: MerchantSubOrder,
    onShip: () -> Unit,
    onRemark: () -> Unit,
    onManualDeliver: () -> Unit,
    onOpenAfterSale: (Long) -> Unit,
    onContactBuyer: () -> Unit
) {
    // 商家端子订单详情：
    // ① 状态条（状态文案 + 子订单号 + 售后状态 + 下单时间 + 发货倒计时）
    // ② 商品明细
    // ③ 收货信息（收货人 + 手机号 + 地址）
    // ④ 物流信息（快递公司、可复制的单号、发货/收货时间）
    // ⑤ 售后详情（若有）
    // ⑥ 买家信息（父单号/付款时间/支付方式/买家备注）
    // ⑦ 金额明细
    // ⑧ 操作按钮条（联系买家/售后处理/发货/手工发卡/改备注）
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // ① 状态条
        ShopTradeCard {
            // The headline takes both status and afterSaleStatus, so the same order status can
            // read differently depending on the after-sale state.
            Text(
                merchantOrderStatusText(order.status, order.afterSaleStatus),
                color = ShopColors.titleText,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold
            )
            Spacer(Modifier.height(6.dp))
            ShopTradeCopyLine("子订单号", order.subOrderNo, toast = "子订单号已复制")
            // A blank after-sale status means no after-sale line at all, not an empty one.
            if (order.afterSaleStatus.isNotBlank()) {
                ShopTradeInfoLine(
                    "售后状态",
                    merchantAfterSaleStatusText(order.afterSaleStatus),
                    valueColor = ShopColors.accent
                )
            }
            ShopTradeInfoLine("下单时间", shopFormatDateTime(order.createTime))
            // The countdown appears only when hasShipDeadline is true. Days, the overdue flag and
            // the remaining seconds are passed through unchanged.
            if (order.hasShipDeadline) {
                ShopShipDeadlineLine(
                    deadlineDays = order.shipDeadlineDays,
                    overdue = order.shipOverdue,
                    remainSeconds = order.shipRemainSeconds,
                    modifier = Modifier.padding(top = 4.dp)
                )
            }
        }

        // ② 商品明细
        val items = order.items
        ShopTradeCard {
            SectionTitle("商品明细")
            // A null list and an empty list get the same refresh hint.
            if (!items.isNullOrEmpty()) {
                items.forEach { item -> MerchantItemRow(item) }
            } else {
                Text(
                    "商品明细未返回，请下拉刷新重试",
                    color = ShopColors.hintText,
                    fontSize = 13.sp
                )
            }
        }

        // ③ 收货信息（纯虚拟跳过）
        val hasPhysical = items == null || items.any { it.goodsType != "virtual" }
        // hasPhysical treats a null item list as physical, so the address still shows when items
        // did not come back. Any item whose type is not exactly "virtual" also counts. Example:
        // types ["virtual", "gift"] show the card, while ["virtual"] alone hides it.
        if (hasPhysical) {
            ShopTradeCard {
                SectionTitle("收货信息")
                ShopTradeInfoLine("收货人", order.receiverName)
                ShopTradeCopyLine("联系电话", order.receiverPhone, toast = "电话已复制")
                ShopTradeInfoLine("收货地址", order.receiverAddress)
            }
        }

        // ④ 物流信息（已填快递单后展示）
        if (order.expressNo.isNotBlank()) {
            // Shown only once expressNo is non-blank. The ship time and receive time lines are
            // each added only when that time is present.
            ShopTradeCard {
                SectionTitle("物流信息")
                ShopTradeInfoLine("快递公司", order.expressCompany)
                ShopTradeCopyLine("快递单号", order.expressNo, toast = "单号已复制")
                if (!order.shipTime.isNullOrBlank()) {
                    ShopTradeInfoLine("发货时间", shopFormatDateTime(order.shipTime))
                }
                if (!order.confirmTime.isNullOrBlank()) {
                    ShopTradeInfoLine("收货时间", shopFormatDateTime(order.confirmTime))
                }
            }
        }

        // ⑤ 售后详情
        order.afterSale?.let { refund ->
            ShopTradeCard {
                // This card exists only when order.afterSale is non-null. Optional lines below are
                // skipped when their text is blank.
                SectionTitle("售后申请")
                ShopTradeInfoLine("申请原因", refund.reason)
                if (refund.description.isNotBlank()) {
                    ShopTradeInfoLine("补充说明", refund.description)
                }
                ShopTradeInfoLine("退款金额", "¥${shopYuan(refund.amountCents)}", valueColor = ShopColors.accent)
                if (refund.refundChannel.isNotBlank()) {
                    ShopTradeInfoLine("退款方式", merchantRefundChannelText(refund.refundChannel))
                }
                if (refund.rejectReason.isNotBlank()) {
                    ShopTradeInfoLine("拒绝理由", refund.rejectReason)
                }
                if (!refund.refundAt.isNullOrBlank()) {
                    ShopTradeInfoLine("退款时间", shopFormatDateTime(refund.refundAt))
                }
                if (refund.refundError.isNotBlank()) {
                    ShopTradeInfoLine("退款失败", refund.refundError, valueColor = ShopColors.accent)
                }
                if (refund.images.isNotEmpty()) {
                    Spacer(Modifier.height(6.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Only the first four image URLs render, in list order. Six URLs give four
                        // 64dp thumbnails, cropped to fill their rounded squares.
                        refund.images.take(4).forEach { url ->
                            AsyncImage(
                                model = url,
                                contentDescription = null,
                                modifier = Modifier
                                    .size(64.dp)
                                    .clip(RoundedCornerShape(6.dp))
                                    .background(ShopColors.tagBg),
                                contentScale = ContentScale.Crop
                            )
                        }
                    }
                }
            }
        }

        // ⑥ 买家信息（父订单维度）
        order.parent?.let { parent ->
            ShopTradeCard {
                SectionTitle("买家信息")
                ShopTradeCopyLine("父订单号", parent.orderNo, toast = "父订单号已复制")
                // A missing payment time is shown explicitly as unpaid in the accent colour rather
                // than left out.
                if (!parent.paidAt.isNullOrBlank()) {
                    ShopTradeInfoLine("付款时间", shopFormatDateTime(parent.paidAt))
                } else {
                    ShopTradeInfoLine("付款时间", "未付款", valueColor = ShopColors.accent)
                }
                // payType goes through payTypeText, so an unrecognised code is shown as the raw
                // string.
                if (parent.payType.isNotBlank()) {
                    ShopTradeInfoLine("支付方式", payTypeText(parent.payType))
                }
                if (parent.userRemark.isNotBlank()) {
                    ShopTradeInfoLine("买家备注", parent.userRemark, valueColor = ShopColors.accent)
                }
            }
        }

        // ⑦ 金额明细
        ShopTradeCard {
            SectionTitle("金额")
            ShopTradeInfoLine("商品金额", "¥${shopYuan(order.goodsAmountCents)}")
            ShopTradeInfoLine("运费", "¥${shopYuan(order.freightCents)}")
            // The total row shows order.amountCents as received. It is not computed here from the
            // goods amount plus freight.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("实付合计", color = ShopColors.hintText, fontSize = 13.sp)
                Spacer(Modifier.weight(1f))
                Text(
                    "¥${shopYuan(order.amountCents)}",
                    color = ShopColors.accent,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
            // The same adminRemark field also decides whether the remark button reads add or edit.
            if (order.adminRemark.isNotBlank()) {
                Spacer(Modifier.height(8.dp))
                ShopTradeInfoLine("商家备注", order.adminRemark)
            }
        }

        // ⑧ 操作按钮条
        OrderActions(
            order = order,
            onShip = onShip,
            onRemark = onRemark,
            onManualDeliver = onManualDeliver,
            onOpenAfterSale = onOpenAfterSale,
            onContactBuyer = onContactBuyer
        )
    }
}

/**
 * Picks the action buttons from status and item types. Contact buyer and the remark button always
 * render; after-sale, ship and manual delivery are conditional. When neither fulfilment button
 * applies, a status hint is shown instead.
 */
@Composable
private fun OrderActions(
    order: MerchantSubOrder,
    onShip: () -> Unit,
    onRemark: () -> Unit,
    onManualDeliver: () -> Unit,
    onOpenAfterSale: (Long) -> Unit,
    onContactBuyer: () -> Unit
) {
    // A null item list becomes empty here, so neither ship nor manual delivery can show. The
    // receiving-info card above treats null as physical instead.
    val items = order.items ?: emptyList()
    // Here an item counts as physical only when its type is exactly "physical". Example: a paid
    // order whose only item has type "gift" shows neither ship nor manual delivery.
    val hasPhysical = items.any { it.goodsType == "physical" }
    // Only cardDelivered == 1 counts as delivered; 0 or any other value keeps the item pending.
    // Example: status "paid" with one physical item and one virtual item at 0 shows both ship and
    // manual delivery.
    val hasUndeliveredVirtual = items.any { it.goodsType == "virtual" && it.cardDelivered != 1 }
    // 发货：已付款且含实物商品
    val showShip = order.status == "paid" && hasPhysical
    // 手工发卡：已付款且有未发卡的虚拟商品时
    val showManualDeliver = order.status == "paid" && hasUndeliveredVirtual

    ShopTradeCard {
        SectionTitle("操作")
        FlowRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            ShopTradeButton("联系买家", onClick = onContactBuyer)
            // This button appears whenever an after-sale record exists, whatever the order status,
            // and passes that record's id to the caller.
            order.afterSale?.let { refund ->
                ShopTradeButton(
                    text = "处理售后",
                    onClick = { onOpenAfterSale(refund.id) },
                    filled = true
                )
            }
            if (showShip) {
                // The ship button is filled only when there is no after-sale, so when both show,
                // the after-sale button is the only filled one.
                ShopTradeButton(
                    text = "发货",
                    onClick = onShip,
                    filled = order.afterSale == null
                )
            }
            if (showManualDeliver) {
                ShopTradeButton("手工发卡", onClick = onManualDeliver)
            }
            // Both labels call onRemark; only the text depends on whether adminRemark is blank.
            ShopTradeButton(
                text = if (order.adminRemark.isBlank()) "加备注" else "改备注",
                onClick = onRemark
            )
        }
        // The hint replaces the fulfilment buttons and is empty whenever either of them shows. A
        // "paid" order reaching the second branch has no physical item and no undelivered virtual
        // item, so its hint points to no button. Unknown statuses get no hint.
        val blockedHint = when {
            showShip || showManualDeliver -> ""
            order.status == "paid" ->
                "本单没有待发货的实物商品或待发卡的虚拟商品，如有疑问请联系平台。"
            order.status == "awaiting_receipt" ->
                "已发货，物流信息如需修改请联系平台（商家端不支持改单号）。"
            order.status == "completed" -> "订单已完成。"
            order.status == "cancelled" -> "订单已取消。"
            else -> ""
        }
        // A blank hint adds neither the spacer nor the text, so the card ends at the buttons.
        if (blockedHint.isNotBlank()) {
            Spacer(Modifier.height(8.dp))
            Text(blockedHint, color = ShopColors.hintText, fontSize = 12.sp)
        }
    }
}

/**
 * Shared heading for every card in the body, with 8dp of bottom padding to separate it from the
 * card's lines.
 */
@Composable
private fun SectionTitle(text: String) {
    Text(
        text,
        modifier = Modifier.padding(bottom = 8.dp),
        color = ShopColors.titleText,
        fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold
    )
}

/**
 * Lays out one order line: a 56dp cover slot, a title of up to two lines, an optional spec, card
 * status for virtual items, and a price row.
 */
@Composable
private fun MerchantItemRow(item: MerchantOrderItem) {
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
        // The box keeps its 56dp tinted slot even when the cover is blank, so rows stay aligned
        // whether or not an image loads.
        Box(
            modifier = Modifier
                .size(56.dp)
                .clip(RoundedCornerShape(6.dp))
                .background(ShopColors.tagBg)
        ) {
            // A blank cover skips AsyncImage entirely, leaving only the background of the box.
            if (item.goodsCover.isNotBlank()) {
                AsyncImage(
                    model = item.goodsCover,
                    contentDescription = null,
                    modifier = Modifier.size(56.dp),
                    contentScale = ContentScale.Crop
                )
            }
        }
        Spacer(Modifier.size(10.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(
                item.goodsTitle,
                color = ShopColors.titleText,
                fontSize = 14.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2
            )
            if (item.specName.isNotBlank()) {
                Text(
                    item.specName,
                    color = ShopColors.hintText,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(top = 2.dp)
                )
            }
            if (item.goodsType == "virtual") {
                // Only cardDelivered == 1 reads as delivered, the same rule OrderActions uses.
                // Undelivered items get the accent colour.
                val text = if (item.cardDelivered == 1) "卡密已发放" else "卡密未发放"
                val color = if (item.cardDelivered == 1) ShopColors.subText else ShopColors.accent
                Text(text, color = color, fontSize = 12.sp, modifier = Modifier.padding(top = 2.dp))
            }
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Unit price and line total both come from the item. The total is not multiplied
                // from price and quantity here, so each text shows its own field formatted by
                // shopYuan.
                Text("¥${shopYuan(item.priceCents)}", color = ShopColors.subText, fontSize = 13.sp)
                Spacer(Modifier.weight(1f))
                Text("×${item.quantity}", color = ShopColors.hintText, fontSize = 12.sp)
                Spacer(Modifier.size(10.dp))
                Text(
                    "¥${shopYuan(item.totalCents)}",
                    color = ShopColors.titleText,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium
                )
            }
        }
    }
}

/**
 * Maps known pay codes to display labels. Any other value, including a blank one, is returned
 * unchanged; the only caller here passes non-blank values.
 */
private fun payTypeText(raw: String): String = when (raw) {
    "balance" -> "余额支付"
    "alipay_app" -> "支付宝"
    "wechat_app" -> "微信支付"
    "douyin_app" -> "抖音支付"
    else -> raw
}
