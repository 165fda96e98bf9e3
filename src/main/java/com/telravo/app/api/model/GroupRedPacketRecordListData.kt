package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 群红包领取记录列表响应 data 部分
 */
@Serializable
data class GroupRedPacketRecordListData(
    val total: Long = 0,
    val page: Int = 1,
    @SerialName("page_size") val pageSize: Int = 20,
    val list: List<GroupRedPacketRecord> = emptyList()
)
