/*
 * Shows a bottom sheet that confirms a VIP package purchase: a card with the package name,
 * duration and price, a list of payment methods, an agreement checkbox and a pay button. The
 * wallet-balance row is usable only when the balance covers the price, and every channel row is
 * always usable. Three pieces of remembered state drive the sheet: the selected method, whether
 * the agreement is checked, and an error message. canPay and the button text are recomputed from
 * that state on every recomposition. Paying needs a selected method and a checked agreement, and
 * only then does the sheet close and hand the method to onPay.
 */
package com.telravo.app.features.profile.vip

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telravo.app.api.model.VipPackage
import com.telravo.app.core.ui.AppBottomSheet
import com.telravo.app.features.profile.mine.PayChannel
import com.telravo.app.features.profile.settings.formatYuanAmount

import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.tickCircle
import io.github.rabehx.iconsax.outline.tickSquare
import io.github.rabehx.iconsax.outline.wallet

import kotlin.math.round

import org.jetbrains.compose.resources.painterResource

// 钱包余额支付的 payMethod 标识
private const val BALANCE_METHOD = "balance"

/**
 * Internal so other composables in this package can reuse the VIP accent colours.
 */
internal val VipPurple = Color(0xFFA855F7)
internal val VipPink = Color(0xFFEC4899)
/**
 * Runs left to right from VipPurple to VipPink. The pay button uses it when payment is possible.
 */
internal val VipGradient = Brush.horizontalGradient(listOf(VipPurple, VipPink))

private val TitleColor = Color(0xFF111827)
private val LabelColor = Color(0xFF1F2937)

/**
 * 会员开通确认 sheet。
 *
 *  - 顶部套餐卡：套餐名 + 时长 + 价格
 *  - 支付方式列表：钱包余额（余额 `>=` 价格才可用）+ 每个支付渠道
 *  - 同意《荟音会员服务协议》勾选（必须勾选才能支付）
 *  - 底部支付按钮（无可用支付方式时灰态）
 *
 * 初始选中：余额够付时选 [BALANCE_METHOD]，否则选第一个渠道；channels 为空时不选。
 */
@Composable
internal fun VipPaySheet(
    packageInfo: VipPackage,
    balanceYuan: Double,
    channels: List<PayChannel>,
    onDismiss: () -> Unit,
    onOpenAgreement: () -> Unit,
    onPay: (payMethod: String) -> Unit,
) {
    // 按分比较，避免浮点误差
    val pkgPriceCents = round(packageInfo.price * 100).toLong()
    // Both amounts are rounded to whole cents before comparing. For example, 19.9 * 100 is
    // 1990.0000000000002 in floating point, which rounds to 1990 on both sides, so a balance of
    // exactly 19.9 counts as enough. An equal balance passes because the test is >=.
    val balanceEnough = round(100 * balanceYuan).toLong() >= pkgPriceCents
    // remember has no keys, so the initial choice is computed once. If balanceEnough or channels
    // change later, the selection is not recalculated. When the balance is short and channels is
    // empty, nothing is selected and the button starts disabled.
    var selectedMethod by remember {
        mutableStateOf<String?>(
            when {
                balanceEnough -> BALANCE_METHOD
                channels.isNotEmpty() -> channels.first().payMethod
                else -> null
            }
        )
    }
    // The agreement always starts unchecked, whatever was chosen on an earlier opening.
    var agreed by remember { mutableStateOf(false) }
    // Holds the message shown under the agreement row. It is set only by the pay button and
    // cleared by selecting a method, checking the agreement or paying.
    var agreementError by remember { mutableStateOf<String?>(null) }

    // The first channel whose payMethod matches wins. If the selected channel is no longer in
    // channels, this becomes null and canPay turns false.
    val selectedChannel = channels.firstOrNull { it.payMethod == selectedMethod }
    // Balance is payable only while balanceEnough holds. A channel is payable only if it is still
    // in the list. A null selection is never payable.
    val canPay = when {
        selectedMethod == BALANCE_METHOD -> balanceEnough
        selectedMethod != null && selectedChannel != null -> true
        else -> false
    }
    val buttonText = when {
        !canPay -> "当前无可用支付方式"
        selectedMethod == BALANCE_METHOD -> "余额支付"
        else -> selectedChannel?.let { "${it.label}支付" } ?: "立即支付"
    }

    // close is the lambda the sheet passes to its content. Both the agreement link and the pay
    // button call it before their own callbacks.
    AppBottomSheet(title = "确认订单", onDismiss = onDismiss, cancelText = "取消") { close ->
        Column(modifier = Modifier.fillMaxWidth()) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(Color.White)
                    .padding(horizontal = 14.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) takes the leftover width, which pushes the price to the row's
                // trailing edge.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = packageInfo.name,
                        color = TitleColor,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Spacer(Modifier.height(3.dp))
                    Text(
                        text = "会员时长 ${packageInfo.durationDay} 天",
                        color = SubColor,
                        fontSize = 11.sp,
                    )
                }
                // The price is formatted from the raw yuan value. The cent rounding above is used
                // only for the comparison.
                Text(
                    text = "¥${formatYuanAmount(packageInfo.price)}",
                    color = VipPink,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                )
            }

            Spacer(Modifier.height(10.dp))

            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(Color.White)
                    .padding(6.dp),
            ) {
                val balanceRowSelected = selectedMethod == BALANCE_METHOD
                // enabled and enabledTint are both balanceEnough here, so a short balance makes
                // the row unclickable and greys its label.
                PayMethodRow(
                    selected = balanceRowSelected,
                    enabled = balanceEnough,
                    label = "钱包余额",
                    subtitle = when {
                        // The subtitle swaps between an insufficient-balance note and an
                        // instant-credit note, and both show the same formatted balance.
                        !balanceEnough -> "普通余额 ¥${formatYuanAmount(balanceYuan)}，不足（平台币不可用于开通会员）"
                        else -> "普通余额 ¥${formatYuanAmount(balanceYuan)}，即时到账"
                    },
                    leading = { Icon(Iconsax.Outline.wallet, null, Modifier.size(24.dp), tint = if (balanceRowSelected) VipPurple else Color(0xFF6B7280)) },
                    enabledTint = balanceEnough,
                    onClick = {
                        selectedMethod = BALANCE_METHOD
                        agreementError = null
                    },
                )
                // One row per channel, all enabled. If two channels share a payMethod, selecting
                // either highlights both, and selectedChannel resolves to the first.
                channels.forEach { channel ->
                    PayMethodRow(
                        selected = selectedMethod == channel.payMethod,
                        enabled = true,
                        label = channel.label,
                        subtitle = "跳转 ${channel.label} 完成支付",
                        leading = { Image(painter = painterResource(channel.icon), contentDescription = channel.label, modifier = Modifier.size(24.dp)) },
                        enabledTint = true,
                        onClick = {
                            selectedMethod = channel.payMethod
                            agreementError = null
                        },
                    )
                }
            }

            Spacer(Modifier.height(10.dp))

            // 协议勾选行：点整行切换勾选，点协议名打开协议
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(Color.White)
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                    ) {
                        // Unchecking never brings an earlier error back, and checking clears it.
                        agreed = !agreed
                        if (agreed) agreementError = null
                    }
                    .padding(horizontal = 14.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    Iconsax.Outline.tickSquare,
                    if (agreed) "已勾选" else "未勾选",
                    Modifier.size(18.dp),
                    tint = if (agreed) VipPurple else Color(0xFFD1D5DB),
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    text = "我已阅读并同意",
                    color = Color(0xFF6B7280),
                    fontSize = 12.sp,
                )
                Text(
                    text = "《荟音会员服务协议》",
                    modifier = Modifier.clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                    ) {
                        // The sheet is closed first, then the agreement is opened.
                        close()
                        onOpenAgreement()
                    },
                    color = VipPurple,
                    fontSize = 12.sp,
                )
            }

            // The spacer and message appear only while an error is set, so the layout collapses
            // when it is cleared.
            agreementError?.let {
                Spacer(Modifier.height(8.dp))
                Text(
                    text = it,
                    modifier = Modifier.fillMaxWidth(),
                    color = Color(0xFFEF4444),
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center,
                )
            }

            Spacer(Modifier.height(14.dp))

            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(if (canPay) VipGradient else Brush.horizontalGradient(listOf(Color(0xFFE5E7EB), Color(0xFFE5E7EB))))
                    .clickable(enabled = canPay) {
                        // Gives a non-null method for onPay. If nothing is selected, the click
                        // does nothing.
                        val method = selectedMethod ?: return@clickable
                        // 未勾选协议时只提示，不发起支付
                        if (!agreed) {
                            // The sheet stays open and onPay is not called. The user must check
                            // the agreement and press again.
                            agreementError = "请先阅读并勾选同意《荟音会员服务协议》"
                            return@clickable
                        }
                        agreementError = null
                        // The sheet is closed before onPay runs, and the error has already been
                        // cleared.
                        close()
                        onPay(method)
                    },
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = buttonText,
                    color = if (canPay) Color.White else SubColor,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }

            Spacer(Modifier.height(10.dp))

            Text(
                text = "开通后会员权益即时到账，有效期在原到期时间上顺延",
                modifier = Modifier.fillMaxWidth(),
                color = SubColor,
                fontSize = 11.sp,
                textAlign = TextAlign.Center,
            )

        }
    }
}

/**
 * Draws one selectable payment row: a 24dp leading slot, a label and subtitle, and a tick icon
 * when the row is selected. enabled only controls clicks and enabledTint only controls the label
 * colour, so callers set them separately. Being selected adds a faint purple fill, a purple
 * border, a medium-weight label and the tick.
 */
@Composable
private fun PayMethodRow(
    selected: Boolean,
    enabled: Boolean,
    label: String,
    subtitle: String,
    leading: @Composable () -> Unit,
    enabledTint: Boolean,
    onClick: () -> Unit,
) {
    // clip comes before background so the fill follows the rounded corners. clickable comes before
    // padding so the whole padded row responds to taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(if (selected) VipPurple.copy(alpha = 0.08f) else Color.Transparent)
            .let { m ->
                if (selected) {
                    m.border(1.dp, VipPurple.copy(alpha = 0.5f), RoundedCornerShape(12.dp))
                } else {
                    m
                }
            }
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A fixed 24dp box keeps labels aligned, whether the leading content is the wallet icon or
        // a channel image.
        Box(
            modifier = Modifier.size(24.dp),
            contentAlignment = Alignment.Center,
        ) { leading() }
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = label,
                color = if (enabledTint) LabelColor else SubColor,
                fontSize = 14.sp,
                fontWeight = if (selected) FontWeight.Medium else FontWeight.Normal,
            )
            Spacer(Modifier.height(2.dp))
            Text(
                text = subtitle,
                color = SubColor,
                fontSize = 11.sp,
                lineHeight = 15.sp,
            )
        }
        // The tick and its spacer are added only when the row is selected, so unselected rows give
        // that width to the text column.
        if (selected) {
            Spacer(Modifier.width(8.dp))
            Icon(Iconsax.Outline.tickCircle, "已选中", Modifier.size(20.dp), tint = VipPurple)
        }
    }
}
