package com.telravo.app.features.groupbuy.provider

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telravo.app.api.model.GroupBuyProviderBinding
import com.telravo.app.api.model.GroupBuyProviderInvite
import com.telravo.app.core.ui.AppBottomSheet
import com.telravo.app.features.groupbuy.components.GroupBuyColors
import com.telravo.app.features.groupbuy.components.groupBuyClickable
import com.telravo.app.features.groupbuy.merchant.GbMerchantCard
import com.telravo.app.features.groupbuy.merchant.GbMerchantInfoRow
import com.telravo.app.features.groupbuy.merchant.GbMerchantSectionTitle
import com.telravo.app.features.groupbuy.merchant.GbMerchantStatusPill
import com.telravo.app.features.merchant.components.MerchantErrorLine
import com.telravo.app.features.merchant.components.MerchantField
import com.telravo.app.features.merchant.components.MerchantFormRow
import com.telravo.app.features.merchant.components.MerchantPrimaryButton

private const val TAB_INVITES = 0
private const val TAB_BINDINGS = 1

// ─── 邀请码 / 邀约 Tab（索引 0）───────────────────────────────

@Composable
private fun InviteCard(
    invite: GroupBuyProviderInvite,
    revoking: Boolean,
    onRevoke: () -> Unit,
    onCopy: () -> Unit,
) {
    GbMerchantCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                invite.code.ifBlank { "—" },
                color = GroupBuyColors.titleText,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f),
            )
            // Status 10 is the only state that gets the copy link, the green pill and the revoke
            // action. A blank code is never offered for copying.
            if (invite.status == 10 && invite.code.isNotBlank()) {
                Text(
                    "复制",
                    color = GroupBuyColors.accent,
                    fontSize = 13.sp,
                    modifier = Modifier.groupBuyClickable(onCopy).padding(horizontal = 8.dp, vertical = 4.dp),
                )
            }
            GbMerchantStatusPill(
                text = gbProviderInviteStatusText(invite.status),
                color = if (invite.status == 10) Color(0xFF16A34A) else GroupBuyColors.subText,
            )
        }
        GbMerchantInfoRow("使用情况", "${invite.usedCount} / ${invite.maxUses}")
        GbMerchantInfoRow("过期时间", gbProviderTimeText(invite.expireTime))
        GbMerchantInfoRow("创建时间", gbProviderTimeText(invite.createTime))
        if (invite.status == 10) {
            Text(
                when {
                    revoking -> "撤销中…"
                    else -> "撤销"
                },
                color = GroupBuyColors.accent,
                fontSize = 13.sp,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 4.dp)
                    .then(if (revoking) Modifier else Modifier.groupBuyClickable(onRevoke)),
            )
        }
    }
}

// ─── 绑定记录 Tab（索引 1）──────────────────────────────────────

@Composable
private fun BindingCard(
    binding: GroupBuyProviderBinding,
    acting: Boolean,
    onConfirm: () -> Unit,
    onReject: () -> Unit,
) {
    GbMerchantCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                binding.merchantName.ifBlank { "商家 " + binding.merchantId },
                color = GroupBuyColors.titleText,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f),
            )
            GbMerchantStatusPill(
                text = gbProviderBindingStatusText(binding.status),
                color = when (binding.status) {
                    20 -> Color(0xFF16A34A)
                    10 -> Color(0xFFEA580C)
                    else -> GroupBuyColors.subText
                },
            )
        }
        GbMerchantInfoRow("绑定方式", gbProviderBindingTypeText(binding.bindingType))
        GbMerchantInfoRow("发起方", bindingInitiatorText(binding.initiator))
        GbMerchantInfoRow("佣金比例", gbProviderRateText(binding.commissionRateBp))
        GbMerchantInfoRow("绑定时间", gbProviderTimeText(binding.boundAt))
        // lockUntil may be null or blank, and in both cases the protection row is omitted.
        if (!binding.lockUntil.isNullOrBlank()) {
            GbMerchantInfoRow("保护期至", gbProviderTimeText(binding.lockUntil))
        }
        if (binding.releaseReason.isNotBlank()) {
            GbMerchantInfoRow("解绑原因", binding.releaseReason)
        }
        // Only binding status 10, shown with the orange pill, offers confirm and reject.
        if (binding.status == 10) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                MerchantPrimaryButton("确认绑定", Modifier.weight(1f), !acting, acting, onConfirm)
                Text(
                    "拒绝",
                    color = GroupBuyColors.subText,
                    fontSize = 14.sp,
                    modifier = Modifier
                        .height(46.dp)
                        .padding(horizontal = 18.dp, vertical = 13.dp)
                        .then(if (acting) Modifier else Modifier.groupBuyClickable(onReject)),
                )
            }
        }
    }
}

/**
 * Unrecognised initiator values are shown as they are, and a blank value shows a dash.
 */
private fun bindingInitiatorText(value: String): String = when (value) {
    "provider" -> "服务商发起"
    "merchant" -> "商家发起"
    "admin" -> "平台指定"
    else -> value.ifBlank { "—" }
}

// ─── 生成邀请码弹窗 ──────────────────────────────────────────

@Composable
private fun CreateInviteSheet(
    creating: Boolean,
    error: String,
    onDismiss: () -> Unit,
    onCreate: (maxUses: Int, expireDays: Int) -> Unit,
) {
    // The defaults match the fallbacks used on submit, so an untouched sheet sends 1 use and 7
    // days.
    var maxUses by remember { mutableStateOf("1") }
    var expireDays by remember { mutableStateOf("7") }
    AppBottomSheet(title = "生成邀请码", onDismiss = onDismiss) { _ ->
        Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
            GbMerchantSectionTitle("使用次数与有效期")
            MerchantFormRow("可用次数") {
                // Only digits are kept, at most two of them, so the field holds 0–99. The 1–20
                // range is enforced only when the sheet submits.
                MerchantField(maxUses, { maxUses = it.filter { c -> c.isDigit() }.take(2) }, "1 - 20")
            }
            MerchantFormRow("有效期(天)") {
                // Two digits allow up to 99 days here. The clamp on submit cuts that down to 30.
                MerchantField(expireDays, { expireDays = it.filter { c -> c.isDigit() }.take(2) }, "1 - 30")
            }
            Text(
                "邀请码绑定到当前服务区县，只能被该区县的商家使用；商家提交后仍需你确认，绑定才生效。",
                color = GroupBuyColors.hintText,
                fontSize = 12.sp,
                lineHeight = 18.sp,
            )
            MerchantErrorLine(error)
            MerchantPrimaryButton("生成", enabled = !creating, loading = creating) {
                // Empty or unparseable input falls back to 1 use and 7 days, then both are clamped
                // to the ranges shown in the hints. For example, "25" uses becomes 20, and "0"
                // days becomes 1.
                onCreate(
                    (maxUses.toIntOrNull() ?: 1).coerceIn(1, 20),
                    (expireDays.toIntOrNull() ?: 7).coerceIn(1, 30),
                )
            }
        }
    }
}
