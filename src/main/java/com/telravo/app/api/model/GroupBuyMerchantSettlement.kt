/*
 * Models one settlement record as kotlinx.serialization maps it, with each snake_case JSON key
 * bound by @SerialName to a camelCase property, and every money amount kept as a whole number of
 * cents in a Long.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a key missing from the JSON decodes to an empty string, zero or
 * null rather than failing; settleTime is the only nullable field.
 */
@Serializable
data class GroupBuyMerchantSettlement(
    val id: String = "",
    @SerialName("settlement_no") val settlementNo: String = "",
    @SerialName("period_start") val periodStart: String = "",
    @SerialName("period_end") val periodEnd: String = "",
    @SerialName("verify_amount_cents") val verifyAmountCents: Long = 0L,
    @SerialName("commission_amount_cents") val commissionAmountCents: Long = 0L,
    @SerialName("promotion_platform_cents") val promotionPlatformCents: Long = 0L,
    @SerialName("refund_amount_cents") val refundAmountCents: Long = 0L,
    @SerialName("settle_amount_cents") val settleAmountCents: Long = 0L,
    val status: Int = 0,
    @SerialName("status_text") val statusText: String = "",
    @SerialName("settle_time") val settleTime: String? = null,
    val remark: String = "",
    @SerialName("create_time") val createTime: String = ""
)
