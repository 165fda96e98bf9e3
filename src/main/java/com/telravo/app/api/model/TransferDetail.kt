package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 转账详情；claim_time 为收款时间，未收款时为空 */
@Serializable
data class TransferDetail(
    val id: Long = 0,
    @SerialName("claim_time") val claimTime: String = "",
)
