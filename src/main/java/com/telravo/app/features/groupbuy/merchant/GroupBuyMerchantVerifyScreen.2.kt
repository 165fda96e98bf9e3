package com.telravo.app.features.groupbuy.merchant

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telravo.app.api.model.GroupBuyMerchantVerifyResult
import com.telravo.app.api.model.GroupBuyMerchantVerifyStats
import com.telravo.app.api.model.GroupBuyMerchantVoucherPreview
import com.telravo.app.features.groupbuy.components.GroupBuyColors
import com.telravo.app.features.merchant.components.MerchantPrimaryButton
import com.telravo.app.features.merchant.components.MerchantSecondaryButton

private const val GB_QR_PREFIX = "GB1."

@Composable
private fun StatsHeader(stats: GroupBuyMerchantVerifyStats?) {
    // With null stats or no today figures, both columns show zero instead of staying empty.
    val today = stats?.today
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(GroupBuyColors.cardBg, RoundedCornerShape(12.dp))
            .padding(vertical = 14.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Column(
            modifier = Modifier.weight(1f),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("今日核销", color = GroupBuyColors.hintText, fontSize = 11.sp)
            Text(
                "${today?.verifyCount ?: 0}",
                color = GroupBuyColors.titleText,
                fontSize = 19.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        Column(
            modifier = Modifier
                .weight(1f)
                .border(0.5.dp, GroupBuyColors.divider),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("今日核销金额", color = GroupBuyColors.hintText, fontSize = 11.sp)
            Text(
                gbMerchantCents(today?.verifyAmountCents ?: 0L),
                color = GroupBuyColors.titleText,
                fontSize = 19.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

@Composable
private fun VoucherPreviewCard(preview: GroupBuyMerchantVoucherPreview) {
    // The title and status fall back to generic text when the server sends blanks, so the header
    // row is never empty.
    GbMerchantCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            GbMerchantSectionTitle(
                preview.title.ifBlank { "团购券" },
                modifier = Modifier.weight(1f),
            )
            // Server-supplied statusText wins; the local mapping from the status code is used only
            // when it is blank.
            GbMerchantStatusPill(
                text = preview.statusText.ifBlank { gbMerchantVoucherStatusText(preview.status) },
                color = if (preview.usable) Color(0xFF16A34A) else GroupBuyColors.accent,
            )
        }
        GbMerchantInfoRow("券码", preview.voucherCode)
        GbMerchantInfoRow("面值", gbMerchantCents(preview.faceValueCents))
        GbMerchantInfoRow(
            "使用次数",
            "${preview.usedUses} / ${preview.totalUses}，剩余 ${preview.remainUses}",
        )
        GbMerchantInfoRow(
            "有效期",
            "${gbMerchantTimeText(preview.validStartTime)} 至 ${gbMerchantTimeText(preview.validEndTime)}",
        )
        // Store and order rows appear only when non-blank, so the card shrinks for vouchers
        // without them.
        if (preview.storeName.isNotBlank()) GbMerchantInfoRow("适用门店", preview.storeName)
        if (preview.orderNo.isNotBlank()) GbMerchantInfoRow("订单号", preview.orderNo)
    }
}

/**
 * Shown after a verification succeeds. Printing and revoking are left to the caller through
 * callbacks.
 */
@Composable
private fun VerifySuccessCard(
    result: GroupBuyMerchantVerifyResult,
    canRevoke: Boolean,
    printing: Boolean,
    onPrint: () -> Unit,
    onRevoke: () -> Unit,
    onNext: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(GroupBuyColors.cardBg, RoundedCornerShape(12.dp))
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The corner radius of 26dp is half the 52dp size, which makes the badge a full circle.
        Box(
            modifier = Modifier
                .size(52.dp)
                .background(
                    Color(0xFF16A34A).copy(alpha = 0.12f),
                    RoundedCornerShape(26.dp),
                ),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                "✓",
                color = Color(0xFF16A34A),
                fontSize = 26.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        Text(
            "核销成功",
            color = GroupBuyColors.titleText,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
        )
        Text(
            result.title.ifBlank { "团购券" },
            color = GroupBuyColors.subText,
            fontSize = 13.sp,
        )
        GbMerchantInfoRow("核销单号", result.verifyNo)
        GbMerchantInfoRow("核销次数", result.verifyUses.toString())
        GbMerchantInfoRow("剩余次数", result.remainUses.toString())
        GbMerchantInfoRow("核销金额", gbMerchantCents(result.verifyAmountCents))
        GbMerchantInfoRow("核销时间", gbMerchantTimeText(result.verifyTime))
        Spacer(Modifier.height(4.dp))

        // While printing is true the button shows its loading state, giving feedback until the
        // caller clears the flag.
        MerchantPrimaryButton(
            text = "打印小票",
            loading = printing,
            onClick = onPrint,
        )
        MerchantSecondaryButton(text = "继续核销", onClick = onNext)
        // The revoke entry is shown only when the caller allows it; otherwise only print and
        // continue remain.
        if (canRevoke) {
            MerchantSecondaryButton(text = "申请撤销本次核销", onClick = onRevoke)
        }
    }
}
