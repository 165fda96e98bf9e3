/*
 * Holds one favorite decoded from snake_case JSON keys, with absent strings defaulting to empty
 * and the nullable deal or store left null.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GroupBuyFavoriteItem(
    @SerialName("target_type") val targetType: String = "",
    @SerialName("target_id") val targetId: String = "",
    val deal: GroupBuyDealCard? = null,
    val store: GroupBuyStore? = null,
    @SerialName("create_time") val createTime: String = "",
)
