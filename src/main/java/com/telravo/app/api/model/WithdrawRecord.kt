package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 提现记录 */
@Serializable
data class WithdrawRecord(
    val id: Long = 0,
    val amount: Long = 0,
    val status: Int = 0,
    @SerialName("create_time") val createTime: String = "",
)
