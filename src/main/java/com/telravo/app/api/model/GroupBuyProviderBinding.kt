/*
 * Holds one binding record decoded from JSON. @SerialName maps the snake_case keys onto Kotlin
 * properties, and the class has no logic beyond what the serialization plugin generates.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so an absent key decodes as an empty string, zero or null. Only
 * lockUntil, boundAt and createTime are nullable types.
 */
@Serializable
data class GroupBuyProviderBinding(
    val id: String = "",
    @SerialName("merchant_id") val merchantId: String = "",
    @SerialName("merchant_name") val merchantName: String = "",
    @SerialName("binding_type") val bindingType: Int = 0,
    val initiator: String = "",
    val status: Int = 0,
    @SerialName("region_code") val regionCode: String = "",
    @SerialName("commission_rate_bp") val commissionRateBp: Int = 0,
    @SerialName("commission_bearer") val commissionBearer: Int = 0,
    @SerialName("lock_until") val lockUntil: String? = null,
    @SerialName("bound_at") val boundAt: String? = null,
    @SerialName("release_reason") val releaseReason: String = "",
    @SerialName("create_time") val createTime: String? = null,
)
