package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 用户摘要。 */
@Serializable
data class ShopMerchantApplyOwner(
    @SerialName("user_id") val userId: Long = 0L,
    val exists: Boolean = false,
    @SerialName("user_no") val userNo: String = "",
    val nickname: String = "",
)
