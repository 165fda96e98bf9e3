package com.telravo.app.api.model

import kotlinx.serialization.Serializable

/** 提现记录分页 */
@Serializable
data class WithdrawRecordListData(
    val list: List<WithdrawRecord> = emptyList(),
    val total: Long = 0,
)
