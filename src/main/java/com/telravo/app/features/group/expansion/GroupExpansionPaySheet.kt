/*
 * Shows a bottom-sheet order confirmation for a group member-limit expansion package and lets the
 * user choose wallet balance or one of the supplied pay channels. GroupExpansionPaySheet compares
 * price and balance in whole cents. It keeps the chosen method string in remembered state and
 * derives from it whether payment is allowed and what the pay button reads. Each option is drawn
 * by PayMethodRow, whose click writes that option's method string back into the state. A tap on
 * the enabled pay button first closes the sheet, then passes the chosen string to onPay.
 */
package com.telravo.app.features.group.expansion

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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

import com.telravo.app.api.model.GroupExpansionPackage
import com.telravo.app.core.ui.AppBottomSheet
import com.telravo.app.features.profile.mine.PayChannel
import com.telravo.app.features.profile.settings.formatYuanAmount

import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.tickCircle
import io.github.rabehx.iconsax.outline.wallet

import org.jetbrains.compose.resources.painterResource

/**
 * Method value that marks wallet balance in the selection state; onPay receives it when balance is
 * chosen.
 */
private const val BALANCE_METHOD = "balance"

val ExpansionBlue = Color(0xFF3B82F6)
private val ExpansionBlueDeep = Color(0xFF2563EB)
/**
 * Fill of the pay button while payment is allowed; the disabled button uses a flat gray gradient
 * instead.
 */
private val ExpansionGradient = Brush.horizontalGradient(listOf(ExpansionBlue, ExpansionBlueDeep))
internal val TitleColor = Color(0xFF111827)
internal val SubColor = Color(0xFF9CA3AF)
private val LabelColor = Color(0xFF1F2937)

/**
 * currentMax is shown as the starting side of the limit change; the target comes from
 * packageInfo.maxMembers.
 */
@Composable
fun GroupExpansionPaySheet(
    packageInfo: GroupExpansionPackage,
    currentMax: Int,
    balanceYuan: Double,
    channels: List<PayChannel>,
    onDismiss: () -> Unit,
    onPay: (payMethod: String) -> Unit,
) {
    // Compare in cents to avoid floating-point rounding issues.
    val priceCents = Math.rint(packageInfo.price * 100).toLong()
    // Example: a price of 9.9 and a balance of 9.9 both become 990 cents, so the comparison holds
    // even when the doubles differ in their last bits.
    val balanceCents = Math.rint(balanceYuan * 100).toLong()
    val balanceEnough = balanceCents >= priceCents

    // The initial choice prefers balance when it covers the price, then the first channel, else
    // nothing. remember has no keys, so later changes to balance or channels do not reselect, and
    // canPay does the guarding.
    var method by remember {
        mutableStateOf<String?>(
            when {
                balanceEnough -> BALANCE_METHOD
                channels.isNotEmpty() -> channels.first().payMethod
                else -> null
            },
        )
    }
    // Holds whichever channel's payMethod equals the current selection; it is null when balance or
    // nothing is selected.
    val selectedWeChat = channels.firstOrNull { it.payMethod == method }
    // Balance counts only while balanceEnough is still true, because the selection can outlive a
    // balance change. A channel counts only if it is still in the list. A null selection never
    // allows payment.
    val canPay = when {
        method == BALANCE_METHOD -> balanceEnough
        method != null && selectedWeChat != null -> true
        else -> false
    }
    // The unavailable text is checked first, so a stale balance or channel selection shows it
    // rather than a method name.
    val payLabel = when {
        !canPay -> "当前无可用支付方式"
        method == BALANCE_METHOD -> "余额支付"
        selectedWeChat != null -> "${selectedWeChat.label}支付"
        else -> "立即支付"
    }

    // AppBottomSheet hands its content a dismiss callback; the pay button uses it to close the
    // sheet.
    AppBottomSheet(title = "确认订单", onDismiss = onDismiss, cancelText = "取消") { dismiss ->
        Column(modifier = Modifier.fillMaxWidth()) {
            // Summary card: package name and the member-limit change on the left, and the
            // formatted price pushed to the right by the weighted column.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(Color.White)
                    .padding(horizontal = 14.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        packageInfo.name,
                        color = TitleColor,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Spacer(Modifier.height(3.dp))
                    Text(
                        "群成员上限 $currentMax 人 → ${packageInfo.maxMembers} 人",
                        color = SubColor,
                        fontSize = 11.sp,
                    )
                }
                Text(
                    "¥${formatYuanAmount(packageInfo.price)}",
                    color = ExpansionBlue,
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
                // The balance row can be clicked only when the balance covers the price. Its
                // subtitle always shows the balance, and its wording changes with sufficiency.
                PayMethodRow(
                    selected = method == BALANCE_METHOD,
                    enabled = balanceEnough,
                    label = "钱包余额",
                    subtitle = if (balanceEnough) {
                        "普通余额 ¥${formatYuanAmount(balanceYuan)}，即时生效"
                    } else {
                        "普通余额 ¥${formatYuanAmount(balanceYuan)}，不足（平台币不可用于扩群）"
                    },
                    leading = {
                        Icon(
                            Iconsax.Outline.wallet, null, modifier = Modifier.size(24.dp),
                            tint = if (method == BALANCE_METHOD) ExpansionBlue else Color(0xFF6B7280),
                        )
                    },
                    enabledTint = balanceEnough,
                    onClick = { method = BALANCE_METHOD },
                )
                // One row per channel, always enabled; its icon is loaded from the channel's
                // drawable resource.
                channels.forEach { channel ->
                    val selected = method == channel.payMethod
                    PayMethodRow(
                        selected = selected,
                        enabled = true,
                        label = channel.label,
                        subtitle = "跳转 ${channel.label} 完成支付",
                        leading = {
                            Image(
                                painter = painterResource(channel.icon),
                                contentDescription = channel.label,
                                modifier = Modifier.size(24.dp),
                            )
                        },
                        enabledTint = true,
                        onClick = { method = channel.payMethod },
                    )
                }
            }
            Spacer(Modifier.height(14.dp))
            // When canPay is false, clickable is disabled and the background and text switch to
            // gray, so the look matches whether a tap does anything.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(if (canPay) ExpansionGradient else Brush.horizontalGradient(listOf(Color(0xFFE5E7EB), Color(0xFFE5E7EB))))
                    .clickable(enabled = canPay) {
                        // A null selection makes the tap do nothing. dismiss runs before onPay, so
                        // the sheet is already closing whatever onPay does next.
                        method?.let {
                            dismiss()
                            onPay(it)
                        }
                    },
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    payLabel,
                    color = if (canPay) Color.White else SubColor,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            Spacer(Modifier.height(10.dp))
            Text(
                "扩容即时生效，群成员上限直接提升到所选档位",
                modifier = Modifier.fillMaxWidth(),
                color = SubColor,
                fontSize = 11.sp,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/**
 * selected drives the tinted background, border, label weight and tick icon. enabled gates only
 * clicks, and enabledTint separately sets the label color. Modifier order matters here: clip comes
 * before background and border so both follow the rounded shape, and clickable comes before
 * padding so the whole padded row is the touch target.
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
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(if (selected) ExpansionBlue.copy(alpha = 0.08f) else Color.Transparent)
            .then(if (selected) Modifier.border(1.dp, ExpansionBlue.copy(alpha = 0.5f), RoundedCornerShape(12.dp)) else Modifier)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Fixing the leading slot at 24dp keeps labels aligned whether the leading content is a
        // vector icon or an image.
        Box(modifier = Modifier.size(24.dp), contentAlignment = Alignment.Center) { leading() }
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(
                label,
                color = if (enabledTint) LabelColor else SubColor,
                fontSize = 14.sp,
                fontWeight = if (selected) FontWeight.Medium else FontWeight.Normal,
            )
            Spacer(Modifier.height(2.dp))
            Text(subtitle, color = SubColor, fontSize = 11.sp, lineHeight = 15.sp)
        }
        // The tick and its spacer appear only on the selected row, so unselected rows let the text
        // column use the full width.
        if (selected) {
            Spacer(Modifier.width(8.dp))
            Icon(
                Iconsax.Outline.tickCircle, contentDescription = "已选中", modifier = Modifier.size(20.dp),
                tint = ExpansionBlue,
            )
        }
    }
}
