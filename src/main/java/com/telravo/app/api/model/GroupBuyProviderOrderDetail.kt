package com.telravo.app.api.model

import kotlinx.serialization.Serializable

/** 服务商查看的订单详情。 */
@Serializable
data class GroupBuyProviderOrderDetail(
    val order: GroupBuyProviderOrder? = null,
)
