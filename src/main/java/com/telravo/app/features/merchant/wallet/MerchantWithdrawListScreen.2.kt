package com.telravo.app.features.merchant.wallet

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telravo.app.api.model.MerchantWithdraw
import com.telravo.app.features.merchant.merchantWithdrawAccountTypeText
import com.telravo.app.features.merchant.merchantWithdrawStatusText
import com.telravo.app.features.shop.ShopTradeCard
import com.telravo.app.features.shop.ShopTradeCopyLine
import com.telravo.app.features.shop.ShopTradeInfoLine
import com.telravo.app.features.shop.shopFormatDateTime
import com.telravo.app.features.shop.shopYuan
import com.telravo.app.features.shop.components.ShopColors

@Composable
private fun WithdrawCard(withdraw: MerchantWithdraw) {
    ShopTradeCard {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) lets the status take the spare width, which pushes the amount to the
            // right edge.
            Text(
                text = merchantWithdrawStatusText(withdraw.status),
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
                color = withdrawStatusColor(withdraw.status),
                modifier = Modifier.weight(1f),
            )
            Text(
                text = "¥${shopYuan(withdraw.amountCents)}",
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                color = ShopColors.titleText,
            )
        }
        ShopTradeCopyLine(label = "单号", value = withdraw.withdrawNo, toast = "提现单号已复制")
        ShopTradeInfoLine(
            label = "收款账户",
            value = buildString {
                append(merchantWithdrawAccountTypeText(withdraw.accountType))
                // A blank bank name is skipped so no empty " · " segment appears. Account name and
                // number are always appended, even when blank.
                if (withdraw.bankName.isNotBlank()) append(" · ${withdraw.bankName}")
                append(" · ${withdraw.accountName}")
                append(" · ${withdraw.accountNo}")
            },
        )
        // A fee of zero or less hides both the fee and net-amount rows, so the header amount is
        // the only figure shown.
        if (withdraw.feeCents > 0) {
            ShopTradeInfoLine(label = "手续费", value = "¥${shopYuan(withdraw.feeCents)}")
            ShopTradeInfoLine(label = "实际到账", value = "¥${shopYuan(withdraw.actualCents)}")
        }
        ShopTradeInfoLine(label = "申请时间", value = shopFormatDateTime(withdraw.createTime))
        // A null or blank timestamp drops its row. The application time is always shown.
        if (!withdraw.auditedAt.isNullOrBlank()) {
            ShopTradeInfoLine(label = "审核时间", value = shopFormatDateTime(withdraw.auditedAt))
        }
        if (!withdraw.paidAt.isNullOrBlank()) {
            ShopTradeInfoLine(label = "打款时间", value = shopFormatDateTime(withdraw.paidAt))
        }
        // The reason only shows while the status is "rejected"; a leftover rejectReason on any
        // other status stays hidden.
        if (withdraw.status == "rejected" && withdraw.rejectReason.isNotBlank()) {
            ShopTradeInfoLine(
                label = "驳回原因",
                value = withdraw.rejectReason,
                valueColor = ShopColors.accent,
            )
        }
        // Same rule as the rejection row: failReason only shows with status "failed".
        if (withdraw.status == "failed" && withdraw.failReason.isNotBlank()) {
            ShopTradeInfoLine(
                label = "打款失败",
                value = withdraw.failReason,
                valueColor = ShopColors.accent,
            )
        }
        // The copy row appears only once a transfer number exists.
        if (withdraw.transferNo.isNotBlank()) {
            ShopTradeCopyLine(
                label = "银行流水号",
                value = withdraw.transferNo,
                toast = "流水号已复制",
            )
        }
    }
}

/**
 * Any status not listed, including unknown ones, falls back to subText.
 */
private fun withdrawStatusColor(status: String): Color = when (status) {
    "pending", "approved" -> ShopColors.accent
    "rejected", "failed" -> ShopColors.star
    else -> ShopColors.subText
}

@Composable
private fun ListFooter(text: String) {
    Text(
        text = text,
        fontSize = 12.sp,
        color = ShopColors.hintText,
        modifier = Modifier
            .fillMaxWidth()
            .padding(8.dp),
        textAlign = TextAlign.Center,
    )
}
