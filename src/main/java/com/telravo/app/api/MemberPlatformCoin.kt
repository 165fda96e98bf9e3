package com.telravo.app.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 会员平台币信息 */
@Serializable
data class MemberPlatformCoin(
    @SerialName("user_id") val userId: String = "",
    val nickname: String = "",
    val avatar: String = "",
    @SerialName("user_no") val userNo: String = "",
    @SerialName("platform_balance") val platformBalance: String = "0.00"
)
