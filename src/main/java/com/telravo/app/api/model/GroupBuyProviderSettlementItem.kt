/*
 * Holds one settlement row decoded from JSON, tying a commission, merchant and order to cent
 * amounts, a rate and integer type codes.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization treats each key as optional: a missing
 * key decodes to an empty string, to zero, or to null for createTime.
 */
@Serializable
data class GroupBuyProviderSettlementItem(
    val id: String = "",
    @SerialName("commission_id") val commissionId: String = "",
    @SerialName("commission_no") val commissionNo: String = "",
    @SerialName("merchant_id") val merchantId: String = "",
    @SerialName("merchant_name") val merchantName: String = "",
    @SerialName("order_id") val orderId: String = "",
    @SerialName("verify_amount_cents") val verifyAmountCents: Long = 0,
    @SerialName("provider_rate_bp") val providerRateBp: Int = 0,
    @SerialName("amount_cents") val amountCents: Long = 0,
    @SerialName("settle_type") val settleType: Int = 0,
    val bearer: Int = 0,
    @SerialName("create_time") val createTime: String? = null,
)
