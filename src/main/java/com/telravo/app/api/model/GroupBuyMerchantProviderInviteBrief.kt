package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 服务商邀请码摘要。 */
@Serializable
data class GroupBuyMerchantProviderInviteBrief(
    @SerialName("expire_time") val expireTime: String? = null,
)
