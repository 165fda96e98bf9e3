package com.telravo.app.features.merchant.settle

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telravo.app.api.model.MerchantSettlement
import com.telravo.app.features.merchant.merchantCommissionText
import com.telravo.app.features.merchant.merchantSettlementStatusText
import com.telravo.app.features.shop.ShopTradeCard
import com.telravo.app.features.shop.ShopTradeCopyLine
import com.telravo.app.features.shop.ShopTradeInfoLine
import com.telravo.app.features.shop.shopFormatDateTime
import com.telravo.app.features.shop.shopYuan
import com.telravo.app.features.shop.components.ShopColors

/**
 * Amounts arrive in cents and go through shopYuan. A blank subOrderNo falls back to "#" plus
 * subOrderId, so the copy line is never empty.
 */
@Composable
private fun SettlementCard(settlement: MerchantSettlement) {
    // 复用 ShopTradeCard + 紧凑文本
    ShopTradeCard {
        // 状态 + 金额（头部）
        Row(
            modifier = Modifier.fillMaxWidth().padding(bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) lets the status take the leftover width, keeping the amount pinned right.
            // Only pending and rolled_back get their own colors; any other status uses subText.
            Text(
                text = merchantSettlementStatusText(settlement.status),
                modifier = Modifier.weight(1f),
                color = when (settlement.status) {
                    "pending" -> ShopColors.accent
                    "rolled_back" -> ShopColors.hintText
                    else -> ShopColors.subText
                },
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
            )
            // The header shows settleAmountCents, not the amountCents base listed below.
            Text(
                text = "¥" + shopYuan(settlement.settleAmountCents),
                color = ShopColors.titleText,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
        // 子订单号
        ShopTradeCopyLine(
            label = "子订单号",
            value = settlement.subOrderNo.ifBlank { "#${settlement.subOrderId}" },
            copiedText = "子订单号已复制",
        )
        // 结算基数
        ShopTradeInfoLine(
            label = "结算基数",
            value = "¥" + shopYuan(settlement.amountCents),
        )
        // 平台抽成
        ShopTradeInfoLine(
            label = "平台抽成",
            value = "¥" + shopYuan(settlement.commissionCents) +
                "（" + merchantCommissionText(settlement.commissionRate) + "）",
        )
        // 运费子项（非 0 才显示）
        if (settlement.freightCents != 0L) {
            // Hidden only when exactly zero; a negative value still shows.
            ShopTradeInfoLine(
                label = "其中运费",
                value = "¥" + shopYuan(settlement.freightCents),
            )
        }
        // 下单时间
        ShopTradeInfoLine(
            label = "下单时间",
            value = shopFormatDateTime(settlement.createTime),
        )
        // 状态特定信息（已结算显示结算时间，已回滚显示回滚信息）
        if (settlement.status == "settled" && !settlement.settleAt.isNullOrBlank()) {
            // Needs both the settled status and a non-blank settleAt, so null or blank is never
            // formatted.
            ShopTradeInfoLine(
                label = "结算时间",
                value = shopFormatDateTime(settlement.settleAt),
            )
        }
        // Each rollback line is checked on its own, so a rolled-back card may show neither.
        if (settlement.status == "rolled_back") {
            if (!settlement.rollbackAt.isNullOrBlank()) {
                ShopTradeInfoLine(
                    label = "回滚时间",
                    value = shopFormatDateTime(settlement.rollbackAt),
                )
            }
            if (settlement.rollbackReason.isNotBlank()) {
                ShopTradeInfoLine(
                    label = "回滚原因",
                    value = settlement.rollbackReason,
                    valueColor = ShopColors.accent,
                )
            }
        }
    }
}
