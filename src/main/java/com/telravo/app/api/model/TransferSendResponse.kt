package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 发起转账的结果；auto_claim 为真表示对方已自动收款 */
@Serializable
data class TransferSendResponse(
    val id: Long = 0,
    @SerialName("auto_claim") val autoClaim: Boolean = false,
)
