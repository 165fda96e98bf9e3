package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 充值订单统计：区间内所选状态订单的总金额（元） */
@Serializable
data class RechargeOrdersSummary(
    @SerialName("total_amount") val totalAmount: Double = 0.0,
)

/** 统计查询结果；请求失败或无数据时 data 为 null */
data class RechargeOrdersSummaryResult(val data: RechargeOrdersSummary?)
