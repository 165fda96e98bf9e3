package com.telravo.app.api.model

import kotlinx.serialization.Serializable

/** 退款详情：退款单 + 涉及的券 */
@Serializable
data class GroupBuyRefundDetail(
    val refund: GroupBuyRefund = GroupBuyRefund(),
    val vouchers: List<GroupBuyVoucher> = emptyList(),
)
