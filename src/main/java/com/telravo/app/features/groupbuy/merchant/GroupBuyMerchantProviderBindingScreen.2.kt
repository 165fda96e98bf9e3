package com.telravo.app.features.groupbuy.merchant

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telravo.app.api.model.GroupBuyMerchantProviderBinding
import com.telravo.app.features.groupbuy.components.GroupBuyColors

@Composable
private fun GbMerchantHistoryRow(binding: GroupBuyMerchantProviderBinding) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A blank provider name falls back to a label built from providerNo.
            Text(
                binding.providerName.takeIf { it.isNotBlank() } ?: "服务商 ${binding.providerNo}",
                modifier = Modifier.weight(1f),
                color = GroupBuyColors.titleText,
                fontSize = 13.sp
            )
            // Text and color come from the same status code, so add new codes to both mappings.
            GbMerchantStatusPill(gbProviderBindingStatusText(binding.status), gbProviderBindingStatusColor(binding.status))
        }
        Text(
            "${gbProviderBindingTypeText(binding.bindingType)} · ${gbMerchantTimeText(binding.createTime)}",
            color = GroupBuyColors.hintText,
            fontSize = 11.sp
        )
    }
}

fun gbProviderBindingTypeText(type: Int): String = when (type) {
    1 -> "邀请码绑定"
    2 -> "服务商代提交"
    3 -> "平台指派"
    4 -> "存量迁移"
    5 -> "解绑申请"
    else -> "其他"
}

/**
 * Unknown codes show the raw number rather than a catch-all label, so new statuses stay
 * distinguishable.
 */
fun gbProviderBindingStatusText(status: Int): String = when (status) {
    10 -> "待确认"
    20 -> "已生效"
    30 -> "已解除"
    40 -> "已拒绝"
    50 -> "已转移"
    else -> "状态 $status"
}

/**
 * Only status 20 gets green; 30 and 50 share the muted sub-text color, and every other code,
 * unknown ones included, falls through to accent.
 */
fun gbProviderBindingStatusColor(status: Int): Color = when (status) {
    20 -> Color(0xFF16A34A)
    30, 50 -> GroupBuyColors.subText
    else -> GroupBuyColors.accent
}
