package com.telravo.app.api.model

import kotlinx.serialization.Serializable

/** 服务商子账号列表。 */
@Serializable
data class GroupBuyProviderAccountList(
    val list: List<GroupBuyProviderAccountSummary> = emptyList(),
)
