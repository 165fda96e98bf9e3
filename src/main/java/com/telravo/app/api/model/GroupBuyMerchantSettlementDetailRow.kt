/*
 * Defines a serializable record that maps snake_case JSON keys onto camelCase Kotlin properties
 * for one settlement detail row.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization treats each key as optional: a missing
 * key decodes to an empty string, to zero, or to a null settleTime rather than failing.
 */
@Serializable
data class GroupBuyMerchantSettlementDetailRow(
    val id: String = "",
    @SerialName("order_id") val orderId: String = "",
    @SerialName("order_no") val orderNo: String = "",
    @SerialName("voucher_id") val voucherId: String = "",
    @SerialName("voucher_code") val voucherCode: String = "",
    val title: String = "",
    @SerialName("store_id") val storeId: String = "",
    @SerialName("verify_amount_cents") val verifyAmountCents: Long = 0,
    @SerialName("commission_rate_bp") val commissionRateBp: Int = 0,
    @SerialName("commission_amount_cents") val commissionAmountCents: Long = 0,
    @SerialName("settle_amount_cents") val settleAmountCents: Long = 0,
    @SerialName("settle_type") val settleType: Int = 0,
    @SerialName("settle_time") val settleTime: String? = null,
)
