/*
 * Holds one day's row of a provider trend, mapping snake_case JSON keys onto Long counts and cent
 * amounts, each defaulting to zero when absent.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Money fields hold whole cents as Long, and date is kept as an unparsed string.
 */
@Serializable
data class GroupBuyProviderTrendItem(
    val date: String = "",
    @SerialName("order_count") val orderCount: Long = 0L,
    @SerialName("gmv_cents") val gmvCents: Long = 0L,
    @SerialName("refund_cents") val refundCents: Long = 0L,
    @SerialName("verify_count") val verifyCount: Long = 0L,
    @SerialName("verify_amount_cents") val verifyAmountCents: Long = 0L,
    @SerialName("commission_cents") val commissionCents: Long = 0L,
)
