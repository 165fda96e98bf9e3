/*
 * Refund outcome for one merchant sub-order, decoded from JSON whose snake_case keys map onto
 * these properties.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent keys decode to zero or empty defaults rather than failing.
 */
@Serializable
data class MerchantSubOrderRefundResult(
    @SerialName("after_sale_id") val afterSaleId: Long = 0,
    @SerialName("amount_cents") val amountCents: Long = 0,
    val status: String = ""
)
