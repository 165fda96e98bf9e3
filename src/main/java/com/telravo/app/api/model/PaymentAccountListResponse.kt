package com.telravo.app.api.model

import kotlinx.serialization.Serializable

/** 收款账户列表 */
@Serializable
data class PaymentAccountListResponse(
    val list: List<PaymentAccountItem> = emptyList(),
)
