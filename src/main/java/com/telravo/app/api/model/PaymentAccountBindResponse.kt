package com.telravo.app.api.model

import kotlinx.serialization.Serializable

/** 绑定收款账户的结果 */
@Serializable
data class PaymentAccountBindResponse(
    val id: Long = 0,
)
