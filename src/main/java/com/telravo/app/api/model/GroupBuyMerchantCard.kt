/*
 * Serializable merchant card whose multi-word properties map to snake_case serial names; every
 * field has a default, so a missing key decodes as false, empty or zero.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GroupBuyMerchantCard(
    val bound: Boolean = false,
    @SerialName("merchant_id") val merchantId: String = "",
    @SerialName("merchant_name") val merchantName: String = "",
    val logo: String = "",
    @SerialName("deal_count") val dealCount: Long = 0,
)
