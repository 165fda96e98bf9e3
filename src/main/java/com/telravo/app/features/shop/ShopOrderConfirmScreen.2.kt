package com.telravo.app.features.shop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.telravo.app.api.model.ShopAddress
import com.telravo.app.api.model.ShopOrderCreated
import com.telravo.app.core.ui.AppBottomSheet
import com.telravo.app.core.ui.AppToast
import com.telravo.app.core.ui.BottomSheetOption
import com.telravo.app.core.ui.registerImeTapRegion
import com.telravo.app.features.profile.mine.PayChannel
import com.telravo.app.features.shop.components.ShopColors
import com.telravo.app.features.shop.components.ShopPriceText
import com.telravo.app.features.shop.components.clickableNoRipple
import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.ArrowRight2
import io.github.rabehx.iconsax.outline.Location
import io.github.rabehx.iconsax.outline.ShoppingCart
import io.github.rabehx.iconsax.outline.Wallet2
import org.jetbrains.compose.resources.painterResource

/** 商城·订单确认页组件：地址卡、分商家商品卡、建单提示卡、留言卡、汇总卡、底部栏、支付方式抽屉。 */

private const val BALANCE_PAY_TYPE = "balance"

/** 地址卡：点击整张卡触发 [onClick]。 */
@Composable
fun ShopAddressSection(address: ShopAddress?, needsAddress: Boolean, onClick: () -> Unit) {
    // Modifier order matters here. The first padding is a margin outside the card background and
    // the click area. The last padding is the inner spacing, which stays clickable.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 5.dp)
            .background(ShopColors.cardBg, RoundedCornerShape(10.dp))
            .clickableNoRipple(onClick)
            .padding(14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Iconsax.Outline.Location, null, modifier = Modifier.size(20.dp), tint = ShopColors.accent)
            Spacer(Modifier.width(10.dp))
            Column(modifier = Modifier.weight(1f)) {
                if (address != null) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            address.receiverName.ifBlank { "收货人" },
                            color = ShopColors.titleText,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.SemiBold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        Spacer(Modifier.width(8.dp))
                        Text(address.receiverPhone, color = ShopColors.subText, fontSize = 13.sp)
                        // The default flag is an integer, and only the value 1 shows the tag.
                        if (address.isDefault == 1) {
                            Spacer(Modifier.width(8.dp))
                            Text(
                                "默认",
                                modifier = Modifier
                                    .background(ShopColors.accentSoft, RoundedCornerShape(3.dp))
                                    .padding(horizontal = 5.dp, vertical = 2.dp),
                                color = ShopColors.accent,
                                fontSize = 10.sp,
                            )
                        }
                    }
                    Spacer(Modifier.height(6.dp))
                    // Blank parts are dropped before joining, so there is no stray leading or
                    // trailing space. If both parts are blank, the line is empty.
                    Text(
                        listOfNotNull(
                            address.regionText.takeIf { it.isNotBlank() },
                            address.detail.takeIf { it.isNotBlank() },
                        ).joinToString(" "),
                        color = ShopColors.subText,
                        fontSize = 13.sp,
                        lineHeight = 19.sp,
                    )
                } else {
                    // 无地址：提示选择；虚拟商品（needsAddress=false）说明可不填
                    Text("请选择收货地址", color = ShopColors.accent, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                    Spacer(Modifier.height(4.dp))
                    Text(
                        if (needsAddress) "还没有选地址，点击这里选择或新增" else "本单为虚拟商品，可不填收货地址",
                        color = ShopColors.hintText,
                        fontSize = 11.sp,
                    )
                }
            }
            Spacer(Modifier.width(8.dp))
            Icon(Iconsax.Outline.ArrowRight2, null, modifier = Modifier.size(16.dp), tint = ShopColors.hintText)
        }
    }
}

/** 商家组卡：商家头 + 商品行 + 逐单小计（商品金额 + 运费，运费未知时显示「下单后计算」）。 */
@Composable
fun ShopConfirmGroupCard(group: ShopConfirmGroup) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 5.dp)
            .background(ShopColors.cardBg, RoundedCornerShape(10.dp)),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                group.merchantName.ifBlank { "商家" },
                color = ShopColors.titleText,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.weight(1f))
            if (group.hasPhysical) Text("含实物", color = ShopColors.hintText, fontSize = 11.sp)
        }
        // The divider starts at 14dp so it lines up with the text above instead of running edge to
        // edge.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 14.dp)
                .height(0.5.dp)
                .background(ShopColors.divider),
        )
        group.items.forEach { ShopConfirmItemRow(it) }
        // 逐单小计：商品金额 + 运费（运费未知时显「下单后计算」，小计后缀「+运费」）
        Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp)) {
            ShopConfirmAmountLine("商品金额", "¥" + shopYuan(group.goodsAmountCents))
            Spacer(Modifier.height(4.dp))
            ShopConfirmAmountLine("运费", group.freightCents?.let { "¥" + shopYuan(it) } ?: "下单后计算")
            Spacer(Modifier.height(4.dp))
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Spacer(Modifier.weight(1f))
                Text("小计 ", color = ShopColors.subText, fontSize = 12.sp)
                // A null freight adds 0 here, so the subtotal covers goods only until freight is
                // known. With goods 12900 and freight 800 it is 13700 cents; with goods 12900 and
                // null freight it is 12900, followed by the " +运费" suffix.
                val payable = group.goodsAmountCents + (group.freightCents ?: 0L)
                Text(
                    "¥" + shopYuan(payable),
                    color = ShopColors.accent,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // This uses the same null check as the freight line above, so the "下单后计算" label
                // and the "+运费" suffix always appear together.
                if (group.freightCents == null) Text(" +运费", color = ShopColors.hintText, fontSize = 11.sp)
            }
        }
    }
}

@Composable
private fun ShopConfirmItemRow(item: ShopConfirmItem) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // A blank cover shows the cart placeholder instead of handing an empty model to the image
        // loader. Both branches keep the same 76dp box, so rows stay aligned.
        if (item.cover.isNotBlank()) {
            AsyncImage(
                model = item.cover,
                contentDescription = null,
                modifier = Modifier
                    .size(76.dp)
                    .background(ShopColors.tagBg, RoundedCornerShape(8.dp)),
                contentScale = ContentScale.Crop,
            )
        } else {
            Box(
                modifier = Modifier
                    .size(76.dp)
                    .background(ShopColors.tagBg, RoundedCornerShape(8.dp)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Iconsax.Outline.ShoppingCart, null, modifier = Modifier.size(24.dp), tint = Color(0xFFD1D5DB))
            }
        }
        Spacer(Modifier.width(10.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(
                item.title.ifBlank { "商品" },
                color = ShopColors.titleText,
                fontSize = 14.sp,
                lineHeight = 19.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            if (item.specName.isNotBlank()) {
                Spacer(Modifier.height(5.dp))
                Text(
                    item.specName,
                    color = ShopColors.hintText,
                    fontSize = 11.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                ShopPriceText(item.priceCents, symbolSize = 10, priceSize = 14)
                Spacer(Modifier.weight(1f))
                Text("x${item.quantity}", color = ShopColors.subText, fontSize = 13.sp)
            }
        }
    }
}

@Composable
private fun ShopConfirmAmountLine(label: String, value: String) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = ShopColors.subText, fontSize = 12.sp)
        Spacer(Modifier.weight(1f))
        Text(value, color = ShopColors.titleText, fontSize = 12.sp)
    }
}

/** 建单成功提示：待付款 + 金额明细 + 超时关闭提醒。 */
@Composable
fun ShopOrderCreatedCard(created: ShopOrderCreated) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 5.dp)
            .background(ShopColors.accentSoft, RoundedCornerShape(10.dp))
            .padding(horizontal = 14.dp, vertical = 12.dp),
    ) {
        // The split-order wording appears only when there is more than one merchant. A count of 1
        // or 0 uses the plain text.
        Text(
            if (created.merchantCount > 1) "订单已生成，已按 ${created.merchantCount} 个商家拆单，待付款"
            else "订单已生成，待付款",
            color = ShopColors.accent,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
        )
        Spacer(Modifier.height(4.dp))
        // If the order number is blank, the numeric order id is shown instead.
        Text("订单号 ${created.orderNo.ifBlank { created.orderId.toString() }}", color = ShopColors.subText, fontSize = 11.sp)
        Spacer(Modifier.height(4.dp))
        // Freight is required here. Amount, goods and freight are shown exactly as given, with no
        // sum checked in this card.
        Text(
            "应付 ¥${shopYuan(created.amountCents)}（商品 ¥${shopYuan(created.goodsAmountCents)} + 运费 ¥${shopYuan(created.freightCents)}）",
            color = ShopColors.subText,
            fontSize = 11.sp,
        )
        // Without an expiry time, the timeout reminder is left out.
        if (created.expireAt != null) {
            Spacer(Modifier.height(4.dp))
            Text("请在订单超时前完成付款，超时后订单会自动关闭", color = ShopColors.hintText, fontSize = 11.sp)
        }
    }
}

/** 留言卡：买家给商家的留言，可空，显示字数 / 200。 */
@Composable
fun ShopRemarkCard(remark: String, onRemarkChange: (String) -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 5.dp)
            .background(ShopColors.cardBg, RoundedCornerShape(10.dp))
            .padding(horizontal = 14.dp, vertical = 12.dp),
    ) {
        Text("订单留言", color = ShopColors.titleText, fontSize = 14.sp)
        Spacer(Modifier.height(8.dp))
        // The field is fully controlled by remark. The caller must pass each new value back, or
        // typing will have no visible effect.
        BasicTextField(
            value = remark,
            onValueChange = onRemarkChange,
            modifier = Modifier.fillMaxWidth().registerImeTapRegion(),
            textStyle = TextStyle(color = ShopColors.titleText, fontSize = 13.sp),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text),
            maxLines = 3,
            cursorBrush = SolidColor(ShopColors.accent),
            decorationBox = { inner ->
                if (remark.isEmpty()) {
                    // The placeholder is drawn only while remark is empty. It is laid out before
                    // inner() so the cursor draws over it.
                    Text("选填：对发货、规格的要求（200 字以内）", color = ShopColors.hintText, fontSize = 13.sp)
                }
                inner()
            },
        )
        Spacer(Modifier.height(6.dp))
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            Spacer(Modifier.weight(1f))
            // The counter shows remark.length, which counts UTF-16 units, so one emoji adds 2.
            // This card does not truncate input, so the count can go past 200 if the caller allows
            // it.
            Text("${remark.length}/200", color = ShopColors.hintText, fontSize = 11.sp)
        }
    }
}

/** 汇总卡：商品金额 + 运费 + 合计，运费未知时标注「不含运费」。 */
@Composable
fun ShopConfirmSummaryCard(goodsAmountCents: Long, freightCents: Long, freightKnown: Boolean, payableCents: Long) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 5.dp)
            .background(ShopColors.cardBg, RoundedCornerShape(10.dp))
            .padding(horizontal = 14.dp, vertical = 12.dp),
    ) {
        ShopConfirmAmountLine("商品金额", "¥" + shopYuan(goodsAmountCents))
        Spacer(Modifier.height(6.dp))
        // When freightKnown is false, freightCents is not shown. The total is taken from
        // payableCents as passed in and is not computed here.
        ShopConfirmAmountLine("运费", if (freightKnown) "¥" + shopYuan(freightCents) else "下单后计算")
        Spacer(Modifier.height(8.dp))
        Box(modifier = Modifier.fillMaxWidth().height(0.5.dp).background(ShopColors.divider))
        Spacer(Modifier.height(8.dp))
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("合计", color = ShopColors.titleText, fontSize = 14.sp)
            if (!freightKnown) {
                Spacer(Modifier.width(6.dp))
                Text("不含运费", color = ShopColors.hintText, fontSize = 11.sp)
            }
            Spacer(Modifier.weight(1f))
            Text(
                "¥" + shopYuan(payableCents),
                color = ShopColors.accent,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/** 底部栏：未建单 = 提交订单；已建单 = 去支付。 */
@Composable
fun ShopConfirmBottomBar(
    amountCents: Long,
    freightKnown: Boolean,
    created: Boolean,
    busy: Boolean,
    canSubmit: Boolean,
    onSubmit: () -> Unit,
    onPay: () -> Unit,
    imeVisible: Boolean,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(ShopColors.cardBg)
            // 键盘弹出时整栏按 imePadding 避让键盘，否则让出导航栏
            .then(if (imeVisible) Modifier.imePadding() else Modifier.navigationBarsPadding()),
    ) {
        Box(modifier = Modifier.fillMaxWidth().height(0.5.dp).background(ShopColors.divider))
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // 建单后显示「应付」，否则「合计」
                    Text(if (created) "应付 " else "合计 ", color = ShopColors.subText, fontSize = 12.sp)
                    Text(
                        "¥" + shopYuan(amountCents),
                        color = ShopColors.accent,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
                if (!freightKnown) {
                    Text("不含运费，以下单后金额为准", color = ShopColors.hintText, fontSize = 10.sp)
                }
            }
            // 按钮高亮：已建单时非进行中；未建单时可提交且非进行中
            val submitEnabled = if (created) !busy else (canSubmit && !busy)
            Box(
                modifier = Modifier
                    .height(40.dp)
                    .background(
                        if (submitEnabled) ShopColors.accent else ShopColors.starEmpty,
                        RoundedCornerShape(20.dp),
                    )
                    .clickableNoRipple {
                        // While a submit or payment is running, taps do nothing, so repeated taps
                        // cannot start a second request.
                        if (busy) return@clickableNoRipple
                        // Before the order exists and with nothing to settle, a tap shows a toast
                        // instead of failing silently. After creation, a tap always goes to onPay.
                        if (created) onPay() else if (canSubmit) onSubmit()
                        else AppToast.show("没有可结算的商品")
                    }
                    .padding(horizontal = 28.dp),
                contentAlignment = Alignment.Center,
            ) {
                // The label follows the same created/busy split as the click handler, giving four
                // states in total.
                Text(
                    if (created) (if (busy) "支付中…" else "去支付")
                    else (if (busy) "提交中…" else "提交订单"),
                    color = Color.White,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
        }
    }
}

/** 支付方式底部抽屉：余额支付 + 传入的支付渠道。 */
@Composable
fun ShopOrderPaySheet(
    amountCents: Long,
    channels: List<PayChannel>,
    onSelect: (payMethod: String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Balance payment always comes first, whatever channels contains. Each option calls onSelect
    // before dismiss, so the choice is delivered before the sheet closes.
    AppBottomSheet(title = "选择支付方式", onDismiss = onDismiss) { dismiss ->
        BottomSheetOption(
            text = "余额支付",
            selected = false,
            info = "应付 ¥${shopYuan(amountCents)}",
            leadingIcon = { Icon(Iconsax.Outline.Wallet2, null, modifier = Modifier.size(24.dp), tint = ShopColors.accent) },
            onClick = { onSelect(BALANCE_PAY_TYPE); dismiss() },
        )
        // With no channels, balance is still offered, and this line explains why it is the only
        // choice.
        if (channels.isEmpty()) {
            Spacer(Modifier.height(10.dp))
            Text("当前暂无其他可用支付方式", color = ShopColors.hintText, fontSize = 12.sp, modifier = Modifier.padding(4.dp))
        }
        channels.forEach { channel ->
            Spacer(Modifier.height(10.dp))
            // The label gets "支付" appended. An unspecified tint keeps the channel icon's own
            // colours.
            BottomSheetOption(
                text = "${channel.label}支付",
                selected = false,
                leadingIcon = { Icon(painterResource(channel.icon), null, modifier = Modifier.size(24.dp), tint = Color.Unspecified) },
                onClick = { onSelect(channel.payMethod); dismiss() },
            )
        }
    }
}
