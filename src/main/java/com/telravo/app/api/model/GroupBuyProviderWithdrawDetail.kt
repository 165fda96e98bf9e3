package com.telravo.app.api.model

import kotlinx.serialization.Serializable

/** 服务商提现详情。 */
@Serializable
data class GroupBuyProviderWithdrawDetail(
    val withdraw: GroupBuyProviderWithdraw? = null,
)
