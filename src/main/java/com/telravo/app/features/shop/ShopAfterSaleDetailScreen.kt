/*
 * Shows one after-sale refund record on a Voyager screen. A screen model, keyed by the after-sale
 * id, exposes the record, a loading flag, error text and a submitting flag as state flows. Content
 * turns these into a loading view, an empty view with retry, or a scrolling stack of four cards.
 * The return card is the only one that sends data back: the screen keeps the courier and tracking
 * text in remembered state and passes it down with change callbacks, and on submit it launches
 * model.submitReturn in a coroutine. The other cards only render ShopAfterSale fields, hiding
 * sections whose strings are blank or whose status does not match.
 */
package com.telravo.app.features.shop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.telravo.app.core.ui.AppToast
import com.telravo.app.features.shop.components.ShopColors
import com.telravo.app.features.shop.components.ShopEmptyState
import com.telravo.app.features.shop.components.ShopLoading
import com.telravo.app.features.shop.components.ShopTopBar
import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.refresh
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.telravo.app.api.model.ShopAfterSale
import com.telravo.app.core.ui.registerImeTapRegion
import com.telravo.app.features.chat.preview.MediaPreviewController
import com.telravo.app.features.shop.components.clickableNoRipple

/**
 * Screen that holds only the after-sale id; the record itself, the loading and error state, and
 * the submit call all come from ShopAfterSaleDetailScreenModel.
 */
class ShopAfterSaleDetailScreen(
    private val afterSaleId: Long,
) : Screen {

    @Composable
    override fun Content() {
        // The tag includes the id, so detail screens for different after-sale records never share
        // a model instance.
        val model = rememberScreenModel(tag = "shop_after_sale:$afterSaleId") { ShopAfterSaleDetailScreenModel(afterSaleId) }
        val afterSale by model.afterSale.collectAsState()
        val isLoading by model.isLoading.collectAsState()
        val errorMessage by model.errorMessage.collectAsState()
        val submittingReturn by model.submittingReturn.collectAsState()
        val navigator = LocalNavigator.currentOrThrow
        val scope = rememberCoroutineScope()
        // The courier and tracking inputs live here rather than in the model, so they are plain
        // remember state and start empty again whenever Content re-enters composition.
        var returnCompany by remember { mutableStateOf("") }
        var returnNo by remember { mutableStateOf("") }
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(ShopColors.pageBg),
        ) {
            Column(modifier = Modifier.fillMaxSize()) {
                ShopTopBar(
                    title = "退款详情",
                    onBack = { navigator.pop() },
                )
                // The delegated afterSale is copied into a local val so the else branch can
                // smart-cast it to non-null; a delegated property cannot be smart-cast.
                val sale = afterSale
                when {
                    // The spinner shows only while no record has arrived yet; a reload that
                    // happens after a record is loaded keeps showing the old cards instead.
                    sale == null && isLoading -> ShopLoading(modifier = Modifier.weight(1f))

                    // A blank errorMessage falls back to the default failure text, and the action
                    // button calls model.retry to load again.
                    sale == null -> ShopEmptyState(
                        text = errorMessage.ifBlank { "售后单加载失败" },
                        modifier = Modifier.weight(1f),
                        icon = Iconsax.Outline.refresh,
                        actionText = "重新加载",
                        onAction = { model.retry() },
                    )

                    else -> Column(
                        modifier = Modifier
                            .weight(1f)
                            .verticalScroll(rememberScrollState())
                            .padding(horizontal = 10.dp, vertical = 10.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // Card order is fixed: status, return shipment, goods, then application
                        // details; the return and goods cards may render nothing.
                        ShopAfterSaleStatusCard(sale = sale)
                        ShopAfterSaleReturnCard(
                            sale = sale,
                            company = returnCompany,
                            no = returnNo,
                            onCompanyChange = { returnCompany = it },
                            onNoChange = { returnNo = it },
                            submitting = submittingReturn,
                            onSubmit = {
                                scope.launch {
                                    // Both inputs are trimmed before sending; on failure the typed
                                    // text is kept so the user can correct it and submit again.
                                    val success = model.submitReturn(
                                        company = returnCompany.trim(),
                                        no = returnNo.trim(),
                                    )
                                    if (success) {
                                        AppToast.show("已提交，等待商家确认收货")
                                        returnCompany = ""
                                        // Both fields are cleared only after a successful submit,
                                        // together with the confirmation toast.
                                        returnNo = ""
                                    }
                                }
                            },
                        )
                        ShopAfterSaleGoodsCard(sale = sale)
                        ShopAfterSaleFormCard(sale = sale)
                        Spacer(modifier = Modifier.height(10.dp))
                    }
                }
            }
        }
    }
}

// ============ 售后详情大卡的四个子卡 ============

/** 售后状态主卡 */
@Composable
fun ShopAfterSaleStatusCard(sale: ShopAfterSale) {
    // Status card: status text, refund amount, and notes chosen by status.
    ShopTradeCard {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // The status text uses the accent color for every status except "refunded", which
            // shows in the normal title color.
            Text(
                sale.statusText,
                color = if (sale.status == "refunded") ShopColors.titleText else ShopColors.accent,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold
            )
            Spacer(Modifier.weight(1f))
            Text("退款金额", color = ShopColors.hintText, fontSize = 12.sp)
        }
        Spacer(Modifier.height(4.dp))
        // amountCents is formatted by shopYuan and prefixed with the yuan sign.
        Text(
            "¥" + shopYuan(sale.amountCents),
            color = ShopColors.accent,
            fontSize = 26.sp,
            fontWeight = FontWeight.Bold
        )
        // The channel-processing notice appears only while status is exactly "refunding".
        if (sale.status == "refunding") {
            Spacer(Modifier.height(8.dp))
            Text(
                "渠道退款处理中：资金已提交给支付渠道，到账时间以渠道为准（通常 1-3 个工作日）。",
                color = ShopColors.subText,
                fontSize = 11.sp
            )
        }
        // 退回方式（原路退回支付渠道 / 退回账户余额）
        if (sale.refundChannel.isNotBlank() && sale.status == "refunded") {
            // Shown only once refunded; "balance" and "channel" get readable labels, and any other
            // non-blank channel value is displayed as received.
            Spacer(Modifier.height(8.dp))
            Text(
                "退回方式：" + when (sale.refundChannel) {
                    "balance" -> "退回账户余额"
                    "channel" -> "原路退回支付渠道"
                    else -> sale.refundChannel
                },
                color = ShopColors.hintText,
                fontSize = 11.sp
            )
        }
        // The rejection box needs both conditions, so a rejected record with no reason shows no
        // box.
        if (sale.status == "rejected" && sale.rejectReason.isNotBlank()) {
            Spacer(Modifier.height(8.dp))
            Box(
                modifier = Modifier.fillMaxWidth()
                    .background(ShopColors.accentSoft, RoundedCornerShape(8.dp))
                    .padding(horizontal = 10.dp, vertical = 8.dp)
            ) {
                Text("拒绝原因：${sale.rejectReason}", color = ShopColors.accent, fontSize = 12.sp)
            }
        }
        // Shown for any status whenever refundError is non-blank; the error text itself is not
        // displayed, only a reference number, which is orderNo or, when that is blank, the numeric
        // id.
        if (sale.refundError.isNotBlank()) {
            Spacer(Modifier.height(8.dp))
            Box(
                modifier = Modifier.fillMaxWidth()
                    .background(ShopColors.accentSoft, RoundedCornerShape(8.dp))
                    .padding(horizontal = 10.dp, vertical = 8.dp)
            ) {
                Text(
                    "退款遇到问题，请联系客服处理（单号 ${sale.orderNo.ifBlank { sale.id.toString() }}）",
                    color = ShopColors.accent,
                    fontSize = 12.sp
                )
            }
        }
    }
}

/** 退款商品子卡：命中的售后商品 + 物流信息 */
@Composable
fun ShopAfterSaleGoodsCard(sale: ShopAfterSale) {
    // Skipped only when there are no items and no sub-order; a sub-order with blank courier data
    // and no items still produces a card with just its title.
    if (sale.items.isEmpty() && sale.subOrder == null) return
    ShopTradeCard {
        Text("退款商品", color = ShopColors.titleText, fontSize = 13.sp, fontWeight = FontWeight.Medium)
        // Each item row uses a 52 dp thumbnail.
        sale.items.forEach { item -> ShopTradeItemRow(item, thumbSize = 52) }
        sale.subOrder?.let { sub ->
            if (sub.expressCompany.isNotBlank() || sub.expressNo.isNotBlank()) {
                Spacer(Modifier.height(6.dp))
                // Only non-blank parts are joined, e.g. company "SF" with a blank number gives
                // "SF" with no trailing space.
                ShopTradeInfoLine(
                    "物流",
                    listOf(sub.expressCompany, sub.expressNo).filter { it.isNotBlank() }.joinToString(" ")
                )
            }
        }
    }
}

/** 退货寄回卡：商家收货地址 + 退货快递单号回填（退货售后专属） */
@Composable
fun ShopAfterSaleReturnCard(
    sale: ShopAfterSale,
    company: String,
    no: String,
    onCompanyChange: (String) -> Unit,
    onNoChange: (String) -> Unit,
    submitting: Boolean,
    onSubmit: () -> Unit
) {
    // Only return-and-refund records get this card.
    if (!sale.isReturnRefund) return
    // The card also stays hidden until the record has a return stage or a return tracking number.
    if (sale.returnStage.isBlank() && sale.returnExpressNo.isBlank()) return
    // True if any one of address, contact name or phone is present; the address box below depends
    // on this.
    val hasReturnInfo = sale.returnAddress.isNotBlank()
        || sale.returnContactName.isNotBlank()
        || sale.returnContactPhone.isNotBlank()
    ShopTradeCard {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("退货寄回", color = ShopColors.titleText, fontSize = 13.sp, fontWeight = FontWeight.Medium)
            Spacer(Modifier.weight(1f))
            // Unknown stage values map to an empty label, so the right side of the header is
            // simply blank.
            val stageText = when (sale.returnStage) {
                "waiting_ship" -> "待寄回"
                "waiting_receive" -> "等待商家收货"
                "received" -> "商家已收货"
                else -> ""
            }
            Text(
                stageText,
                color = if (sale.returnStage == "received")
                    ShopColors.hintText else ShopColors.accent,
                fontSize = 12.sp
            )
        }
        // 商家收货地址
        if (hasReturnInfo) {
            Spacer(Modifier.height(8.dp))
            Box(
                modifier = Modifier.fillMaxWidth()
                    .background(ShopColors.tagBg, RoundedCornerShape(8.dp))
                    .padding(horizontal = 10.dp, vertical = 8.dp)
            ) {
                Column {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Name and phone are joined with two spaces; if both are blank but the
                        // address exists, this line renders as empty text.
                        val name = listOf(sale.returnContactName, sale.returnContactPhone)
                            .filter { it.isNotBlank() }.joinToString("  ")
                        Text(name, color = ShopColors.titleText, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                    }
                    if (sale.returnAddress.isNotBlank()) {
                        Spacer(Modifier.height(2.dp))
                        Text(
                            sale.returnAddress,
                            color = ShopColors.subText,
                            fontSize = 12.sp,
                            lineHeight = 17.sp
                        )
                    }
                    // The copied text joins name, phone and address with single spaces and leaves
                    // out any blank parts.
                    val copyAll = listOf(sale.returnContactName, sale.returnContactPhone, sale.returnAddress)
                        .filter { it.isNotBlank() }.joinToString(" ")
                    ShopTradeCopyLine("复制地址", copyAll, toast = "退货地址已复制")
                }
            }
        }
        // canSubmitReturn picks between the input form and a read-only summary; if it is false and
        // there is no tracking number, only the header and the address box show.
        if (sale.canSubmitReturn) {
            Spacer(Modifier.height(10.dp))
            Text(
                "请把商品寄到上面的地址，寄出后回来填写运单号；商家确认收货后退款。",
                color = ShopColors.hintText,
                fontSize = 11.sp,
                lineHeight = 16.sp
            )
            Spacer(Modifier.height(10.dp))
            ShopReturnField("快递公司", company, onCompanyChange, "选填，如：顺丰速运")
            Spacer(Modifier.height(10.dp))
            ShopReturnField("运单号", no, onNoChange, "必填，快递单上的单号")
            Spacer(Modifier.height(14.dp))
            // Only the tracking number is required. isNotBlank rejects input made only of
            // whitespace, so the trimmed number sent on submit is never empty. While submitting,
            // taps are ignored, which blocks double submission.
            val canSubmit = no.isNotBlank() && !submitting
            Box(
                modifier = Modifier.fillMaxWidth().height(44.dp)
                    .background(
                        if (canSubmit) ShopColors.accent else ShopColors.starEmpty,
                        RoundedCornerShape(22.dp)
                    )
                    .clickableNoRipple { if (canSubmit) onSubmit() },
                contentAlignment = Alignment.Center
            ) {
                // The label switches to the in-progress text while submittingReturn is true.
                Text(
                    if (submitting) "提交中…" else "提交退货单号",
                    color = ShopColors.cardBg,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium
                )
            }
        } else if (sale.returnExpressNo.isNotBlank()) {
            // Read-only view of what was already submitted, with each line shown only when its
            // value exists.
            Spacer(Modifier.height(6.dp))
            if (sale.returnExpressCompany.isNotBlank()) {
                ShopTradeInfoLine("快递公司", sale.returnExpressCompany)
            }
            ShopTradeInfoLine("运单号", sale.returnExpressNo)
            // The timestamps are nullable, so they are checked with isNullOrBlank before being
            // formatted.
            if (!sale.returnShippedAt.isNullOrBlank()) {
                ShopTradeInfoLine("寄出时间", shopFormatDateTime(sale.returnShippedAt))
            }
            if (!sale.returnReceivedAt.isNullOrBlank()) {
                ShopTradeInfoLine("收货时间", shopFormatDateTime(sale.returnReceivedAt))
            }
            // The reminder to wait for the merchant appears only in the "waiting_receive" stage.
            if (sale.returnStage == "waiting_receive") {
                Spacer(Modifier.height(6.dp))
                Text(
                    "商家收到货并确认后会立刻退款；若长时间未确认，可联系商家。",
                    color = ShopColors.hintText,
                    fontSize = 11.sp,
                    lineHeight = 16.sp
                )
            }
        }
    }
}

/**
 * Labeled single-line input used for the courier and tracking fields; the placeholder is drawn by
 * the decorationBox only while value is empty.
 */
@Composable
private fun ShopReturnField(label: String, value: String, onValueChange: (String) -> Unit, placeholder: String) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Text(label, color = ShopColors.hintText, fontSize = 12.sp)
        Spacer(Modifier.height(6.dp))
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth()
                .heightIn(min = 42.dp)
                .background(ShopColors.tagBg, RoundedCornerShape(8.dp))
                .padding(horizontal = 10.dp, vertical = 11.dp)
                .registerImeTapRegion(),
            textStyle = TextStyle(color = ShopColors.titleText, fontSize = 13.sp),
            singleLine = true,
            cursorBrush = SolidColor(ShopColors.accent),
            decorationBox = { inner ->
                if (value.isEmpty()) Text(placeholder, color = ShopColors.hintText, fontSize = 13.sp)
                inner()
            }
        )
    }
}

/** 申请信息子卡：单号/原因/说明/凭证/时间 */
@Composable
fun ShopAfterSaleFormCard(sale: ShopAfterSale) {
    // Application card is always shown, whatever the status.
    ShopTradeCard {
        Text("申请信息", color = ShopColors.titleText, fontSize = 13.sp, fontWeight = FontWeight.Medium)
        Spacer(Modifier.height(2.dp))
        // The number falls back from subOrderNo to orderNo to id; for example, blank subOrderNo
        // and orderNo with id 42 display "42".
        val subNo = sale.subOrderNo.ifBlank { sale.orderNo.ifBlank { sale.id.toString() } }
        ShopTradeInfoLine("售后单号", subNo)
        // A blank reason shows a dash so the row keeps its place.
        ShopTradeInfoLine("退款原因", sale.reason.ifBlank { "—" })
        if (sale.description.isNotBlank()) ShopTradeInfoLine("补充说明", sale.description)
        // createTime is formatted unconditionally, unlike refundAt below, which is shown only when
        // present.
        ShopTradeInfoLine("申请时间", shopFormatDateTime(sale.createTime))
        if (!sale.refundAt.isNullOrBlank()) {
            ShopTradeInfoLine("退款时间", shopFormatDateTime(sale.refundAt))
        }
        // The header shows the image count, e.g. three URLs give "凭证图片（3）".
        if (sale.images.isNotEmpty()) {
            Spacer(Modifier.height(8.dp))
            Text("凭证图片（${sale.images.size}）", color = ShopColors.hintText, fontSize = 12.sp)
            Spacer(Modifier.height(6.dp))
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Tapping a thumbnail opens the previewer with the full image list, starting at
                // that thumbnail's index.
                sale.images.forEachIndexed { index, url ->
                    Box(
                        modifier = Modifier.size(72.dp).clip(RoundedCornerShape(8.dp))
                            .background(ShopColors.tagBg)
                            .clickableNoRipple {
                                MediaPreviewController.showImages(sale.images, index)
                            },
                        contentAlignment = Alignment.TopStart
                    ) {
                        // Crop fills the 72 dp rounded square, trimming images whose aspect ratio
                        // differs.
                        AsyncImage(
                            model = url,
                            contentDescription = null,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop
                        )
                    }
                }
            }
        }
    }
}
