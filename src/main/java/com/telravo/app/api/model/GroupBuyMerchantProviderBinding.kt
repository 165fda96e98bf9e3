package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 商家-服务商绑定关系
 */
@Serializable
data class GroupBuyMerchantProviderBinding(
    val id: String = "",
    @SerialName("provider_id")
    val providerId: String = "",
    @SerialName("provider_name")
    val providerName: String = "",
    @SerialName("provider_no")
    val providerNo: String = "",
    @SerialName("binding_type")
    val bindingType: Int = 0,
    val initiator: Int = 0,
    val status: Int = 0,
    @SerialName("region_code")
    val regionCode: String = "",
    @SerialName("lock_until")
    val lockUntil: String? = null,
    @SerialName("bound_at")
    val boundAt: String? = null,
    @SerialName("released_at")
    val releasedAt: String? = null,
    @SerialName("release_reason")
    val releaseReason: String = "",
    @SerialName("create_time")
    val createTime: String? = null
)
