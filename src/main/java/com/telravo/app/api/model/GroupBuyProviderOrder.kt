package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 团购服务商关联订单 */
@Serializable
data class GroupBuyProviderOrder(
    val id: String = "",
    @SerialName("order_no") val orderNo: String = "",
    @SerialName("merchant_id") val merchantId: String = "",
    @SerialName("merchant_name") val merchantName: String = "",
    @SerialName("store_id") val storeId: String = "",
    @SerialName("store_name") val storeName: String = "",
    @SerialName("deal_id") val dealId: String = "",
    val quantity: Int = 0,
    @SerialName("pay_amount_cents") val payAmountCents: Long = 0,
    @SerialName("refunded_amount_cents") val refundedAmountCents: Long = 0,
    @SerialName("provider_rate_bp") val providerRateBp: Int = 0,
    @SerialName("provider_bearer") val providerBearer: Int = 0,
    val status: Int = 0,
    @SerialName("pay_time") val payTime: String? = null,
    @SerialName("complete_time") val completeTime: String? = null,
    val source: String = "",
    @SerialName("buyer_no") val buyerNo: String = "",
    @SerialName("create_time") val createTime: String? = null
)
