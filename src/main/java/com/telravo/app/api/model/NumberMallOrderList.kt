package com.telravo.app.api.model

import kotlinx.serialization.Serializable

/** 靓号订单分页 */
@Serializable
data class NumberMallOrderList(
    val list: List<NumberMallOrderItem> = emptyList(),
    val total: Int = 0,
)
