/*
 * Holds an after-sale id and refund amount in cents, decoded from snake_case JSON keys; absent
 * keys become zero.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ShopOverdueCancelResult(
    @SerialName("after_sale_id")
    val afterSaleId: Long = 0,
    @SerialName("refund_amount_cents")
    val refundAmountCents: Long = 0,
)
