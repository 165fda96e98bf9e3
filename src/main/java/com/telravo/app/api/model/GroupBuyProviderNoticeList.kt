package com.telravo.app.api.model

import kotlinx.serialization.Serializable

/** 服务商工作台通知列表；list 可为 null。 */
@Serializable
data class GroupBuyProviderNoticeList(
    val list: List<GroupBuyProviderNotice>? = null,
)
