package com.telravo.app.api.model

import kotlinx.serialization.Serializable

/** 群打赏记录分页 */
@Serializable
data class RewardRecordListData(
    val list: List<RewardRecord> = emptyList(),
    val total: Long = 0,
)
