package com.telravo.app.api.model

import kotlinx.serialization.Serializable

/** 充值订单分页 */
@Serializable
data class RechargeOrderListData(
    val list: List<RechargeOrderItem> = emptyList(),
    val total: Long = 0,
)
