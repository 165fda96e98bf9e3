package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// ============ Merchant ============

@Serializable
data class MerchantSettlement(
    val id: Long = 0,
    @SerialName("sub_order_id") val subOrderId: Long = 0,
    @SerialName("order_no") val orderNo: String = "",
    @SerialName("sub_order_no") val subOrderNo: String = "",
    @SerialName("goods_amount_cents") val goodsAmountCents: Long = 0,
    @SerialName("freight_cents") val freightCents: Long = 0,
    @SerialName("amount_cents") val amountCents: Long = 0,
    @SerialName("commission_rate") val commissionRate: Int = 0,
    @SerialName("commission_cents") val commissionCents: Long = 0,
    @SerialName("settle_amount_cents") val settleAmountCents: Long = 0,
    val status: String = "",
    @SerialName("settle_at") val settleAt: String? = null,
    @SerialName("rollback_at") val rollbackAt: String? = null,
    @SerialName("rollback_reason") val rollbackReason: String = "",
    @SerialName("create_time") val createTime: String = ""
)
