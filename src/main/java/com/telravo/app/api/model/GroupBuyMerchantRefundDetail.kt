package com.telravo.app.api.model

import kotlinx.serialization.Serializable

/** 退款单详情。 */
@Serializable
data class GroupBuyMerchantRefundDetail(
    val refund: GroupBuyMerchantRefund? = null,
    val order: GroupBuyMerchantRefundOrder? = null,
    val vouchers: List<GroupBuyMerchantRefundVoucher> = emptyList(),
)
