/*
 * Carries one merchant-side group-buy order as decoded by kotlinx.serialization, mapping
 * snake_case JSON keys to camelCase properties through SerialName.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a JSON object lacking any key still decodes and that field
 * takes its declared default. Money amounts are whole cents held as Long, times stay unparsed
 * strings, and status and settleStatus are raw integers sent alongside statusText for display.
 */
@Serializable
data class GroupBuyMerchantOrder(
    @SerialName("order_id") val orderId: String = "",
    @SerialName("order_no") val orderNo: String = "",
    val status: Int = 0,
    @SerialName("status_text") val statusText: String = "",
    @SerialName("user_id") val userId: String = "",
    @SerialName("deal_id") val dealId: String = "",
    @SerialName("deal_title") val dealTitle: String = "",
    @SerialName("sku_id") val skuId: String = "",
    @SerialName("spec_name") val specName: String = "",
    @SerialName("store_id") val storeId: String = "",
    @SerialName("store_name") val storeName: String = "",
    val quantity: Int = 0,
    @SerialName("unit_price_cents") val unitPriceCents: Long = 0,
    @SerialName("total_amount_cents") val totalAmountCents: Long = 0,
    @SerialName("discount_amount_cents") val discountAmountCents: Long = 0,
    @SerialName("pay_amount_cents") val payAmountCents: Long = 0,
    @SerialName("refunded_amount_cents") val refundedAmountCents: Long = 0,
    @SerialName("pay_type") val payType: String = "",
    @SerialName("pay_time") val payTime: String = "",
    @SerialName("expire_time") val expireTime: String = "",
    @SerialName("create_time") val createTime: String = "",
    @SerialName("settle_status") val settleStatus: Int = 0,
    @SerialName("voucher_count") val voucherCount: Int = 0,
    @SerialName("used_voucher_count") val usedVoucherCount: Int = 0,
    @SerialName("voucher_codes_last4") val voucherCodesLast4: List<String> = emptyList(),
)
