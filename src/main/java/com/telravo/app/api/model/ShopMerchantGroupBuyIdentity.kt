/*
 * Serializable group-buy merchant identity read from snake_case JSON; missing keys decode as not
 * approved with empty strings.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ShopMerchantGroupBuyIdentity(
    val approved: Boolean = false,
    @SerialName("merchant_id") val merchantId: String = "",
    @SerialName("merchant_name") val merchantName: String = ""
)
