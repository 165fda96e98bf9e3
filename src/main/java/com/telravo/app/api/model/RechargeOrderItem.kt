package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 充值订单 */
@Serializable
data class RechargeOrderItem(
    val id: String = "",
    @SerialName("merchant_order_no") val merchantOrderNo: String = "",
    @SerialName("platform_order_no") val platformOrderNo: String = "",
    val subject: String = "",
    val amount: Double = 0.0,
    val coins: Int = 0,
    @SerialName("bonus_coins") val bonusCoins: Int = 0,
    @SerialName("total_coins") val totalCoins: Int = 0,
    val status: String = "",
    @SerialName("pay_method") val payMethod: String = "",
    @SerialName("paid_at") val paidAt: String = "",
    @SerialName("create_time") val createTime: String = "",
)
