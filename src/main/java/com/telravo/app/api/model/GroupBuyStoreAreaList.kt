package com.telravo.app.api.model

import kotlinx.serialization.Serializable

/** 门店可选区域列表 */
@Serializable
data class GroupBuyStoreAreaList(val list: List<GroupBuyStoreArea> = emptyList())
