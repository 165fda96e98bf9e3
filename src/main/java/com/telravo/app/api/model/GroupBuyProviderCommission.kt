/*
 * Holds one provider commission record decoded from JSON by kotlinx.serialization, with the
 * order's verified amount, the rate, the commission in cents, the bearer and status codes each
 * paired with display text, and timing fields.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a JSON object missing any key still decodes. The two time
 * fields default to null rather than empty text, so callers can tell when a time is absent.
 */
@Serializable
data class GroupBuyProviderCommission(
    val id: String = "",
    @SerialName("commission_no") val commissionNo: String = "",
    @SerialName("merchant_id") val merchantId: String = "",
    @SerialName("merchant_name") val merchantName: String = "",
    @SerialName("store_id") val storeId: String = "",
    @SerialName("order_id") val orderId: String = "",
    @SerialName("verify_amount_cents") val verifyAmountCents: Long = 0,
    @SerialName("provider_rate_bp") val providerRateBp: Int = 0,
    @SerialName("commission_cents") val commissionCents: Long = 0,
    val bearer: Int = 0,
    @SerialName("bearer_text") val bearerText: String = "",
    val status: Int = 0,
    @SerialName("status_text") val statusText: String = "",
    @SerialName("available_time") val availableTime: String? = null,
    val remark: String = "",
    @SerialName("create_time") val createTime: String? = null
)
