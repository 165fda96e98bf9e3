/*
 * Holds one group-buy merchant refund order decoded from JSON by kotlinx.serialization; every
 * property has a default, so keys missing from the payload decode as empty strings, zero or null.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName maps the snake_case JSON keys to these properties; amounts are whole cents held as
 * Long, and time fields stay unparsed nullable strings.
 */
@Serializable
data class GroupBuyMerchantRefundOrder(
    val id: String = "",
    @SerialName("order_no") val orderNo: String = "",
    @SerialName("store_id") val storeId: String = "",
    @SerialName("deal_id") val dealId: String = "",
    @SerialName("sku_id") val skuId: String = "",
    val quantity: Int = 0,
    @SerialName("total_amount_cents") val totalAmountCents: Long = 0,
    @SerialName("discount_amount_cents") val discountAmountCents: Long = 0,
    @SerialName("pay_amount_cents") val payAmountCents: Long = 0,
    @SerialName("refunded_amount_cents") val refundedAmountCents: Long = 0,
    val status: Int = 0,
    @SerialName("pay_type") val payType: String = "",
    @SerialName("pay_time") val payTime: String? = null,
    @SerialName("complete_time") val completeTime: String? = null,
    @SerialName("create_time") val createTime: String? = null
)
