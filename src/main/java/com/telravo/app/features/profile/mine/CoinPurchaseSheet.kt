/*
 * Shows a coin-purchase panel with the current balance, a three-column grid of coin packages, an
 * optional row of payment channels, a confirm button and an agreement link. Two remembered values,
 * the chosen package and the chosen payMethod string, change when a grid cell or channel tile is
 * tapped. The confirm button reads both at click time and passes them to onPay. CoinPackageItem
 * draws one grid cell and takes its highlight only from the isSelected flag it is given. All
 * navigation and payment work is left to the caller's callbacks.
 */
package com.telravo.app.features.profile.mine

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.jetbrains.compose.resources.painterResource
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

private const val RES_PREFIX = "composeResources/paopao.composeapp.generated.resources/drawable"

private val Blue500 = Color(0xFF3B82F6)
private val Blue50 = Color(0xFFEFF6FF)
private val TitleText = Color(0xFF111827)
private val BalanceText = Color(0xFF9CA3AF)
private val PriceText = Color(0xFF6B7280)
private val BorderGray = Color(0xFFE5E7EB)
private val HelpBorder = Color(0xFFCCCCCC)
private val AgreementText = Color(0xFF9CA3AF)
private val White = Color.White

// 支付渠道标签行背景
private val PaymentChannelBg = Color(0xFFF9FAFB)
private val PaymentChannelBorder = Color(0xFFE5E7EB)

/**
 * Default channel list. Each entry's payMethod string is what the sheet stores as the selection
 * and hands to onPay. Selection is matched on that string, so two entries sharing a payMethod
 * would highlight together.
 */
val payChannels: List<PayChannel> = listOf(
    PayChannel("alipay", "支付宝", "alipay_app", PayIcons.alipay),
    PayChannel("wechat", "微信", "wechat_app", PayIcons.wechat),
    PayChannel("douyin", "抖音", "douyin_app", PayIcons.douyin),
)

@Composable
fun CoinPurchaseSheet(
    currentBalance: Int = 0,
    packages: List<CoinPackage>,
    enabledPayChannels: List<PayChannel> = payChannels,
    onPay: (coinPackage: CoinPackage, payMethod: String) -> Unit = { _, _ -> },
    onHelpClick: () -> Unit = {},
    onAgreementClick: () -> Unit = {},
) {
    // remember has no keys, so this initial value is computed only at first composition, and a
    // later change to packages does not reset it. An empty list gives null, and the confirm button
    // then does nothing.
    var selectedPackage by remember { mutableStateOf(packages.firstOrNull()) }
    // With no enabled channels the selection falls back to "app". The channel row is then hidden,
    // and onPay receives "app".
    var selectedPayMethod by remember { mutableStateOf(enabledPayChannels.firstOrNull()?.payMethod ?: "app") }

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(topStart = 14.dp, topEnd = 14.dp))
            .background(White)
            .clickable(indication = null, interactionSource = remember { MutableInteractionSource() }) {}
            .padding(start = 20.dp, top = 18.dp, end = 20.dp, bottom = 24.dp),
    ) {
        Column(modifier = Modifier.fillMaxWidth()) {
            // 标题行
            Box(
                modifier = Modifier.fillMaxWidth(),
                contentAlignment = Alignment.Center,
            ) {
                Text(text = "购买荟音币", color = TitleText, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                // 帮助按钮
                Box(
                    modifier = Modifier
                        .align(Alignment.CenterEnd)
                        .size(20.dp)
                        .clip(CircleShape)
                        .border(1.dp, HelpBorder, CircleShape)
                        .clickable(onClick = onHelpClick),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(text = "?", color = PriceText, fontSize = 11.sp)
                }
            }

            Spacer(Modifier.height(20.dp))

            Text(text = "荟音币余额: $currentBalance", color = BalanceText, fontSize = 13.sp)

            Spacer(Modifier.height(16.dp))

            // 充值档位网格 3 列
            val rows = (packages.size + 2) / 3
            // rows is a ceiling division by 3: 7 packages give (7+2)/3 = 3 rows, 6 give 2, and 0
            // give none.
            for (row in 0 until rows) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    repeat(3) { col ->
                        val idx = row * 3 + col
                        if (idx < packages.size) {
                            val cp = packages[idx]
                            // Selection is tested with ==, so it depends on CoinPackage equality
                            // rather than on grid position.
                            val isSelected = cp == selectedPackage
                            CoinPackageItem(
                                coinPackage = cp,
                                isSelected = isSelected,
                                onClick = { selectedPackage = cp },
                                modifier = Modifier.weight(1f),
                            )
                        } else {
                            // An empty weighted Spacer fills a missing cell in the last row, so a
                            // partial row keeps the same cell width as a full one. For example,
                            // the third row of 7 packages shows one item and two spacers.
                            Spacer(Modifier.weight(1f))
                        }
                    }
                }
                // The vertical gap goes only between rows, never after the last one.
                if (row < rows - 1) Spacer(Modifier.height(10.dp))
            }

            Spacer(Modifier.height(24.dp))

            // 支付渠道（列表为空时整行隐藏）
            if (enabledPayChannels.isNotEmpty()) {
                Text(
                    text = "支付方式",
                    modifier = Modifier.padding(bottom = 10.dp),
                    color = BalanceText,
                    fontSize = 13.sp,
                )
                // Every channel tile gets weight 1f, so the row's width is split equally among
                // however many channels are enabled.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    enabledPayChannels.forEach { channel ->
                        val isSelected = channel.payMethod == selectedPayMethod
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .clip(RoundedCornerShape(8.dp))
                                .border(
                                    width = 1.dp,
                                    color = if (isSelected) Blue500 else PaymentChannelBorder,
                                    shape = RoundedCornerShape(8.dp),
                                )
                                .background(if (isSelected) Blue50 else PaymentChannelBg)
                                .clickable { selectedPayMethod = channel.payMethod }
                                .padding(vertical = 10.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Image(
                                    painter = painterResource(channel.icon),
                                    contentDescription = channel.label,
                                    modifier = Modifier.size(20.dp),
                                    contentScale = ContentScale.Fit,
                                )
                                Spacer(Modifier.width(4.dp))
                                Text(
                                    text = channel.label,
                                    color = if (isSelected) Blue500 else PriceText,
                                    fontSize = 13.sp,
                                    fontWeight = if (isSelected) FontWeight.Medium else FontWeight.Normal,
                                )
                            }
                        }
                    }
                }

                Spacer(Modifier.height(24.dp))
            }

            // 确认支付按钮
            val pkg = selectedPackage
            // The delegated state property cannot be smart-cast, so it is copied into the local
            // pkg first. For example, a package with priceYuan 6 shows "确认支付 (¥6)", and no
            // selection shows only the plain label.
            val payText = if (pkg != null) "确认支付 (¥${pkg.priceYuan})" else "确认支付"
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(22.dp))
                    .background(Blue500)
                    .clickable { selectedPackage?.let { onPay(it, selectedPayMethod) } }
                    .padding(vertical = 14.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(text = payText, color = White, fontSize = 15.sp, fontWeight = FontWeight.Medium)
            }

            Spacer(Modifier.height(16.dp))

            // 底部协议行
            Text(text = "充值即代表同意", modifier = Modifier.fillMaxWidth(), color = AgreementText, fontSize = 12.sp, textAlign = TextAlign.Center)
            Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                // Only the bracketed agreement title is clickable; the lead-in text above it is
                // not.
                Text(text = "《荟音币充值协议》", modifier = Modifier.clickable(onClick = onAgreementClick), color = Blue500, fontSize = 12.sp)
            }
        }
    }
}

/**
 * Draws one package cell. The caller owns the selection, and this composable only reflects
 * isSelected and forwards taps through onClick.
 */
@Composable
private fun CoinPackageItem(
    coinPackage: CoinPackage,
    isSelected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Every colour switches on the same flag, so a selected cell turns its border, fill, count,
    // unit and price to the accent colour together. An unselected cell has a transparent fill and
    // shows the sheet's white background.
    val borderColor = if (isSelected) Blue500 else BorderGray
    val bgColor = if (isSelected) Blue50 else Color.Transparent
    val coinColor = if (isSelected) Blue500 else TitleText
    val unitColor = if (isSelected) Blue500 else PriceText
    val priceColor = if (isSelected) Blue500 else PriceText

    Box(
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .border(width = 1.dp, color = borderColor, shape = RoundedCornerShape(8.dp))
            .background(bgColor)
            .clickable(onClick = onClick)
            .padding(vertical = 14.dp),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // The large count and the small unit are bottom-aligned, and the unit's 2dp bottom
            // padding lifts it slightly above the bottom edge of the larger digits.
            Row(verticalAlignment = Alignment.Bottom) {
                Text(text = "${coinPackage.coins}", color = coinColor, fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
                Text(text = "币", modifier = Modifier.padding(bottom = 2.dp), color = unitColor, fontSize = 11.sp)
            }
            Spacer(Modifier.height(4.dp))
            Text(text = "¥${coinPackage.priceYuan}", color = priceColor, fontSize = 13.sp)
        }
    }
}
