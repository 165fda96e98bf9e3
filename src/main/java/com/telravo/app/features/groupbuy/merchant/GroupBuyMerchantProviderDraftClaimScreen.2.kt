package com.telravo.app.features.groupbuy.merchant

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telravo.app.api.model.GroupBuyMerchantProviderDraftInfo
import com.telravo.app.core.config.AppConfig
import com.telravo.app.features.groupbuy.components.GroupBuyColors
import com.telravo.app.features.groupbuy.components.groupBuyClickable

@Composable
private fun DraftOverviewCard(info: GroupBuyMerchantProviderDraftInfo) {
    GbMerchantCard {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            GbMerchantSectionTitle("", Modifier.weight(1f))
            GbMerchantStatusPill(
                text = info.statusText.ifBlank { info.status.toString() },
                color = gbClaimDraftStatusColor(info.status)
            )
        }
        GbMerchantInfoRow("", info.providerName.ifBlank { "-" })
        GbMerchantInfoRow("", info.providerNo)
        GbMerchantInfoRow("", info.merchantName)
        GbMerchantInfoRow(
            "",
            listOf(info.cityName, info.districtName).filter { it.isNotBlank() }.joinToString(" ")
        )
        GbMerchantInfoRow("", info.contactMobile)
        info.expireTime?.let { GbMerchantInfoRow("确认有效期至", gbMerchantTimeText(it)) }
        info.confirmTime?.let { GbMerchantInfoRow("", gbMerchantTimeText(it)) }
        if (info.rejectReason.isNotBlank()) {
            GbMerchantInfoRow("", info.rejectReason, color = GroupBuyColors.accent)
        }
    }
}

@Composable
private fun DraftSendCodeButton(enabled: Boolean, sending: Boolean, seconds: Int, onClick: () -> Unit) {
    val clickable = enabled && seconds == 0 && !sending
    val text = when {
        sending -> ""
        seconds > 0 -> "${seconds}"
        else -> ""
    }
    Box(
        modifier = Modifier
            .size(104.dp, 44.dp)
            .background(if (clickable) GroupBuyColors.accentSoft else GroupBuyColors.tagBg, RoundedCornerShape(10.dp))
            .then(if (clickable) Modifier.groupBuyClickable(onClick) else Modifier),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text,
            color = if (clickable) GroupBuyColors.accent else GroupBuyColors.hintText,
            fontSize = 13.sp,
            maxLines = 1
        )
    }
}

fun gbClaimDraftStatusColor(status: Int): Color {
    return when (status) {
        30 -> Color(0xFF16A34A)
        40, 50 -> GroupBuyColors.subText
        else -> GroupBuyColors.accent
    }
}

fun gbClaimDraftStatusHint(status: Int, statusText: String): String {
    return when (status) {
        20 -> ""
        30 -> ""
        40 -> "该确认链接已过期，请让服务商重新发起。"
        50 -> "您已拒绝本次代提入驻，如有需要请联系服务商重新发起。"
        else -> statusText.ifBlank { "当前状态不可操作，请刷新后重试" }
    }
}

// Relative paths are resolved against the API base URL.
private fun draftAgreementUrl(path: String): String {
    val raw = path.trim()
    if (raw.isEmpty()) return ""
    return if (raw.startsWith("http://") || raw.startsWith("https://")) raw
    else AppConfig.Api.baseUrl.trimEnd(*charArrayOf()) + "/" + raw.trimStart(*charArrayOf())
}
