package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 转账记录（已发送 / 已接收） */
@Serializable
data class TransferRecordItem(
    val id: Long = 0,
    val amount: Long = 0,
    val status: Int = 0,
    @SerialName("create_time") val createTime: String = "",
)
