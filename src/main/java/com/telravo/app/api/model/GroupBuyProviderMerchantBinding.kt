/*
 * Holds one binding record that kotlinx.serialization converts to and from JSON, reading
 * snake_case keys into camelCase properties.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so JSON lacking any key still decodes; absent timestamps become
 * null.
 */
@Serializable
data class GroupBuyProviderMerchantBinding(
    val id: String = "",
    val status: Int = 0,
    @SerialName("bound_at") val boundAt: String? = null,
    @SerialName("lock_until") val lockUntil: String? = null,
    @SerialName("region_code") val regionCode: String = "",
    @SerialName("rate_bp") val rateBp: Int = 0,
)
