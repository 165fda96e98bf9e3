package com.telravo.app.features.groupbuy.merchant

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telravo.app.api.model.GroupBuyMerchantVerifyRevokeApply
import com.telravo.app.features.groupbuy.components.GroupBuyColors
import com.telravo.app.features.groupbuy.components.groupBuyClickable

private const val REVOKE_FILTER_ALL = -1

@Composable
private fun RevokeApplyTab(text: String, selected: Boolean, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .background(if (selected) GroupBuyColors.accentSoft else GroupBuyColors.tagBg, RoundedCornerShape(15.dp))
            .groupBuyClickable(onClick)
            .padding(horizontal = 14.dp, vertical = 7.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = if (selected) GroupBuyColors.accent else GroupBuyColors.subText, fontSize = 12.sp, maxLines = 1)
    }
}

@Composable
private fun RevokeApplyCard(apply: GroupBuyMerchantVerifyRevokeApply) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(GroupBuyColors.cardBg, RoundedCornerShape(12.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Title falls back from voucherCode to verifyNo to verifyId. ifBlank also skips
            // whitespace-only values, so the first non-blank value wins.
            Text(
                apply.voucherCode.ifBlank { apply.verifyNo.ifBlank { apply.verifyId } },
                modifier = Modifier.weight(1f),
                color = GroupBuyColors.titleText,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            GbMerchantStatusPill(
                apply.statusText.ifBlank { gbMerchantRevokeApplyStatusText(apply.status) },
                when (apply.status) {
                    20 -> Color(0xFF16A34A)
                    30 -> GroupBuyColors.accent
                    else -> GroupBuyColors.star
                },
            )
        }
        GbMerchantInfoRow("核销单号", apply.verifyNo)
        GbMerchantInfoRow("申请原因", apply.reason)
        GbMerchantInfoRow("申请时间", gbMerchantTimeText(apply.createTime))
        // Audit rows are left out entirely when the value is null or blank, so the card does not
        // show empty labels.
        if (!apply.auditRemark.isNullOrBlank()) {
            GbMerchantInfoRow("审核意见", apply.auditRemark)
        }
        if (!apply.auditTime.isNullOrBlank()) {
            GbMerchantInfoRow("审核时间", gbMerchantTimeText(apply.auditTime))
        }
    }
}
