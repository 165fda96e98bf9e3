/*
 * Models a created provider invite for kotlinx.serialization; snake_case keys map via SerialName,
 * and absent fields take defaults, with expireTime staying null.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GroupBuyProviderInviteCreated(
    val id: String = "",
    val code: String = "",
    @SerialName("region_code") val regionCode: String = "",
    @SerialName("max_uses") val maxUses: Int = 0,
    @SerialName("expire_time") val expireTime: String? = null,
)
