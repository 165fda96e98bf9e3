package com.telravo.app.features.groupbuy.merchant

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telravo.app.api.model.GroupBuyMerchantVerifyRecord
import com.telravo.app.features.groupbuy.components.GroupBuyColors
import com.telravo.app.features.groupbuy.components.groupBuyClickable

/**
 * 仅保留数字（最多 8 位），并按 YYYY-MM-DD 形式插入 «-»。
 */
private fun normalizeDateInput(raw: String): String {
    // Non-digits are dropped before the 8-digit cap, so "1234ab56789" becomes "12345678" and then
    // "1234-56-78".
    val digits = raw.filter { it.isDigit() }.take(8)
    return buildString {
        digits.forEachIndexed { index, c ->
            if (index == 4 || index == 6) append('-')
            append(c)
        }
    }
}

@Composable
private fun FilterChip(
    text: String,
    selected: Boolean,
    onClick: () -> Unit
) {
    Box(
        modifier = Modifier
            .background(
                if (selected) GroupBuyColors.accentSoft else GroupBuyColors.tagBg,
                RoundedCornerShape(15.dp)
            )
            .groupBuyClickable(onClick)
            .padding(horizontal = 14.dp, vertical = 7.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text,
            fontSize = 12.sp,
            color = if (selected) GroupBuyColors.accent else GroupBuyColors.subText
        )
    }
}

@Composable
private fun QuickChip(
    text: String,
    onClick: () -> Unit
) {
    Box(
        modifier = Modifier
            .background(GroupBuyColors.accentSoft, RoundedCornerShape(14.dp))
            .groupBuyClickable(onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(text, fontSize = 11.sp, color = GroupBuyColors.accent)
    }
}

@Composable
private fun VerifyRecordCard(
    record: GroupBuyMerchantVerifyRecord,
    canApply: Boolean,
    onApplyRevoke: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(GroupBuyColors.cardBg, RoundedCornerShape(12.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                record.voucherCode.ifBlank { record.voucherId },
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                color = GroupBuyColors.titleText,
                modifier = Modifier.weight(1f)
            )
            GbMerchantStatusPill(
                gbMerchantVerifyStatusText(record.status),
                when (record.status) {
                    10 -> Color(0xFF16A34A)
                    20 -> GroupBuyColors.subText
                    40 -> GroupBuyColors.accent
                    else -> GroupBuyColors.star
                }
            )
        }

        GbMerchantInfoRow("核销单号", record.verifyNo)
        GbMerchantInfoRow("核销员", record.displayStaff)
        GbMerchantInfoRow("核销次数", record.verifyUses.toString())
        GbMerchantInfoRow("核销金额", gbMerchantCents(record.verifyAmountCents))
        GbMerchantInfoRow("核销时间", gbMerchantTimeText(record.verifyTime))
        // Revoke time and reason rows appear only when non-blank, so unrevoked records show
        // neither.
        if (record.revokeTime.isNotBlank()) {
            GbMerchantInfoRow("撤销时间", gbMerchantTimeText(record.revokeTime))
        }
        if (record.revokeReason.isNotBlank()) {
            GbMerchantInfoRow("撤销原因", record.revokeReason)
        }
        // A revokeApplyStatus of 0 hides the whole row. Other values without a case below use the
        // star colour.
        if (record.revokeApplyStatus != 0) {
            GbMerchantInfoRow(
                "撤销申请",
                gbMerchantRevokeApplyStatusText(record.revokeApplyStatus),
                valueColor = when (record.revokeApplyStatus) {
                    20 -> Color(0xFF16A34A)
                    30 -> GroupBuyColors.accent
                    else -> GroupBuyColors.star
                }
            )
        }
        // The revoke button is shown only when the caller allows it, and the card does not check
        // the status itself.
        if (canApply) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(36.dp)
                    .background(GroupBuyColors.accentSoft, RoundedCornerShape(10.dp))
                    .groupBuyClickable(onApplyRevoke),
                contentAlignment = Alignment.Center
            ) {
                Text("申请撤销", fontSize = 12.sp, color = GroupBuyColors.accent)
            }
        }
    }
}

@Composable
private fun RecordStat(label: String, value: String) {
    Column(
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(label, fontSize = 11.sp, color = GroupBuyColors.hintText)
        Text(
            value,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            color = GroupBuyColors.titleText
        )
    }
}

/**
 * -1 lies outside the status codes handled above (10, 20, 40).
 */
private const val FILTER_ALL = -1

/** 导出时每页拉取条数 */
private const val EXPORT_PAGE_SIZE = 50
/**
 * Caps the export at 300 records, which is 6 pages of 50.
 */
private const val EXPORT_MAX_RECORDS = 300
