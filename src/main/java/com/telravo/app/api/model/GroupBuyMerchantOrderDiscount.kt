/*
 * Holds one discount applied to a merchant order; every property has a default, so JSON that lacks
 * a key still decodes.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GroupBuyMerchantOrderDiscount(
    @SerialName("discount_type") val discountType: Int = 0,
    @SerialName("ref_id") val refId: String = "",
    val title: String = "",
    @SerialName("amount_cents") val amountCents: Long = 0,
    @SerialName("cost_bearer") val costBearer: Int = 0,
)
