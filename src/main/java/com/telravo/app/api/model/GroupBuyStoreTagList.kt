package com.telravo.app.api.model

import kotlinx.serialization.Serializable

/** 门店标签列表 */
@Serializable
data class GroupBuyStoreTagList(val list: List<GroupBuyStoreTag> = emptyList())
