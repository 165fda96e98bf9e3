/*
 * Shows one merchant after-sale refund by id and lets the merchant approve it, reject it, or
 * confirm receipt of a returned parcel. Content collects every StateFlow from
 * MerchantAfterSaleDetailScreenModel and chooses a loading, error, empty or detail view.
 * AfterSaleDetailBody is stateless and only reports button taps, which open dialogs in the screen
 * model. Each dialog's field edits go back through the model's setters, and its buttons call the
 * model's submit or dismiss methods. As a result, the model owns the detail data, the input text,
 * the busy and error flags, and which dialog is open.
 */
package com.telravo.app.features.merchant.aftersale

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.runtime.collectAsState
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.core.ui.AppToast
import com.telravo.app.core.ui.InputConfirmDialog
import com.telravo.app.core.ui.InputDialogField
import com.telravo.app.core.ui.InputDialogKeyboard
import com.telravo.app.features.merchant.MerchantAuthScreen
import com.telravo.app.features.shop.components.ShopColors
import com.telravo.app.features.shop.components.ShopEmptyState
import com.telravo.app.features.shop.components.ShopLoading
import com.telravo.app.features.shop.components.ShopTopBar
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.telravo.app.api.model.MerchantAfterSale
import com.telravo.app.api.model.MerchantAfterSaleItem
import com.telravo.app.features.merchant.merchantAfterSaleStatusText
import com.telravo.app.features.merchant.merchantOrderStatusText
import com.telravo.app.features.merchant.merchantRefundChannelText
import com.telravo.app.features.shop.ShopTradeButton
import com.telravo.app.features.shop.ShopTradeCard
import com.telravo.app.features.shop.ShopTradeCopyLine
import com.telravo.app.features.shop.ShopTradeInfoLine
import com.telravo.app.features.shop.shopFormatDateTime
import com.telravo.app.features.shop.shopYuan

/**
 * A Voyager Screen tied to a single afterSaleId, which is fixed at construction and passed to the
 * screen model factory.
 */
class MerchantAfterSaleDetailScreen(private val afterSaleId: Long) : Screen {
    @Composable override fun Content() {
        // rememberScreenModel keeps the same model across recompositions, so the factory lambda
        // runs once for this screen instance and the load is not repeated on every recomposition.
        val screenModel = rememberScreenModel { MerchantAfterSaleDetailScreenModel(afterSaleId) }
        // The detail is nullable until a load succeeds; the layout below treats null as "nothing
        // to show yet" rather than as an error.
        val state by screenModel.detail.collectAsState()
        val loading by screenModel.loading.collectAsState()
        val error by screenModel.error.collectAsState()
        val sessionExpired by screenModel.sessionExpired.collectAsState()
        val busy by screenModel.busy.collectAsState()
        val actionError by screenModel.actionError.collectAsState()
        val notice by screenModel.notice.collectAsState()
        val approveDialog by screenModel.approveDialog.collectAsState()
        val rejectDialog by screenModel.rejectDialog.collectAsState()
        val approveRemark by screenModel.approveRemark.collectAsState()
        val approveReturnAddress by screenModel.approveReturnAddress.collectAsState()
        val approveReturnName by screenModel.approveReturnName.collectAsState()
        val approveReturnPhone by screenModel.approveReturnPhone.collectAsState()
        val approveEnabled by screenModel.approveEnabled.collectAsState()
        val confirmReturnDialog by screenModel.confirmReturnDialog.collectAsState()
        val rejectReason by screenModel.rejectReason.collectAsState()
        val rejectEnabled by screenModel.rejectEnabled.collectAsState()

        // Keyed on sessionExpired, so this runs whenever the flag changes and acts only when it
        // becomes true. replace swaps this screen for the auth screen, so Back cannot return to a
        // page the expired session can no longer serve.
        LaunchedEffect(sessionExpired) {
            if (sessionExpired) {
                AppToast.show("商家端登录已过期，请重新验证")
                AppNavigator.replace(MerchantAuthScreen())
            }
        }
        // The effect restarts only when the notice text changes. The toast is therefore followed
        // by consumeNotice so the model can clear it, and a blank value means there is nothing to
        // show.
        LaunchedEffect(notice) {
            if (notice.isNotBlank()) {
                AppToast.show(notice)
                screenModel.consumeNotice()
            }
        }

        Column(modifier = Modifier.fillMaxWidth().background(ShopColors.pageBg)) {
            ShopTopBar(title = "退款详情", onBack = { AppNavigator.pop() })
            // A local copy is needed because a delegated `by` property cannot be smart-cast; after
            // the null checks, `current` is known to be non-null in the else branch.
            val current = state
            // Branch order matters. Loading is checked before error, so a stale error is not shown
            // during a retry. Once a detail exists, the body stays visible even while a reload is
            // running or has failed. With no detail, loading false and a blank error, the
            // not-found message is shown.
            when {
                current == null && loading -> ShopLoading()
                current == null && error.isNotBlank() -> ShopEmptyState(
                    text = error,
                    actionText = "重试",
                    onAction = { screenModel.load() },
                )
                current == null -> ShopEmptyState(text = "没有这条退款单")
                else -> AfterSaleDetailBody(
                    sale = current,
                    onApprove = { screenModel.openApproveDialog() },
                    onReject = { screenModel.openRejectDialog() },
                    onConfirmReturn = { screenModel.openConfirmReturnDialog() },
                )
            }
        }

        // 同意退款 / 同意退货。退货时再要一份寄回地址。
        if (approveDialog) {
            // If the detail is somehow null while the dialog is open, this falls back to the
            // plain-refund form with no address fields.
            val isReturn = state?.isReturnRefund == true
            // Plain refunds can always be confirmed; return refunds are confirmable only when the
            // model's approveEnabled allows it. The dialog's own error and busy state come from
            // the shared actionError and busy flows.
            InputConfirmDialog(
                title = if (isReturn) "同意退货" else "同意退款",
                fields = buildList {
                    // The return-address fields appear only for return refunds. Their keys must
                    // match the strings in onFieldChange, because any unmatched key falls through
                    // to the remark setter.
                    if (isReturn) {
                        add(InputDialogField("return_address", approveReturnAddress, "退货地址（必填，买家寄回用）", singleLine = false, maxLength = 250))
                        add(InputDialogField("return_name", approveReturnName, "收件人姓名（留空则用店铺联系人）", maxLength = 60))
                        add(InputDialogField("return_phone", approveReturnPhone, "收件人电话（留空则用店铺联系人）", keyboard = InputDialogKeyboard.Phone, maxLength = 30))
                    }
                    // The remark field is added last and unconditionally, so it appears in both
                    // forms of the dialog.
                    add(InputDialogField("remark", approveRemark, "处理备注（可选，买家看不到）", singleLine = false, maxLength = 200))
                },
                onFieldChange = { key, value ->
                    when (key) {
                        "return_address" -> screenModel.setApproveReturnAddress(value)
                        "return_name" -> screenModel.setApproveReturnName(value)
                        "return_phone" -> screenModel.setApproveReturnPhone(value)
                        else -> screenModel.setApproveRemark(value)
                    }
                },
                onConfirm = { screenModel.submitApprove() },
                onDismiss = { screenModel.dismissDialogs() },
                message = if (isReturn) {
                    "同意后不会立即退款：买家需先寄回商品、你确认收货后才会退款。请填写退货地址，退款金额不可修改。"
                } else {
                    "同意后将立即退款给买家，退款金额不可修改、操作不可撤销。请确认货品情况后操作。"
                },
                error = actionError,
                confirmText = if (isReturn) "同意退货" else "同意并退款",
                confirmEnabled = !isReturn || approveEnabled,
                busy = busy,
                danger = true,
            )
        }

        // 确认收货：操作不可撤销（立即退款），二次确认。
        if (confirmReturnDialog) {
            // This dialog has no input fields, so its change handler does nothing. confirmEnabled
            // is not passed, so the dialog's default applies and the only gate is busy.
            InputConfirmDialog(
                title = "确认收到退货？",
                fields = emptyList(),
                onFieldChange = { _, _ -> },
                onConfirm = { screenModel.submitConfirmReturn() },
                onDismiss = { screenModel.dismissDialogs() },
                message = "确认后将立即把退款打给买家，操作不可撤销。请确认已经收到买家寄回的商品再操作。",
                error = actionError,
                confirmText = "确认收货并退款",
                busy = busy,
                danger = true,
            )
        }

        // Rejecting is not marked as danger, unlike the two refund-paying dialogs. Confirm is
        // gated by the model's rejectEnabled.
        if (rejectDialog) {
            // The dialog has only one field, so the change handler ignores the key and always
            // writes to the reject reason.
            InputConfirmDialog(
                title = "拒绝退款",
                fields = listOf(InputDialogField("reason", rejectReason, "拒绝理由（必填）", singleLine = false, maxLength = 200)),
                onFieldChange = { _, value -> screenModel.setRejectReason(value) },
                onConfirm = { screenModel.submitReject() },
                onDismiss = { screenModel.dismissDialogs() },
                message = "拒绝理由会展示给买家，请写清楚依据。",
                error = actionError,
                confirmText = "确认拒绝",
                confirmEnabled = rejectEnabled,
                busy = busy,
            )
        }
    }
}

/**
 * Renders the whole detail as a scrollable stack of cards in a fixed order: summary, refund
 * failure, application, return address, return shipment, result, items, linked order and actions.
 * It holds no state; the three callbacks are the only way back to the caller.
 */
@Composable
internal fun AfterSaleDetailBody(
    sale: MerchantAfterSale,
    onApprove: () -> Unit,
    onReject: () -> Unit,
    onConfirmReturn: () -> Unit,
) {
    // The scroll state is remembered here, so a recomposition with fresh data keeps the scroll
    // position.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The status line passes isReturnRefund together with status, so the same status can read
        // differently for refund-only and return requests.
        ShopTradeCard {
            Text(
                text = merchantAfterSaleStatusText(sale.status, sale.isReturnRefund),
                color = ShopColors.titleText,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // The return badge appears only for return-and-refund requests.
            if (sale.isReturnRefund) {
                Spacer(Modifier.height(4.dp))
                Text(
                    text = "退货退款",
                    modifier = Modifier
                        .background(ShopColors.accentSoft, RoundedCornerShape(4.dp))
                        .padding(horizontal = 6.dp, vertical = 2.dp),
                    color = ShopColors.accent,
                    fontSize = 11.sp,
                )
            }
            Spacer(Modifier.height(4.dp))
            // The amount is kept in cents and formatted by shopYuan for display; this screen never
            // edits or recomputes it.
            Text(
                text = "退款金额 ¥${shopYuan(sale.amountCents)}",
                color = ShopColors.accent,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(6.dp))
            Text(
                text = "金额由买家申请时系统按订单实付金额生成，不可修改。",
                color = ShopColors.hintText,
                fontSize = 11.sp,
            )
        }

        // The failure card depends only on a non-blank refundError, not on status, so it can
        // appear alongside any status line.
        if (sale.refundError.isNotBlank()) {
            ShopTradeCard {
                Text(
                    text = "退款未成功",
                    color = ShopColors.accent,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    text = sale.refundError,
                    color = ShopColors.accent,
                    fontSize = 13.sp,
                    lineHeight = 19.sp,
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    text = "单据已流转到平台人工核对，请勿重复操作。",
                    color = ShopColors.hintText,
                    fontSize = 11.sp,
                )
            }
        }

        // The reason and creation time are always shown; the extra description appears only when
        // non-blank.
        ShopTradeCard {
            SectionTitle("买家申请")
            ShopTradeInfoLine("退款原因", sale.reason)
            if (sale.description.isNotBlank()) {
                ShopTradeInfoLine("补充说明", sale.description)
            }
            ShopTradeInfoLine("申请时间", shopFormatDateTime(sale.createTime))
            if (sale.images.isNotEmpty()) {
                Spacer(Modifier.height(6.dp))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Thumbnails are capped at four; for example, with six images only the first
                    // four show, and nothing indicates that more exist.
                    sale.images.take(4).forEach { url ->
                        AsyncImage(
                            model = url,
                            contentDescription = null,
                            modifier = Modifier
                                .size(64.dp)
                                .clip(RoundedCornerShape(6.dp))
                                .background(ShopColors.tagBg),
                            contentScale = ContentScale.Crop,
                        )
                    }
                }
            }
        }

        // The address card needs both a return request and a non-blank address; a return that is
        // approved but has no stored address shows no card.
        if (sale.isReturnRefund && sale.returnAddress.isNotBlank()) {
            ShopTradeCard {
                SectionTitle("退货地址")
                // Blank parts are dropped before joining with two spaces. If only the name is set,
                // just the name shows; if both are blank, the contact line is hidden.
                val contact = listOf(sale.returnContactName, sale.returnContactPhone)
                    .filter { it.isNotBlank() }.joinToString("  ")
                if (contact.isNotBlank()) ShopTradeInfoLine("收件人", contact)
                // The copied value joins name, phone and address with single spaces and skips
                // blanks, so the pasted text works as a complete shipping label.
                ShopTradeCopyLine(
                    label = "退货地址",
                    value = listOf(sale.returnContactName, sale.returnContactPhone, sale.returnAddress)
                        .filter { it.isNotBlank() }
                        .joinToString(" "),
                    toast = "退货地址已复制",
                )
                // The full address is repeated below the copy line, so long addresses stay
                // readable in full.
                Text(
                    text = sale.returnAddress,
                    color = ShopColors.subText,
                    fontSize = 12.sp,
                    lineHeight = 17.sp,
                    modifier = Modifier.padding(top = 4.dp),
                )
            }
        }

        // This card appears once the buyer has entered a tracking number; the company is optional.
        if (sale.isReturnRefund && sale.returnExpressNo.isNotBlank()) {
            ShopTradeCard {
                SectionTitle("买家寄回")
                if (sale.returnExpressCompany.isNotBlank()) {
                    ShopTradeInfoLine("快递公司", sale.returnExpressCompany)
                }
                ShopTradeInfoLine("运单号", sale.returnExpressNo)
                // These timestamps are nullable, so isNullOrBlank covers both null and empty
                // values.
                if (!sale.returnShippedAt.isNullOrBlank()) {
                    ShopTradeInfoLine("寄出时间", shopFormatDateTime(sale.returnShippedAt))
                }
                if (!sale.returnReceivedAt.isNullOrBlank()) {
                    ShopTradeInfoLine("收货时间", shopFormatDateTime(sale.returnReceivedAt))
                }
            }
        }

        // "applied" is treated as the pending state. Every other status shows this card, which can
        // be empty if none of the fields below are filled.
        if (sale.status != "applied") {
            ShopTradeCard {
                SectionTitle("处理结果")
                if (sale.refundChannel.isNotBlank()) {
                    ShopTradeInfoLine("退款方式", merchantRefundChannelText(sale.refundChannel))
                }
                if (sale.rejectReason.isNotBlank()) {
                    ShopTradeInfoLine("拒绝理由", sale.rejectReason, ShopColors.accent)
                }
                if (!sale.refundAt.isNullOrBlank()) {
                    ShopTradeInfoLine("退款时间", shopFormatDateTime(sale.refundAt))
                }
                if (sale.adminRemark.isNotBlank()) {
                    ShopTradeInfoLine("处理备注", sale.adminRemark)
                }
            }
        }

        ShopTradeCard {
            SectionTitle("退款商品")
            val items = sale.items
            // items is nullable. Both null and empty show a retry hint instead of rows.
            if (!items.isNullOrEmpty()) {
                items.forEach { item -> AfterSaleItemRow(item) }
            } else {
                Text("商品明细未返回，请重试", color = ShopColors.hintText, fontSize = 13.sp)
            }
        }

        // Stored in a local so the later null check can smart-cast it.
        val subOrder = sale.subOrder
        ShopTradeCard {
            SectionTitle("关联订单")
            // If the order number is blank, the id is shown with a hash prefix; for example,
            // subOrderId 42 shows as "#42".
            ShopTradeCopyLine(
                label = "子订单号",
                value = sale.subOrderNo.ifBlank { "#${sale.subOrderId}" },
                toast = "子订单号已复制",
            )
            ShopTradeCopyLine(
                label = "父订单号",
                value = sale.orderNo.ifBlank { "#${sale.orderId}" },
                toast = "父订单号已复制",
            )
            if (subOrder != null) {
                // Order and after-sale status are passed together, so the label can reflect the
                // ongoing refund.
                ShopTradeInfoLine("订单状态", merchantOrderStatusText(subOrder.status, subOrder.afterSaleStatus))
                if (subOrder.receiverName.isNotBlank()) {
                    // The phone number is appended as is, so a blank phone leaves trailing spaces
                    // after the name.
                    ShopTradeInfoLine("收货人", subOrder.receiverName + "  " + subOrder.receiverPhone)
                }
                // A blank express number is the only test for "not shipped"; the ship time shows
                // only when a tracking number exists.
                if (subOrder.expressNo.isNotBlank()) {
                    ShopTradeInfoLine("物流", subOrder.expressCompany + " " + subOrder.expressNo)
                    if (!subOrder.shipTime.isNullOrBlank()) {
                        ShopTradeInfoLine("发货时间", shopFormatDateTime(subOrder.shipTime))
                    }
                } else {
                    ShopTradeInfoLine("物流", "未发货")
                }
            }
        }

        when {
            // `when` takes the first true branch, so actionable wins over canConfirmReturn. If
            // neither is true, no action card is drawn.
            sale.actionable -> ShopTradeCard {
                SectionTitle("处理")
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The label follows isReturnRefund and matches the title of the dialog it
                    // opens.
                    ShopTradeButton(
                        text = if (sale.isReturnRefund) "同意退货" else "同意退款",
                        onClick = onApprove,
                        filled = true,
                    )
                    ShopTradeButton(text = "拒绝", onClick = onReject)
                }
                Spacer(Modifier.height(8.dp))
                Text(
                    text = if (sale.isReturnRefund) {
                        "同意后不会立即退款：需买家寄回商品、你确认收货后才退款。请先确认订单是否已发货、货品是否已被使用。"
                    } else {
                        "同意后将立即退款给买家，请先确认订单是否已发货、货品是否已被使用。"
                    },
                    color = ShopColors.hintText,
                    fontSize = 12.sp,
                    lineHeight = 18.sp,
                )
            }

            // Shown only when the record is not actionable but is waiting for the merchant to
            // confirm the returned goods.
            sale.canConfirmReturn -> ShopTradeCard {
                SectionTitle("处理")
                ShopTradeButton(
                    text = "确认收到退货并退款",
                    onClick = onConfirmReturn,
                    filled = true,
                )
                Spacer(Modifier.height(8.dp))
                // A blank express company falls back to a generic courier word, so the hint always
                // has text before the tracking number.
                Text(
                    text = "买家已寄回（${sale.returnExpressCompany.ifBlank { "快递" }} ${sale.returnExpressNo}）。请确认收到货之后再点确认，点击后立即退款、不可撤销。",
                    color = ShopColors.hintText,
                    fontSize = 12.sp,
                    lineHeight = 18.sp,
                )
            }
        }
    }
}

/**
 * A shared heading style so every card's title looks the same.
 */
@Composable
private fun SectionTitle(text: String) {
    Text(
        text = text,
        modifier = Modifier.padding(bottom = 8.dp),
        color = ShopColors.titleText,
        fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

/**
 * Draws one refunded item line: cover, title, spec, unit price, quantity and line total.
 */
@Composable
private fun AfterSaleItemRow(item: MerchantAfterSaleItem) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // The box is always 56dp with a tag background, so rows line up even when an item has no
        // cover image.
        Box(
            modifier = Modifier
                .size(56.dp)
                .clip(RoundedCornerShape(6.dp))
                .background(ShopColors.tagBg),
            contentAlignment = Alignment.TopStart,
        ) {
            if (item.goodsCover.isNotBlank()) {
                AsyncImage(
                    model = item.goodsCover,
                    contentDescription = null,
                    modifier = Modifier.size(56.dp),
                    contentScale = ContentScale.Crop,
                )
            }
        }
        Spacer(Modifier.size(10.dp))
        // Weight 1f lets the text column take the width left after the cover and spacer, so long
        // titles wrap or end with an ellipsis instead of pushing the row wider.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = item.goodsTitle,
                color = ShopColors.titleText,
                fontSize = 14.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            if (item.specName.isNotBlank()) {
                Text(
                    text = item.specName,
                    color = ShopColors.hintText,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(top = 2.dp),
                )
            }

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 4.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = "¥${shopYuan(item.priceCents)}",
                    color = ShopColors.subText,
                    fontSize = 13.sp,
                )
                // This weighted spacer pushes the quantity and total to the right edge, leaving
                // the unit price on the left.
                Spacer(Modifier.weight(1f))
                Text(text = "×${item.quantity}", color = ShopColors.hintText, fontSize = 12.sp)
                Spacer(Modifier.size(10.dp))
                // totalCents is shown as supplied by the record; it is not computed from price
                // times quantity here.
                Text(
                    text = "¥${shopYuan(item.totalCents)}",
                    color = ShopColors.titleText,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
        }
    }
}
