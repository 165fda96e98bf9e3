package com.telravo.app.features.groupbuy.provider

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.telravo.app.api.model.GroupBuyProviderSettlementChange
import com.telravo.app.features.groupbuy.components.GroupBuyColors
import com.telravo.app.features.groupbuy.merchant.GbMerchantInfoRow
import com.telravo.app.features.groupbuy.merchant.gbMerchantTimeText

@Composable
private fun SettlementChangeRows(change: GroupBuyProviderSettlementChange) {
    GbMerchantInfoRow("开户银行", change.bankName)
    // Only the branch is optional. The other rows show even when their value is blank.
    if (change.branch.isNotBlank()) GbMerchantInfoRow("开户支行", change.branch)
    GbMerchantInfoRow("收款户名", change.accountName)
    GbMerchantInfoRow("收款账号", change.accountNoMasked)
    GbMerchantInfoRow("提交时间", gbMerchantTimeText(change.createTime))
}

private fun settlementStatusText(status: Int): String = when (status) {
    SETTLEMENT_STATUS_PENDING -> "待审核"
    SETTLEMENT_STATUS_APPROVED -> "已通过"
    SETTLEMENT_STATUS_REJECTED -> "已驳回"
    else -> "状态 $status"
}

/**
 * Rejected shares the subText color with unknown codes. Only pending and approved get their own
 * color.
 */
private fun settlementStatusColor(status: Int) = when (status) {
    SETTLEMENT_STATUS_PENDING -> GroupBuyColors.accent
    SETTLEMENT_STATUS_APPROVED -> Color(0xFF16A34A)
    else -> GroupBuyColors.subText
}

/**
 * Only 10, 20 and 30 are known. Any other code shows as "状态 N" in the subText color.
 */
private const val SETTLEMENT_STATUS_PENDING = 10
private const val SETTLEMENT_STATUS_APPROVED = 20
private const val SETTLEMENT_STATUS_REJECTED = 30
