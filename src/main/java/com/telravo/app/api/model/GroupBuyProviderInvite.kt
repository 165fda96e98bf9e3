/*
 * Holds one invite record for kotlinx.serialization, mapping snake_case JSON keys onto camelCase
 * properties.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding tolerates missing keys: maxUses becomes 1, usedCount
 * 0, and both timestamps null.
 */
@Serializable
data class GroupBuyProviderInvite(
    val id: String = "",
    val code: String = "",
    @SerialName("region_code") val regionCode: String = "",
    @SerialName("merchant_id") val merchantId: String = "",
    @SerialName("max_uses") val maxUses: Int = 1,
    @SerialName("used_count") val usedCount: Int = 0,
    val status: Int = 0,
    @SerialName("expire_time") val expireTime: String? = null,
    @SerialName("create_time") val createTime: String? = null,
)
