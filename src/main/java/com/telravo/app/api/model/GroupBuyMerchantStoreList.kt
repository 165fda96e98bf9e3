package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 门店分页列表。 */
@Serializable
data class GroupBuyMerchantStoreList(
    val list: List<GroupBuyMerchantStore> = emptyList(),
    val total: Long = 0,
    val page: Int = 1,
    @SerialName("page_size") val pageSize: Int = 50,
)
